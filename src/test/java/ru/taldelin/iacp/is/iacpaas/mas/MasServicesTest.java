/*
 * Checks sub-services of the MAS bundle both through UiStarter child JVMs and inside this JVM.
 * runResumeClean starts the UI three times on one cache folder: the calculator is started and
 * killed, then answers again after a restart, and is gone after a start with --clean-services. The
 * other tests bootstrap the whole system in this JVM with -t on the same folder. They take
 * MasFacetImpl and MasServiceFacet from IacpaasToolboxImpl, prepare a
 * ThreadedStandaloneNodeSetLauncher for the starter service, and end with
 * WholeSystemBootstrapper.unBootstrap.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiStarter;

/**
 * Sub-services over UiStarter without -t, on a cache folder kept between starts: the starter
 * service of the MAS bundle asks the system agent (RunServiceMessage) to run the calculator for its
 * user; the sub-service answers, survives a SIGTERM of the program, and is gone after
 * --clean-services.
 */
public class MasServicesTest {

    /**
     * The "user | path" form serves both as the --initial-service argument and as the key for
     * getService and getUser.
     */
    private static final String STARTER = "1 | Тестовая предметная область / Сервисы МАС / Запуск";
    /**
     * The parameter that addresses requests to the calculator's solver.
     */
    private static final String CALCULATOR = "solver=Тестовая предметная область/Сервисы МАС/Решатель калькулятора";

    private final int port;
    private final File cache;

    public MasServicesTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-mas").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    /**
     * Extra arguments go after the fixed ones, so --clean-services follows the initial service.
     */
    private ChildJvm start(String... more) throws Exception {
        String[] args = {"-d", cache.getPath(), "-u", String.valueOf(port),
                "-z", ChildJvm.MAS_BUNDLE, "--initial-service", STARTER};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", all);
        assertTrue(ui.log(), ui.awaitListening(60));
        return ui;
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
    }

    /**
     * Sends $user_id=1 as a bare parameter rather than through asUser, and expects a normal exit
     * (0) within 30.
     */
    private void stopMas(ChildJvm ui) throws Exception {
        ChildJvm.request(port, "$user_id=1", "action=stopMas");
        assertEquals(ui.log(), 0, ui.exitCode(30));
    }

    @Test
    public void runResumeClean() throws Exception {
        try (ChildJvm ui = start()) {
            assertTrue(ask("run-service=1 | Тестовая предметная область / Сервисы МАС / Калькулятор")
                    .contains("Сервис запущен"));
            // 2+5 gives 7; the quotes around the result arrive HTML-escaped as &quot;.
            assertTrue(ui.log(), ask(CALCULATOR, "action=add", "a=2", "b=5").contains("Результат: &quot;7&quot;"));
            // destroy sends SIGTERM, and the exit code 143 is 128 plus signal 15.
            ui.process.destroy();
            assertEquals(143, ui.exitCode(30));
        }
        // Same cache without --clean-services: the sub-service is still running, so 3*5 gives 15.
        try (ChildJvm ui = start()) {
            assertTrue(ui.log(), ask(CALCULATOR, "action=mul", "a=3", "b=5").contains("Результат: &quot;15&quot;"));
            stopMas(ui);
        }
        try (ChildJvm ui = start("--clean-services")) {
            assertTrue(ask(CALCULATOR, "action=add", "a=2", "b=5").contains("отсутствуют запущенные сервисы"));
            stopMas(ui);
        }
    }

