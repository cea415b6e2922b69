/*
 * Starts the whole platform with the command-line arguments, looks up the initial authority, runs
 * it through the bridge on the MAS facet, then launches the node set and blocks until it finishes.
 * Shutdown runs whether or not the run succeeds. Any failure is logged and ends the process with
 * exit code 1.
 */
package ru.taldelin.iacp.is.iacpaas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.IAuthority;
import ru.taldelin.iacp.is.iacpaas.mas.INodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;

/** Запускает платформу с начальным полномочием и ждёт завершения работы. */
public class TesterStarter {

    /** Логгер. */
    public static final Logger L = LoggerFactory.getLogger(TesterStarter.class);

    /** Точка входа.
     * Любая ошибка записывается в лог, после чего программа завершается с кодом 1. */
    public static void main(String[] args) {
        try {
            // Must come first, because every later call reads the toolbox and facets that this
            // step sets up.
            WholeSystemBootstrapper.bootstrap("TesterStarter", args); // создание всех необходимых структур

            try {
                IacpaasToolbox t = IacpaasToolboxImpl.get();
                {
                    // получаем полномочие
                    t.authority().getAuthority(WholeSystemBootstrapper.initialAuthority);
                }

                // The cast to MasFacetImpl below requires that bootstrapping installed that
                // implementation as the MAS facet.
                IAuthority initialAuthority = IacpaasToolboxImpl.get().authority().getAuthority(WholeSystemBootstrapper.initialAuthority);
                 // запускаем начальное полномочие
                SystemAgentToMasFacetImplBridge.runAuthority((MasFacetImpl) IacpaasToolboxImpl.get().mas(), initialAuthority, null);

                // запускаем
                INodeSetLauncher launcher = ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).createLauncher();
                launcher.launch();
                // Blocks the main thread until the launched nodes finish, so shutdown happens only
                // after the run ends.
                launcher.waitFinish();
            } finally {
                // Runs in finally so the system is torn down even if launching fails; an exception
                // thrown here reaches the outer catch.
                WholeSystemBootstrapper.unBootstrap();
            }
        } catch(Throwable t) {
            L.error("Обнаружена ошибка", t);
            // Reached only on failure; a normal run returns from main without an explicit exit.
            System.exit(1);
        }
    }

}
