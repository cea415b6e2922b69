/*
 * Starts the whole system on top of the MAS stage. bootstrap parses WholeSystemOptions, and
 * internalBootstrap runs the MAS bootstrap first. Only on the central node (isCentralNode) does it
 * then import each additional inforesource file in the given order and, if requested, clear all
 * running authorities through the MAS facet. unBootstrap delegates straight to the storage stage.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public class WholeSystemBootstrapper extends MasBootstrapper {
    public static void bootstrap(String toolname, String[] args)
            throws StorageException {
        internalBootstrap(new WholeSystemOptions(toolname, args));
    }

    public static void unBootstrap() throws StorageException {
        StorageBootstrapper.unBootstrap();
    }

    protected static void internalBootstrap(WholeSystemOptions options)
            throws StorageException {
        MasBootstrapper.internalBootstrap(options);

        // Факторка
        IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();

        if (isCentralNode) {
            // Импорт дополнительных ТПИРов
            if (options.additionalInforesources != null) {
                for (String f : options.additionalInforesources) {
                    InforesourceBundleImporter
                            .importInforesourcesFromFileOrGetExists(f);
                }
            }
            if (options.cleanAuthorities) {
                ((MasFacetImpl) tb.mas()).cleanAllRunningAuthorities();
            }
        }
    }
}
