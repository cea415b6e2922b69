package ru.taldelin.iacp.is.iacpaas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A main of the project in a child JVM (the starts end in System.exit), with its output in a log
 * file, and requests to UiStarter in the web system's wire format: URL-encoded name=value lines,
 * then a half-close, then the reply up to the server's close.
 */
public final class ChildJvm implements AutoCloseable {
    public static final String UI_BUNDLE = "ui/src/test/resources/ru/taldelin/iacp/is/iacpaas/simple_ui_agent_tests.irs";
    public static final String MAS_BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas_jobs_tests.irs";

    public final Process process;
    public final File log;

    public ChildJvm(String mainClass, String... args) throws IOException {
        this(new ArrayList<>(), mainClass, args);
    }

    /** With more options of the JVM (e.g. system properties) before the main class. */
    public ChildJvm(List<String> jvmOptions, String mainClass, String... args) throws IOException {
        log = File.createTempFile("iacpaas-" + mainClass.substring(mainClass.lastIndexOf('.') + 1), ".log");
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xss8m",
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        cmd.addAll(jvmOptions);
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Waits until UiStarter listens; false if the process ended or the time ran out first. */
    public boolean awaitListening(long seconds) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            if (log().contains("Ожидаю подключений")) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The exit code, or -1 if the process is still alive after the given time. */
    public int exitCode(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
        log.delete();
    }

    public static String request(int port, String... nameValues) throws IOException {
        return new String(send(port, new byte[0], nameValues), StandardCharsets.UTF_8);
    }

    /** A request with one file in the upload header that precedes the query, as the web system sends an upload. */
    public static String upload(int port, String param, String fileName, String mime, byte[] data, String... nameValues)
            throws IOException {
        return new String(send(port, uploadHeader(param, fileName, mime, data), nameValues), StandardCharsets.UTF_8);
    }

    public static byte[] uploadHeader(String param, String fileName, String mime, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(0);
        out.writeInt(1);
        out.writeInt(data.length);
        out.write((param + "\0" + fileName + "\0" + mime + "\0").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        return bytes.toByteArray();
    }

    /** The header (an upload's, or none), then the URL-encoded name=value lines, a half-close, and the reply. */
    public static byte[] send(int port, byte[] header, String... nameValues) throws IOException {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        query.write(header);
        for (String nv : nameValues) {
            int p = nv.indexOf('=');
            query.write((URLEncoder.encode(nv.substring(0, p), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(nv.substring(p + 1), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(60_000);
            s.getOutputStream().write(query.toByteArray());
            s.shutdownOutput();
            return s.getInputStream().readAllBytes();
        }
    }

    /** The session keys the web system sends for a user, then the given parameters. */
    public static String[] asUser(int userId, String... params) {
        List<String> l = new ArrayList<>(Arrays.asList("$user_id=" + userId, "$user_wiki_name=u" + userId,
                "$user_real_name=u" + userId, "$user_email=u" + userId + "@localhost"));
        l.addAll(Arrays.asList(params));
        return l.toArray(new String[0]);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
