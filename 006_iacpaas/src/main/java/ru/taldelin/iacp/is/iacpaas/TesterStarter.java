/*
 * Starts the platform under the name "TesterStarter", grants the initial user access to the
 * initial service and its components, runs that service, then launches a node set and blocks until
 * it finishes. The bootstrap is undone in finally whether or not these steps succeed. Any
 * Throwable, including one from bootstrap itself, is logged and ends the process with status 1, so
 * the elapsed time is traced only after a normal run.
 */
package ru.taldelin.iacp.is.iacpaas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.INodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;

public class TesterStarter {

    public static final Logger L = LoggerFactory.getLogger(TesterStarter.class);

    public static void main(String[] args) {
        // Start time, used only by the elapsed-time trace at the end of main.
        long dt = System.currentTimeMillis();
        try {
            WholeSystemBootstrapper.bootstrap("TesterStarter", args);

            try {
                IacpaasToolbox t = IacpaasToolboxImpl.get();
                MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();

                // The service and its owning user are both looked up with the same
                // initialUserAndService key set up by the bootstrap.
                IService initialService = t.service().getService(WholeSystemBootstrapper.initialUserAndService);
                IConcept user = t.service().getUser(WholeSystemBootstrapper.initialUserAndService);

                // открываем пользователю-владельцу доступ к сервису и его компонентам
                mas.grantAccessToServiceAndComponents(user, initialService);

                // Access is granted on the line above first, so the user already holds rights to
                // the service and its components when it is run.
                SystemAgentToMasFacetImplBridge.

                        runService(mas, initialService, user, null);

                INodeSetLauncher launcher = mas.createLauncher();
                launcher.launch();

                // Blocks until the launched nodes finish, so the finally block tears the system
                // down only after the work is done.
                launcher.waitFinish();
            } finally {
                WholeSystemBootstrapper.unBootstrap();
            }
        } catch (Throwable t) {
            L.error("Обнаружена ошибка", t);
            // System.exit does not return, so on failure the elapsed-time trace below is never
            // written.
            System.exit(1);
        }
        L.trace("время работы (мс) - " + (System.currentTimeMillis() - dt));
    }
}
