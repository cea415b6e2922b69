/*
 * Adds whole-system options to the MAS ones: additional-inforesources, also reachable as -z, takes
 * several file names, and no-gc is a flag. extractOptions lets the superclass fill its fields
 * first, then reads these two. additionalInforesources stays null when the option is absent, which
 * the whole-system bootstrapper checks before importing.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class WholeSystemOptions extends MasOptions {
    public String[] additionalInforesources;
    public boolean noGC;

    protected static final String ADDITIONAL_INFORESOURCES
            = "additional-inforesources";
    protected static final String NO_GC = "no-gc";
    public WholeSystemOptions(String toolname, String[] args) {
        super(toolname, args);

        options.addOption(OptionBuilder.hasArgs()
                .withLongOpt(ADDITIONAL_INFORESOURCES)
                .withArgName("файлы")
                .withType(String.class)
                .withDescription("файлы с ТПИРами")
                .create("z"));
        options.addOption(null, NO_GC, false, "отключить сборку мусора в хранилище");
    }

    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        super.extractOptions(cmd);

        additionalInforesources = cmd.getOptionValues(ADDITIONAL_INFORESOURCES);

        noGC = cmd.hasOption(NO_GC);
    }
}
