package ru.taldelin.iacp.is.iacpaas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The program: UiStarter under -t with the shipped inforesources alone (its initial service, the
 * administrative system), asked by the web system over 127.0.0.1:2222.
 */
public class UiStarterTest {

    @Test
    public void startAnswerAndStop() throws Exception {
        // -t forces the default address and port whatever -u says
        try (ServerSocket probe = new ServerSocket(2222, 1, InetAddress.getLoopbackAddress())) {
            // free
        } catch (IOException e) {
            // The port has to be free because -t makes UiStarter use 2222 even though -u asks for
            // 2223.
            throw new AssertionError("127.0.0.1:2222 is taken by another program", e);
        }
        // -u 2223 is given only to show that -t overrides it.
        try (ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-t", "-u", "2223")) {
            assertTrue(ui.log(), ui.awaitListening(60));

            // Without asUser's session data the request is refused with a message, not handled.
            assertEquals("Ошибка! Пришёл запрос без данных сессии.", ChildJvm.request(2222, "action=checkMas"));
            assertEquals("STRINGMAS_OK", ChildJvm.request(2222, ChildJvm.asUser(1, "action=checkMas")));
            // no sub-controller of the administrative system takes this action
            assertTrue(ChildJvm.request(2222, ChildJvm.asUser(1, "action=nosuch"))
                    .contains("Неожиданное значение параметра action: nosuch"));
            // User 2 may not stop the program, and the process keeps running.
            assertEquals("STRINGNOT_WIKI_ADMIN", ChildJvm.request(2222, "$user_id=2", "action=stopMas"));
            assertTrue(ui.process.isAlive());

            // User 1 may stop it: the reply is empty and the process exits with code 0.
            assertEquals("", ChildJvm.request(2222, "$user_id=1", "action=stopMas"));
            assertEquals(ui.log(), 0, ui.exitCode(30));
        }
    }

    @Test
    public void adminActionReadsSessionLanguage() throws Exception {
        try (ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-t")) {
            assertTrue(ui.log(), ui.awaitListening(60));
            // the sub-controllers read the language of the request (сессия/Language/eng) first
            String reply = ChildJvm.request(2222, ChildJvm.asUser(1, "action=getUserServices"));
            // The reply is the JSON prefix followed by an object whose success field is the string
            // "true".
            assertTrue(ui.log(), reply.startsWith("JSON{") && reply.contains("\"success\":\"true\""));
            assertTrue(ui.log(), ui.process.isAlive());
            // The log must not mention UiParamsMessage.getLanguage while the process stays alive.
            assertFalse(ui.log(), ui.log().contains("UiParamsMessage.getLanguage"));
        }
    }

    @Test
    public void queryLines() {
        Map<String, String> params = new HashMap<>(), session = new HashMap<>();
        // Keys and values are percent-decoded as UTF-8 with + as a space, and split at the first
        // "=", so a=x%3Dy=z gives x=y=z. "=skip" (empty key), "noeq" (no "=") and "b=%zz" (bad
        // escape) are dropped.
        UiStarter.parseParams(new String[]{"%24user_id=1", "Solver=A%2FB", "a=x%3Dy=z", "=skip", "noeq",
                "b=%zz", "c=%D0%AF+1"}, params, session);
        assertEquals("1", session.get("$user_id"));
        assertEquals("A/B", session.get("Solver"));
        // Only $user_id and Solver went to the session; a and c are the two entries that went to
        // the parameters.
        assertEquals(2, session.size());
        assertEquals("x=y=z", params.get("a"));
        assertEquals("Я 1", params.get("c"));
        assertFalse(params.containsKey("b"));
        assertEquals(2, params.size());
    }
}
