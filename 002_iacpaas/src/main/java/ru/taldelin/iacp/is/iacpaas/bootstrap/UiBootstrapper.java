/*
 * Extends the whole-system startup with UI settings. bootstrap parses the arguments into UiOptions
 * and runs the base startup. It then keeps the parsed port and address in static fields for the
 * getters, and installs a new UiFacetImpl into the toolbox.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacetImpl;

public class UiBootstrapper extends WholeSystemBootstrapper {

    /**
     * Both fields stay 0 and null until bootstrap has run, so the getters are only meaningful
     * afterwards.
     */
    private static int uiPort;
    private static String uiIpAddress;

    public static void bootstrap(String toolname, String[] args) throws StorageException {
        internalBootstrap(new UiOptions(toolname, args));
    }

    private static void internalBootstrap(UiOptions options) throws StorageException {
        WholeSystemBootstrapper.internalBootstrap(options);

        uiPort = options.uiPort;
        uiIpAddress = options.uiIpAddress;
        L.info("ipAddress = " + uiIpAddress);

        IacpaasToolboxImpl.getImpl().setUiFacet(new UiFacetImpl());
    }

    public static int getUiPort() {
        return uiPort;
    }

    public static String getUiIpAddress() {
        return uiIpAddress;
    }
}
