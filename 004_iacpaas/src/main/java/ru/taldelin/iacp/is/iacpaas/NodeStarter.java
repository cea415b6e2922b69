/*
 * Entry point that bootstraps the whole system under the tool name "NodeStarter", gets a node-set
 * launcher from the MAS facet, starts it and blocks until it finishes. Whatever happens, it then
 * undoes the bootstrap.
 */
package ru.taldelin.iacp.is.iacpaas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.mas.INodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.MasLauncherFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class NodeStarter {

    public static void main(String[] args) {
        try {
            try {
                WholeSystemBootstrapper.bootstrap("NodeStarter", args);

                INodeSetLauncher msl = ((MasLauncherFacet) IacpaasToolboxImpl.get().mas()).createLauncher();
                msl.launch();
                msl.waitFinish();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                WholeSystemBootstrapper.unBootstrap();
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }
}
