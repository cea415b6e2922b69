/*
 * Checks UiServiceEmulator over plain HTTP. The emulator is started in a child JVM with a cache
 * folder of its own, and the test polls /index.html until the emulator answers. The page must be
 * byte for byte the file in etc/my/web-ui/, and an unknown file must give 404. A form post like
 * the page's calculator must then return a full HTML page with the sum.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * UiServiceEmulator over plain HTTP on its fixed port 8080: the page from etc/my/web-ui/ and a
 * calculator request as the page posts it.
 */
public class UiServiceEmulatorTest {

    @Test
    public void pageAndCalculator() throws Exception {
        // Binding the port on loopback and closing it at once shows that 8080 is free, so the
        // requests below cannot reach some other server.
        try (ServerSocket probe = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
            // free
        } catch (IOException e) {
            throw new AssertionError("port 8080 is taken by another program", e);
        }
        File cache = Files.createTempDirectory("iacpaas-emu").toFile();
        try (ChildJvm emu = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiServiceEmulator", "-d", cache.getPath(),
                "-z", ChildJvm.UI_BUNDLE, "--initial-service", "2 | Тестовая предметная область / Тестовая папка / 000",
                "--clean-services")) {
            HttpURLConnection page = null;
            // Up to 600 tries, 100 ms apart, so about a minute. The loop stops early once the page
            // answers or the child process has ended.
            for (int i = 0; i < 600 && page == null && emu.process.isAlive(); i++) {
                try {
                    page = open("/index.html");
                    // getResponseCode makes the connection; an IOException means the emulator is
                    // not listening yet.
                    page.getResponseCode();
                } catch (IOException e) {
                    page = null;
                    Thread.sleep(100);
                }
            }
            // A null page means the child died or time ran out, and the log shows which.
            assertTrue(emu.log(), page != null);
            assertEquals(200, page.getResponseCode());
            // The path is relative, so the test has to run with the project root as its working
            // directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("etc/my/web-ui/index.html")), page.getInputStream().readAllBytes());
            assertEquals(404, open("/none.png").getResponseCode());

            HttpURLConnection post = open("/");
            post.setDoOutput(true);
            // The body is form-encoded ASCII; the button's text is URL-encoded first.
            try (OutputStream os = post.getOutputStream()) {
                // as the page posts the calculator's form: its button, then the form's fields
                os.write(("$user_id=2&$user_wiki_name=U2&$user_real_name=U2&$user_email=user2%40localhost&action="
                        + URLEncoder.encode("Вычислить", StandardCharsets.UTF_8) + "&action=add&a=2&b=3").getBytes(StandardCharsets.US_ASCII));
            }
            String reply = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The emulator wraps the reply in a whole HTML page with a UTF-8 content type.
            assertTrue(reply, reply.startsWith("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><style type=\"text/css\">"));
            assertTrue(reply, reply.contains("<div>Результат: &quot;5&quot;</div></form>\n</body></html>"));
        } finally {
            FileUtils.deleteDirectory(cache);
        }
    }

    /**
     * Each call opens a new connection. The 1 s connect timeout keeps the polling quick, and the
     * 60 s read timeout allows a slow first answer.
     */
    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setConnectTimeout(1000);
        c.setReadTimeout(60_000);
        return c;
    }
}
