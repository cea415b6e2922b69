/*
 * Starts NodeLauncher as separate child JVMs that share one temporary cache folder: one central
 * node and up to two work nodes. Requests go through ChildJvm.request to the fixed port 2222. Each
 * test makes sure that port is free, starts the central node and waits until it listens, then
 * starts work nodes. It checks the replies, which node logs show the production blocks, and the
 * exit codes. JUnit makes a new instance per test method, so each test gets its own dispatcher
 * port and cache, and the cache is deleted after it. Try-with-resources closes the work nodes
 * before the central node.
 */
package ru.taldelin.iacp.is.iacpaas.mas.launcher.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * NodeLauncher as separate processes on one cache folder, as the README starts them: a central node
 * (the UI listener on its fixed 127.0.0.1:2222, the dispatcher on a port of its own) and work nodes
 * that take the production blocks.
 */
public class NodeLauncherTest {

    /**
     * Main class each child JVM runs.
     */
    private static final String MAIN = "ru.taldelin.iacp.is.iacpaas.mas.launcher.net.NodeLauncher";
    /**
     * Service passed after "--sub-services" or "--initial-service".
     */
    private static final String CALCULATOR = "2 | Тестовая предметная область / Тестовая папка / 000";

    /**
     * Port the central node's dispatcher uses and work nodes connect to, chosen at construction.
     */
    private final int cnPort;
    private final File cache;

