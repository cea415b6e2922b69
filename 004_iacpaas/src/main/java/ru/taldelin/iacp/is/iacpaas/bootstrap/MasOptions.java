/*
 * Turns command-line options and two system properties into the settings a MAS node starts with.
 * The constructor registers the node options on the inherited options set, on top of the fund
 * options. The overriding extractOptions first lets the superclass extract its own values, then
 * fills the public fields from the parsed CommandLine. The central node port is shared by both
 * node option groups, the central node address is packed into a long by parseIp, and the chosen
 * run style can switch runRole to the central node.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import ru.taldelin.iacp.is.iacpaas.mas.RunStyle;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Command-line options for MAS nodes: the central node's listening port, where a work node finds
 * the central node, the run style, the initial and extra services, whether to clean old running
 * services, the number of work nodes and whether this is the second administrative system.
 */
public class MasOptions extends FundOptions {
    private static final int DEFAULT_CENTRAL_NODE_PORT = 45001;
    // 127.0.0.1
    private static final int DEFAULT_CENTRAL_NODE_IP = 2130706433;

    /**
     * Port the central node listens on; cn-port replaces the default.
     */
    public static class CentralNodeOptions {
        public int port = DEFAULT_CENTRAL_NODE_PORT;
    }

    /**
     * Where a work node reaches the central node; extractOptions always replaces centralNodeIp, so
     * the field default only matters before extraction.
     */
    public static class WorkNodeOptions {
        public long centralNodeIp = DEFAULT_CENTRAL_NODE_IP;
        public int centralNodePort = DEFAULT_CENTRAL_NODE_PORT;
    }

    public CentralNodeOptions centralNode = new CentralNodeOptions();
    public WorkNodeOptions workNode = new WorkNodeOptions();
    public String initialUserAndService;
    public String[] subUsersAndServices;
    public RunStyle runStyle;
    public boolean isSecondAdmSys;
    public byte workNodeCount = DEFAULT_WORK_NODE_COUNT;

    protected static final String LAUNCH_STYLE = "launch-style";
    private static final String INITIAL_SERVICE = "initial-service";
    private static final String SUB_SERVICES = "sub-services";
    private static final String INITIAL_SERVICE_FILENAME = "initial-service-filename";
    private static final String CLEAN_SERVICES_FROM_PREVIOUS_RUN = "clean-services";
    private static final String WORK_NODE_COUNT = "work-node-count";
    private static final String SECOND_ADM_SYS = "second-adm-sys";
    private static final byte DEFAULT_WORK_NODE_COUNT = 4;
    // Without initial-service the platform runs its administrative system for user "1".
    private static final String DEFAULT_INITIAL_SERVICE =
            "1 | Платформа IACPaaS / Административная система / Запуск Административной Системы";

    public boolean cleanServices;

    /**
     * Read as the run style only when launch-style is not on the command line.
     */
    public static final String TESTING_RUN_STYLE_PROPERTY = "mas.testing.runStyle";

    public MasOptions(String toolname, String[] args) {
        super(toolname, args);

        // create() without a name gives cn-port and cn-ip no short form, so they are reachable
        // only as long options.
        options.addOption(OptionBuilder.hasArg()
                .withArgName("cn-port").withLongOpt("cn-port")
                .withType(Integer.class)
                .withDescription("порт, по которому ЦУ ожидает подключения")
                .create());
        options.addOption(OptionBuilder.hasArg()
                .withArgName("cn-ip").withLongOpt("cn-ip")
                .withType(Integer.class)
                .withDescription("ip адрес ЦУ")
                .create());
        options.addOption(null, LAUNCH_STYLE, true, "способ запуска");
        // The service is given as "<user id> | <service path in fund>".
        options.addOption(null, INITIAL_SERVICE_FILENAME, true,
                "Начальный сервис (in file)");
        options.addOption(null, INITIAL_SERVICE, true,
                "Начальный сервис");
        // hasArgs lets sub-services take several values, which extractOptions keeps together as
        // one array.
        options.addOption(OptionBuilder.hasArgs()
                .withLongOpt(SUB_SERVICES)
                .withType(String.class)
                .withDescription("Дополнительно запускаемые сервисы")
                .create());
        options.addOption(null, CLEAN_SERVICES_FROM_PREVIOUS_RUN, false,
                "Убрать все сервисы, оставшиеся с предыдущего запуска");
        options.addOption(null, WORK_NODE_COUNT, true, "число рабочих узлов");
        options.addOption(null, SECOND_ADM_SYS, false, "запуск второй административной системы");
    }

    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        super.extractOptions(cmd);
        // One cn-port value sets both the listening port and the port work nodes dial, so after
        // extraction the two are equal.
        if (cmd.hasOption("cn-port"))
            workNode.centralNodePort = centralNode.port = (int) parseInt(cmd.getOptionValue("cn-port"));
        // With neither cn-ip nor the mas.centralnode.ip property set, the loopback default stays.
        workNode.centralNodeIp = cmd.hasOption("cn-ip")
                ? parseIp(cmd.getOptionValue("cn-ip"))
                : parseIp(System.getProperty("mas.centralnode.ip", "127.0.0.1"));

