/*
 * Adds two UI options, a port and an IP address, to the base command-line options and fills the
 * public fields from a parsed command line. The constructor registers both options. extractOptions
 * lets the base class read its own values first, then sets uiPort and uiIpAddress.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class UiOptions extends WholeSystemOptions {

    protected static final String UI_PORT_PARAM_NAME = "ui-port";
    protected static final int UI_PORT_DEFAULT = 2222;
    public int uiPort;

    protected static final String UI_IP_ADDRESS_PARAM_NAME = "ui-ip-address";
    protected static final String UI_IP_ADDRESS_DEFAULT = "127.0.0.1";
    public String uiIpAddress;

    public UiOptions(String toolname, String[] args) {
        super(toolname, args);

        options.addOption("u", UI_PORT_PARAM_NAME, true,
                "порт для ui-подключений");
        options.addOption("ipa", UI_IP_ADDRESS_PARAM_NAME, true,
                "IP адрес для io-подключений");
    }

    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        super.extractOptions(cmd);

        /*
         * Параметры запуска и настройки.
         */

        // порт для ui-подключений
        String passedUiPort = cmd.getOptionValue(UI_PORT_PARAM_NAME);
        // IP адрес для ui-подключений
        String passedUiIpAddress = cmd.getOptionValue(UI_IP_ADDRESS_PARAM_NAME);

        // In testing mode, or when the option is absent, the port is 2222. A value that is not an
        // integer, such as "abc", becomes a StorageException naming the parameter.
        if (isTesting || null == passedUiPort) {
            uiPort = UI_PORT_DEFAULT;
        } else {
            try {
                uiPort = Integer.parseInt(passedUiPort);
            } catch (NumberFormatException ex) {
                throw new StorageException("Некорректно задан параметр '" + UI_PORT_PARAM_NAME + "'");
            }
        }
        // Testing mode also forces the default address. Any passed string is kept as given.
        if (isTesting || null == passedUiIpAddress) {
            uiIpAddress = UI_IP_ADDRESS_DEFAULT;
        } else {
            uiIpAddress = passedUiIpAddress;
        }
    }
}