    public NodeLauncherTest() throws Exception {
        cnPort = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-nodes").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    /**
     * Binds 2222 on loopback as a probe; try-with-resources closes it at once so the central node
     * can take the port, and a busy port fails here with a clear message instead of a timeout.
     */
    private static void uiPortFree() {
        // NodeLauncher listens for the web system on the fixed port 2222
        try (ServerSocket probe = new ServerSocket(2222, 1, InetAddress.getLoopbackAddress())) {
            // free
        } catch (IOException e) {
            throw new AssertionError("127.0.0.1:2222 is taken by another program", e);
        }
    }

    /**
     * Common arguments, namely role, dispatcher port and cache folder, with the extra arguments
     * appended after them.
     */
    private ChildJvm node(String role, String... more) {
        String[] args = {"--launch-style", "SEPARATE_PROCESSES", "--launch-role", role,
                "--cn-port", String.valueOf(cnPort), "-d", cache.getPath()};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        try {
            return new ChildJvm(MAIN, all);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the log every 100 ms, up to 300 times (about 30 s), stopping early if the process
     * dies; the last check catches text written just before exit.
     */
    private static boolean await(ChildJvm jvm, String text) throws Exception {
        for (int i = 0; i < 300 && jvm.process.isAlive(); i++) {
            if (jvm.log().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return jvm.log().contains(text);
    }

    @Test
    public void centralAndTwoWorkNodes() throws Exception {
        uiPortFree();
        try (ChildJvm central = node("CENTRAL_NODE", "-z", ChildJvm.UI_BUNDLE, "--sub-services", CALCULATOR,
                "--clean-services")) {
            assertTrue(central.log(), central.awaitListening(60));
            try (ChildJvm work1 = node("WORK_NODE"); ChildJvm work2 = node("WORK_NODE")) {
                // The second work node's connection message means both are connected, so both can
                // take blocks before any request.
                assertTrue(central.log(), await(central, "Подключён рабочий узел #2"));

                assertEquals("STRINGMAS_OK", ChildJvm.request(2222, ChildJvm.asUser(1, "action=checkMas")));
                String solver = "solver=Тестовая предметная область/Тестовая папка/Решатель 000";
                // 6 * 7 gives 42, and the reply shows it with HTML-escaped quotes.
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, solver, "action=mul", "a=6", "b=7"))
                        .contains("<div>Результат: &quot;42&quot;</div>"));
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, solver, "action=add", "a=2", "b=5"))
                        .contains("<div>Результат: &quot;7&quot;</div>"));

                // the blocks, the initial service's root agent among them, ran on the work nodes
                String logs = work1.log() + work2.log();
                assertTrue(work1.log(), work1.log().contains("блок продукций агента"));
                assertTrue(work2.log(), work2.log().contains("блок продукций агента"));
                assertTrue(logs, logs.contains("AdmSysRootAgentImpl - Сервис 'Административная система' запущен"));
                // Blocks never run on the central node, so its log must not mention the admin root
                // agent.
                assertFalse(central.log().contains("AdmSysRootAgent"));

                // the administrator stops the platform; the work nodes end with the central node
                assertEquals("", ChildJvm.request(2222, "$user_id=1", "action=stopMas"));
                assertEquals(central.log(), 0, central.exitCode(30));
                assertEquals(work1.log(), 0, work1.exitCode(30));
                assertEquals(work2.log(), 0, work2.exitCode(30));
            }
        }
    }

    @Test
    public void requestsAsTheWorkNodesStart() throws Exception {
        uiPortFree();
        try (ChildJvm central = node("CENTRAL_NODE", "-z", ChildJvm.UI_BUNDLE, "--sub-services", CALCULATOR,
                "--clean-services")) {
            assertTrue(central.log(), central.awaitListening(60));
            // the README's order: the work nodes as soon as the central node listens, the requests at once,
            // while the admin root agent's start block runs on a work node
            try (ChildJvm work1 = node("WORK_NODE"); ChildJvm work2 = node("WORK_NODE")) {
                String solver = "solver=Тестовая предметная область/Тестовая папка/Решатель 000";
                // Sent without waiting for the work nodes to connect; 9 * 5 must still come back
                // as 45.
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, solver, "action=mul", "a=9", "b=5"))
                        .contains("<div>Результат: &quot;45&quot;</div>"));

                String ok = "\"success\":\"true\"";
                String first = ChildJvm.request(2222, ChildJvm.asUser(2, "action=getUserFolderContents"));
                // The first folder listing may time out while the admin root agent's start block
                // runs, so either reply passes.
                assertTrue(first, first.contains(ok) || first.startsWith("Превышено время ожидания"));
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, "action=createUserItem", "itemName=Онтология",
                        "type=metainformation")).contains(ok));
                // An empty itemName is refused with the message about the empty new name.
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, "action=createUserItem", "itemName=",
                        "type=metainformation")).contains("Задано пустое 'новое имя'"));
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, "action=getUserFolderContents"))
                        .contains("\"title\":\"Онтология\""));
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(1, "action=getUserRunningServices"))
                        .contains("\"service_name\":\"Запуск Административной Системы\""));
                // User 3 writes to u2@localhost; the next request checks that user 2 received it.
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(3, "action=sendUserMessage",
                        "other_user_email=u2@localhost", "message_text=Привет")).contains(ok));
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, "action=getUserMessages"))
                        .contains("отправил Вам сообщение: Привет"));
                // All these requests leave the central node running.
                assertTrue(central.log(), central.process.isAlive());
            }
        }
    }

    @Test
    public void failedBlockEndsTheRootService() throws Exception {
        uiPortFree();
        // Here the calculator is the initial, root service, so its failure ends the central node.
        try (ChildJvm central = node("CENTRAL_NODE", "-z", ChildJvm.UI_BUNDLE, "--initial-service", CALCULATOR,
                "--clean-services")) {
            assertTrue(central.log(), central.awaitListening(60));
            try (ChildJvm work = node("WORK_NODE")) {
                assertTrue(central.log(), await(central, "Подключён рабочий узел #1"));
                // -7 / 2 comes back as -3, truncated toward zero rather than floored to -4.
                assertTrue(ChildJvm.request(2222, ChildJvm.asUser(2, "action=div", "a=-7", "b=2"))
                        .contains("<div>Результат: &quot;-3&quot;</div>"));

                // the production throws on the work node (a request without an action); the failure of the root
                // service ends the central node
                assertEquals("", ChildJvm.request(2222, ChildJvm.asUser(2, "a=1", "b=0")));
                // The central node exits with 1 and logs the root service failure; the work node
                // exits with 0.
                assertEquals(central.log(), 1, central.exitCode(30));
                assertTrue(central.log().contains("В работе корневого сервиса системы произошел сбой"));
                assertTrue(central.log().contains("java.lang.NullPointerException"));
                assertTrue(work.log().contains("java.lang.NullPointerException"));
                assertEquals(work.log(), 0, work.exitCode(30));
            }
        }
    }

    @Test
    public void workNodeWithoutCentralNode() throws Exception {
        // Nothing listens on cnPort, since freePort only picked a number, so the connection fails
        // and the node must end with 0 within 60 s.
        try (ChildJvm work = node("WORK_NODE")) {
            // main logs the error and returns
            assertEquals(work.log(), 0, work.exitCode(60));
            assertTrue(work.log(), work.log().contains("Обнаружена ошибка, завершаю работу процесса"));
            assertTrue(work.log(), work.log().contains("Не удалось подключиться к центральному узлу 127.0.0.1:" + cnPort));
            assertTrue(work.log(), work.log().contains("java.net.ConnectException"));
        }
    }
}
