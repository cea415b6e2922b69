package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class WholeSystemOptions extends MasOptions {
    public String[] additionalInforesources;

    protected static final String ADDITIONAL_INFORESOURCES
            = "additional-inforesources";
    public WholeSystemOptions(String toolname, String[] args) {
        super(toolname, args);

        // Takes several file names, under both -z and the long option.
        options.addOption(OptionBuilder.hasArgs()
                .withLongOpt(ADDITIONAL_INFORESOURCES)
                .withArgName("файлы")
                .withType(String.class)
                .withDescription("файлы с ТПИРами")
                .create("z"));
    }

    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        // Runs first so the MAS and lower-layer fields are filled before this class reads its own
        // option.
        super.extractOptions(cmd);

        // This is null when the option is absent. The bootstrapper checks for that before
        // importing.
        additionalInforesources = cmd.getOptionValues(ADDITIONAL_INFORESOURCES);
    }
}
