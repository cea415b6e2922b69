/*
 * Adds the -z / --additional-inforesources option to the MAS command-line options and keeps its
 * values for the bootstrapper to import.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class IasOptions extends MasOptions {
    protected static final String ADDITIONAL_INFORESOURCES = "additional-inforesources";

    public String[] additionalInforesources;

    public IasOptions(String toolname, String[] args) {
        super(toolname, args);
        Options options = this.options;
        // hasArgs lets the option take several file names after one flag.
        options.addOption(OptionBuilder.hasArgs().
                withLongOpt(ADDITIONAL_INFORESOURCES).
                withArgName("файлы").
                withType(String.class).
                withDescription("файлы с ТПИРами").
                create("z")
        );
    }

    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        super.extractOptions(cmd);
        // Stays null when the option is absent; IasBootstrapper checks for that before looping.
        additionalInforesources = cmd.getOptionValues(ADDITIONAL_INFORESOURCES);
    }
}
