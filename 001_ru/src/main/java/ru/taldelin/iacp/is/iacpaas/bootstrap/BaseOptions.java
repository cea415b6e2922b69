/*
 * Parses a launcher tool's command line with Apache Commons CLI into public fields. The
 * constructor registers the shared options on the protected `options`. Subclasses add their own
 * options in their constructors and override extractOptions, calling super first. Callers
 * construct, then call parse(), and read the fields only after that, because parse() is what fills
 * them.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Subclasses read isTesting, isRsync and runRole after calling super.extractOptions.
 */
public class BaseOptions {

    public enum RunRole {
        CENTRAL_NODE,
        WORK_NODE,
        IO_NODE
    }

    public static final String RUN_ROLE_PROPERTY = "mas.launch.role";
    public static final String IS_TESTING_PROPERTY = "mas.testing";

    /**
     * Subclass constructors add options here before parse() runs, so the parser and the help text
     * both see them.
     */
    protected final Options options = new Options();
    private final String toolname;
    private String[] args;
    public boolean isTesting;
    public boolean isRsync;
    public RunRole runRole;

    public BaseOptions(String toolname, String[] args) {
        this.toolname = toolname;
        this.args = args;

        options.addOption("h", "help", false, "печатает это сообщение");
        options.addOption("t", "testing", false, "запуск для тестирования (с параметрами по умолчанию)");
        options.addOption("rs", "rsync", false, "запуск rsync для синхронизации содержимого папки mas-js с внешним узлом (node.example)");
        options.addOption(null, "launch-role", true, "роль при тестировании");
    }

    /**
     * System.exit ends the JVM, so a caller of parse() never gets control back after help is
     * printed.
     */
    public final void printHelpMessageAndExit(int returnCode) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(toolname, options);
        System.exit(returnCode);
    }

    /**
     * The launch-role value is chosen in this order: the JVM property, then --launch-role, then
     * CENTRAL_NODE. For example, --launch-role io_node with the property unset gives IO_NODE. An
     * unknown name such as "foo" also falls back to CENTRAL_NODE rather than failing.
     */
    protected void extractOptions(CommandLine cmd) throws StorageException {
        isTesting = (cmd.hasOption('t'))
                || "true".equalsIgnoreCase(System.getProperty(IS_TESTING_PROPERTY));
        isRsync = (cmd.hasOption("rs"));
        String role = null;
        if (cmd.hasOption("launch-role")) {
            role = cmd.getOptionValue("launch-role");
        }

        // The system property overrides the command-line value when both are given.
        role = System.getProperty(RUN_ROLE_PROPERTY, role);

        runRole = null;
        for (RunRole r : RunRole.values()) {
            // Matching is case-insensitive against the enum names, and a null role matches
            // nothing.
            if (r.toString().equalsIgnoreCase(role)) {
                runRole = r;
                break;
            }
        }
        if (runRole == null) {
            runRole = RunRole.CENTRAL_NODE;
        }
    }

    public final void parse() throws ParseException, StorageException {
        try {
            CommandLineParser parser = new DefaultParser();
            CommandLine cmd;
            cmd = parser.parse(options, args);

            // Help is handled before extractOptions, so "-h" exits with code 0 even if other
            // values are invalid.
            if (cmd.hasOption('h')) {
                printHelpMessageAndExit(0);
            }

            extractOptions(cmd);
        } catch (MissingOptionException e) {
            printHelpMessageAndExit(1);
        }
    }

    /**
     * The result is a long. Null gives 0. "0x1F" is read as hex, giving 31, and other text is read
     * as decimal. A bare "0x" is only two characters, so it goes to the decimal branch and throws
     * NumberFormatException.
     */
    protected final long parseInt(String s) {
        if (s == null) {
            return 0;
        }
        if (s.length() > 2 && s.startsWith("0x")) {
            return Long.parseLong(s.substring(2), 16);
        } else {
            return Long.parseLong(s);
        }
    }
}
