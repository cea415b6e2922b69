package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** Параметры запуска, общие для всех инструментов платформы.
 */
public class BaseOptions {

    /** Для возможности конфигурации роли запуска с помощью системных переменных.
     */
    public static final String RUN_ROLE_PROPERTY = "mas.launch.role";

    /** Для установки режима тестирования программно.
     * @see RUN_ROLE_PROPERTY
     * @see BaseBootstrapper#TESTING_OPTIONS */
    public static final String IS_TESTING_PROPERTY = "mas.testing";

    /** Роли запуска, используются при запуске MAS-а
     * для создания, если понадобится, только нужных для режима запуска инфоресурсов.
     * @see BaseBootstrapper#TESTING_OPTIONS */
    public static enum RunRole {
        /** Запускается на центральном узле */
        CENTRAL_NODE,

        /** Запускается на рабочем узле. */
        WORK_NODE,

        /** Запускается на узле ввода/вывода. */
        IO_NODE,
    }

    /** Опции командной строки */
    protected final Options options = new Options();

    /** Имя инструмента */
    private final String toolname;

    /** Аргументы командной строки */
    private String[] args;

    /** Флаг тестирования. */
    public boolean isTesting;

    /** Роль запуска. */
    public RunRole runRole;

    /** Конструктор.
     * @param toolname имя инструмента, выводится при печати подсказки.
     * @param args аргументы запуска инструмента.
     */
    public BaseOptions(String toolname, String[] args) {
        this.toolname = toolname;
        this.args = args;

        // опции программы
        options.addOption("h", "help", false, "печатает это сообщение");
        // "--testing" here matches the entry in BaseBootstrapper.TESTING_OPTIONS.
        options.addOption("t", "testing", false, "запуск для тестирования (с параметрами по умолчанию)");
        // This option has no short name and takes a value; the mas.launch.role system property
        // overrides it.
        options.addOption(null, "launch-role", true, "роль при тестировании");
    }

    /** Печатает справку по использованию программы.
     * @param exitCode код завершения программы.
     */
    public final void printHelpMessageAndExit(int exitCode) {
        HelpFormatter f = new HelpFormatter();
        // printHelp writes to standard output, and the exit call that follows means this method
        // never returns normally.
        f.printHelp(toolname, options);
        System.exit(exitCode);
    }

    /** Извлекает параметры из задания.
     * @param cmd задание опций.
     */
    protected void extractOptions(CommandLine cmd) throws StorageException {
        // Testing is on if -t is given or the mas.testing property equals "true" in any case; any
        // other property value leaves it off.
        isTesting = cmd.hasOption('t') || "true".equalsIgnoreCase(System.getProperty(IS_TESTING_PROPERTY));

        String role = null;
        if ( cmd.hasOption("launch-role")) {
            role = cmd.getOptionValue("launch-role");
        }
        // When the property is set it wins over the command line; when it is unset, getProperty
        // returns the command-line value, or null.
        role = System.getProperty(RUN_ROLE_PROPERTY, role);
        runRole = null;
        // Role names match the enum names case-insensitively, e.g. "work_node" gives WORK_NODE.
        for (RunRole r : RunRole.values()) {
            if (r.toString().equalsIgnoreCase(role)) {
                runRole = r;
                break;
            }
        }
        // An absent or unrecognised role falls back to CENTRAL_NODE without an error, so runRole
        // is never null after this method.
        if (runRole == null) {
            runRole = RunRole.CENTRAL_NODE;
        }
    }

    /** Разбирает параметры запуска.
     * @throws ParseException невозможно разобрать переданное описание.
     * @throws StorageException
     */
    public final void parse() throws ParseException, StorageException {
        try {
            // разбор параметров командной строки
            CommandLineParser clp = new GnuParser();
            // Options that are not defined make the parser throw ParseException, which propagates
            // to the caller.
            CommandLine cmd = clp.parse(options, args);

            // печать помощи
            if (cmd.hasOption('h')) {
                // Help is checked before extractOptions, so -h exits with code 0 even when other
                // arguments would be invalid.
                printHelpMessageAndExit(0);
            }

            extractOptions(cmd);
        } catch (MissingOptionException moe) {
            // No required options are declared in this class; this branch only fires for options
            // added as required by subclasses.
            printHelpMessageAndExit(1);
        }
    }

    /** Парсит целое число из строки. Учитывает случай, когда задана шестнадцатеричная.
     * @param value записанное число.
     * @return распарсенное число.
     */
    protected final long parseInt(String value) {
        // A null value yields 0 rather than an exception.
        if (value == null) {
            return 0l;
        }
        // Only a lowercase "0x" prefix is treated as hex: "0x1F" gives 31, while "0X1F" goes to
        // the decimal parse and throws NumberFormatException.
        if (value.length() > 2 && value.startsWith("0x")) {
            return Long.parseLong(value.substring(2), 16);
        }
        return Long.parseLong(value);
    }

}