    /**
     * In this JVM: the system agent's calls (SystemAgentToMasFacetImplBridge) run a sub-service,
     * read its status and stop it; the node set ends when its last service has stopped.
     */
    @Test
    public void statusAndStop() throws Exception {
        WholeSystemBootstrapper.bootstrap("MasServicesTest", new String[]{"-t", "-d", cache.getPath(),
                "-z", ChildJvm.MAS_BUNDLE});
        MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        MasServiceFacet services = IacpaasToolboxImpl.get().service();
        IConcept admin = services.getUser(STARTER);
        ThreadedStandaloneNodeSetLauncher launcher = (ThreadedStandaloneNodeSetLauncher)
                mas.prepareStandaloneNodeSetLauncher(services.getService(STARTER), admin);
        launcher.launch();

        // The sub-service is run with the launcher's initial running service as its parent; only
        // its id is kept.
        long sub = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService(mas,
                services.getService("1 | Тестовая предметная область / Сервисы МАС / Калькулятор"), admin,
                launcher.getInitialRunningService())).getId();
        assertTrue(SystemAgentToMasFacetImplBridge.getRunningServisStatus(mas, sub));
        SystemAgentToMasFacetImplBridge.stopRunningService(mas, sub);
        // Stopping does not wait. Status is polled up to 100 times, 100 ms apart (about 10 s),
        // before the assertion.
        for (int i = 0; i < 100 && SystemAgentToMasFacetImplBridge.getRunningServisStatus(mas, sub); i++) {
            Thread.sleep(100);
        }
        assertFalse(SystemAgentToMasFacetImplBridge.getRunningServisStatus(mas, sub));

        // Stopping the initial service leaves the node set with no running service, so waitFinish
        // returns.
        long root = ((IRunningServiceInt) launcher.getInitialRunningService()).getId();
        SystemAgentToMasFacetImplBridge.stopRunningService(mas, root);
        launcher.waitFinish();
        assertFalse(SystemAgentToMasFacetImplBridge.getRunningServisStatus(mas, root));
        WholeSystemBootstrapper.unBootstrap();
    }

    /**
     * A message that cannot be queued (its recipient is no agent) leaves no element behind that
     * would hold up the messages of the queue.
     */
    @Test(timeout = 60_000)
    public void failedPushLeavesQueue() throws Exception {
        WholeSystemBootstrapper.bootstrap("MasServicesTest", new String[]{"-t", "-d", cache.getPath(),
                "-z", ChildJvm.MAS_BUNDLE});
        MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        MasServiceFacet services = IacpaasToolboxImpl.get().service();
        IService service = services.getService(STARTER);
        // The launcher is not launched; the test only uses its central node's queue.
        RunningServiceCentralNodeImpl rs = (RunningServiceCentralNodeImpl)
                mas.prepareStandaloneNodeSetLauncher(service, services.getUser(STARTER)).getInitialRunningService();
        AgentPtr system = new AgentPtr(mas.getSystemAgentInforesource());
        // The recipient is the service's inforesource, not an agent, so the push throws
        // StorageException.
        assertThrows(StorageException.class, () -> rs.pushToQueue(
                mas.createMessageByTemplate(mas.getInitMessageStructure()).getInforesource(), new AgentPtr(service.getInforesource()), system));
        // Exactly one message remains, then null: the failed push added nothing that
        // getNextMessage would return or wait on. The timeout turns a hang into a failure.
        assertNotNull(rs.getNextMessage());
        assertNull(rs.getNextMessage());
        WholeSystemBootstrapper.unBootstrap();
    }

    /**
     * The node set also ends when it holds an I/O node (the UI agent's, on a node dedicated to it).
     */
    @Test(timeout = 60_000)
    public void stopWithIoNode() throws Exception {
        WholeSystemBootstrapper.bootstrap("MasServicesTest", new String[]{"-t", "-d", cache.getPath(),
                "-z", ChildJvm.MAS_BUNDLE});
        MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        MasServiceFacet services = IacpaasToolboxImpl.get().service();
        ThreadedStandaloneNodeSetLauncher launcher = (ThreadedStandaloneNodeSetLauncher)
                mas.prepareStandaloneNodeSetLauncher(services.getService(STARTER), services.getUser(STARTER));
        // The UI agent is created before launch, so the node set holds its dedicated I/O node when
        // the root service is stopped.
        UiStarter.createUiAgent(launcher);
        launcher.launch();

        long root = ((IRunningServiceInt) launcher.getInitialRunningService()).getId();
        SystemAgentToMasFacetImplBridge.stopRunningService(mas, root);
        launcher.waitFinish();
        assertFalse(SystemAgentToMasFacetImplBridge.getRunningServisStatus(mas, root));
        WholeSystemBootstrapper.unBootstrap();
    }
}
