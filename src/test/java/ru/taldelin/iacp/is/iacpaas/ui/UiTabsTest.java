/*
 * Runs UiStarter inside this JVM on a free port with a fresh cache folder, waits for the port to
 * accept connections, and then sends requests as user 1 through ChildJvm.request. Because the
 * starter shares this JVM, running() can read the running services straight from the in-process
 * MAS facet, and code() turns each one into the id the requests pass as $running-service-id. The
 * starter solver launches a calculator, so solver "000" ends up with two running services. The tab
 * list fetched through either of them must name both, in the order running() returns them. The
 * last part checks subtraction on the second tab, the refusal of the flash service, and the
 * interface page of a solver that has one and of one that has none.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import mjson.Json;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;

/**
 * UiStarter runs in this JVM (its cache in target/), so the test can read the ids of the running
 * services, which the web system learns from elsewhere (the admin system); the requests go over
 * the socket. The starter service runs a second calculator service through RunServiceMessage; the
 * tabs of the calculator's solver list both, $running-service-id picks one of them (a service of
 * another solver is not among them); a solver's web page.
 */
public class UiTabsTest {

    /**
     * Service paths as a user writes them, with " / " between folders; each is prefixed with "1 |
     * " below.
     */
    private static final String FOLDER = "Тестовая предметная область / Тестовая папка / ";
    private static final String SOLVERS = "Тестовая предметная область/Тестовая папка/Решатель ";

    @Test
    public void tabsAndPages() throws Exception {
        int port = ChildJvm.freePort();
        // Each run starts from an empty cache folder, so no services are left over from an earlier
        // run.
        FileUtils.deleteDirectory(new File("target/ui-tabs-cache"));
        Thread ui = new Thread(() -> UiStarter.main(new String[]{"-d", "target/ui-tabs-cache", "-u", String.valueOf(port),
                "-z", ChildJvm.UI_BUNDLE, "--initial-service", "1 | " + FOLDER + "000",
                "--sub-services", "1 | " + FOLDER + "Флеш", "1 | " + FOLDER + "Запуск", "--clean-services"}));
        // As a daemon, the server thread does not keep the JVM alive after the test.
        ui.setDaemon(true);
        ui.start();
        // Polls every 100 ms, up to 600 times (about a minute); if the port never opens, the loop
        // just ends and the first request fails.
        for (int i = 0; i < 600 && !listening(port); i++) {
            Thread.sleep(100);
        }

        // The starter solver answers at once, before the calculator service is necessarily
        // running, which is why the count is polled below.
        assertEquals("Сервис запущен; перезагрузите страницу браузера для отображения", ask(port,
                "solver=" + SOLVERS + "запуска", "run-service=1 | " + FOLDER + "Калькулятор"));
        IRunningServiceInt[] calculators = running("000");
        // Waits up to about 10 seconds for solver "000" to have two running services: the initial
        // one and the calculator.
        for (int i = 0; i < 100 && calculators.length < 2; i++) {
            Thread.sleep(100);
            calculators = running("000");
        }
        assertEquals(2, calculators.length);

        String tabs = ask(port, "$running-service-id=" + code(calculators[0]), "action=getSolverRSTabs");
        assertTrue(tabs, tabs.startsWith("JSON"));
        Json reply = Json.read(tabs.substring(4));
        assertEquals(SOLVERS + "000", reply.at("solver").asString());
        assertEquals(2, reply.at("tabs").asJsonList().size());
        assertEquals("Калькулятор", reply.at("tabs").at(1).at("name").asString());
        // toString of a JSON number gives its digits, so it can be compared with code() and sent
        // back as an id.
        String second = reply.at("tabs").at(1).at("rsid").toString();
        assertEquals(code(calculators[1]), second);

        String flash = code(running("флеш")[0]);
        // The second tab's calculator subtracts: 2 - 5 = -3, and the result comes back
        // HTML-escaped, with &quot; for the quotes.
        assertTrue(ask(port, "$running-service-id=" + second, "action=sub", "a=2", "b=5").contains("Результат: &quot;-3&quot;"));
        // The same flash id is still accepted for the page request below, even though init on it
        // gives this message.
        assertEquals("Данный сервис перестал работать", ask(port, "$running-service-id=" + flash, "action=init"));

        // A "PAGE" prefix marks a page body; the solver with an interface page returns its ui
        // element.
        assertEquals("PAGE<ui solver=\"" + SOLVERS + "флеш\"></ui>",
                ask(port, "$running-service-id=" + flash, "action=getSolverInterfacePage", "page=main"));
        // A solver without an interface page answers with the "STRING" prefix and the
        // NO_INTERFACE_PAGE text.
        assertEquals("STRINGNO_INTERFACE_PAGE",
                ask(port, "$running-service-id=" + code(calculators[0]), "action=getSolverInterfacePage", "page=main"));
    }

    private static boolean listening(int port) {
        // Any failure to connect, refusal included, counts as "not listening yet".
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String ask(int port, String... params) throws Exception {
        // Every request goes as user 1, the owner of the services that UiStarter was given.
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
    }

    private static IRunningServiceInt[] running(String solver) throws Exception {
        // The user concept belongs to the initial service path, so only the running services of
        // that user are listed.
        IConcept user = IacpaasToolboxImpl.get().service().getUser("1 | " + FOLDER + "000");
        return ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getRunningServices(
                IacpaasToolboxImpl.get().storage().getInforesource(SOLVERS + solver), user);
    }

    /**
     * The inforesource code of a running service serves as its $running-service-id in the
     * requests.
     */
    private static String code(IRunningServiceInt rs) {
        return String.valueOf(rs.getRunningServiceInforesourceCode());
    }
}