        String runStyle = null;
        if (cmd.hasOption(LAUNCH_STYLE))
            runStyle = cmd.getOptionValue(LAUNCH_STYLE);
        else
            runStyle
                    = System.getProperty(TESTING_RUN_STYLE_PROPERTY, runStyle);
        // Each constant's toString is compared ignoring case; a null or unknown value matches none
        // and leaves this.runStyle null for the fallback below.
        for (RunStyle style : RunStyle.values()) {
            if (style.toString().equalsIgnoreCase(runStyle)) {
                this.runStyle = style;
                break;
            }
        }
        if (this.runStyle == null)
            this.runStyle = RunStyle.THREADED_WITHOUT_NATIVE;
        // Only the two threaded styles force the central node role; any other style keeps the
        // runRole the superclass extraction left.
        switch (this.runStyle) {
            case THREADED_WITHOUT_NATIVE:
            case THREADED:
                runRole = RunRole.CENTRAL_NODE;
                break;
        }
        initialUserAndService = cmd.getOptionValue(INITIAL_SERVICE, DEFAULT_INITIAL_SERVICE);
        // The file option overrides initial-service. Only the first line is read, and an empty
        // file yields null.
        if (cmd.hasOption(INITIAL_SERVICE_FILENAME)) {
            // Any IOException, including a missing file, is rethrown wrapped in StorageException.
            try (BufferedReader reader = new BufferedReader(new FileReader
                        (cmd.getOptionValue(INITIAL_SERVICE_FILENAME)))) {
                initialUserAndService = reader.readLine();
            } catch (IOException e) {
                throw new StorageException(e);
            }
        }

        // getOptionValues returns null when sub-services is absent, so users of this field must
        // allow a null array.
        subUsersAndServices = cmd.getOptionValues(SUB_SERVICES);

        cleanServices = cmd.hasOption(CLEAN_SERVICES_FROM_PREVIOUS_RUN);

        // The parsed number is narrowed to a byte: 4 stays 4, but 200 becomes -56 and 256 becomes
        // 0.
        if (cmd.hasOption(WORK_NODE_COUNT))
            workNodeCount = (byte) parseInt(cmd.getOptionValue(WORK_NODE_COUNT));

        isSecondAdmSys = cmd.hasOption(SECOND_ADM_SYS);
    }

    /**
     * Maps a signed byte to 0..255, e.g. -64 becomes 192, so address octets above 127 keep their
     * value when shifted.
     */
    private long toUnsignedLong(byte b) {
        return b < 0 ? (long) (256 + b) : (long) b;
    }

    private long parseIp(String ip) throws StorageException {
        if (ip != null) {
            try {
                byte[] bytes = InetAddress.getByName(ip).getAddress();
                return toUnsignedLong(bytes[0]) << 24 | toUnsignedLong
                        (bytes[1]) << 16 |
                        toUnsignedLong(bytes[2]) << 8 | toUnsignedLong(bytes[3]
                );
            } catch (UnknownHostException e) {
                throw new StorageException(e);
            }
        } else
            return 0;
    }
}
