package ru.taldelin.iacp.is.iacpaas.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mjson.Json;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The screens of the test controllers, through UiStarter (without -t, on a port and a cache folder
 * of its own) with the test bundle's calculator service, asked as user 2 over the wire.
 */
public class UiScreensTest {

    private static final String FOLDER = "2 | Тестовая предметная область / Тестовая папка / ";
    private static final String FLASH = "solver=Тестовая предметная область/Тестовая папка/Решатель флеш";

    private final int port;
    private final File cache;

    public UiScreensTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-ui").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    private ChildJvm start() throws Exception {
        ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.TestUiStarter", "-d", cache.getPath(),
                "-u", String.valueOf(port), "-z", ChildJvm.UI_BUNDLE, "--initial-service", FOLDER + "000",
                "--sub-services", FOLDER + "Флеш", "--clean-services");
        assertTrue(ui.log(), ui.awaitListening(60));
        return ui;
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(2, params));
    }

    @Test
    public void calculator() throws Exception {
        try (ChildJvm ui = start()) {
            String form = ask("action=init");
            assertTrue(form, form.startsWith("<form id=\"Калькулятор\" method=\"post\"><div><select   name=\"action\" >"));
            assertTrue(form.contains("iacpaasOnClick(this, 'action=") && form.contains("<div>Результат ещё не вычислен</div>"));
            assertTrue(ask("action=add", "a=2", "b=3").contains("<div>Результат: &quot;5&quot;</div>"));
            assertTrue(ask("action=sub", "a=2", "b=3").contains("<div>Результат: &quot;-1&quot;</div>"));
            assertTrue(ask("action=div", "a=-7", "b=2").contains("<div>Результат: &quot;-3&quot;</div>"));
            // a wrong input is answered with the form and the error
            assertTrue(ask("action=div", "a=1", "b=0").contains("<div>Ошибка: деление на ноль</div>"));
            assertTrue(ask("action=add", "a=x", "b=3").contains("<div>Ошибка: параметры a и b должны быть целыми числами</div>"));

            // a failure of the root service ends the program: no reply, exit code 1
            // (a request without an action fails in the controller's production)
            assertEquals("", ask("a=1", "b=0"));
            assertEquals(1, ui.exitCode(30));
            assertTrue(ui.log().contains("В работе корневого сервиса системы произошел сбой"));
            assertTrue(ui.log().contains("java.lang.NullPointerException"));
        }
    }

    @Test
    public void downloadAndUpload() throws Exception {
        try (ChildJvm ui = start()) {
            // the reply starts with UiStarter's own attachment signature
            java.lang.reflect.Field sign = UiStarter.class.getDeclaredField("ATTACHMENT_SIGNATURE");
            sign.setAccessible(true);
            assertEquals(new String((byte[]) sign.get(null), StandardCharsets.UTF_8)
                    + "\u0008file.dat\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008", ask("action=download"));
            assertTrue(ask("action=upload").contains("name=\"myfn\" type=\"file\" masargs=\"aaa=bbb&amp;action=uploaded_file\""));

            byte[] data = {0, 1, 2, (byte) 0xd0, (byte) 0xaf, 10};
            assertEquals("Загружен файл: данные.bin", upload("myfn", "данные.bin", data, "action=uploaded_file"));
            assertArrayEquals(data, savedFile(ui));
        }
    }

    @Test
    public void flashController() throws Exception {
        try (ChildJvm ui = start()) {
            assertEquals("STRINGОТВЕТ ИЗ МАСА!", ask(FLASH, "action=string"));
            String ir = ask(FLASH, "action=ir");
            assertTrue(ir.startsWith("JSON"));
            assertEquals("Структура фонда", Json.read(ir.substring(4)).at("$name").asString());

            assertEquals("Загружен файл: x.txt", upload("mytestfile", "x.txt", new byte[]{65}, FLASH, "action=newfileuploaded"));
            assertArrayEquals(new byte[]{65}, savedFile(ui));
        }
    }

    private String upload(String param, String name, byte[] data, String... params) throws Exception {
        return ChildJvm.upload(port, param, name, "application/octet-stream", data, ChildJvm.asUser(2, params));
    }

    /** The file the controller saved (it prints where), removed with its folder after reading. */
    private static byte[] savedFile(ChildJvm ui) throws Exception {
        Matcher m = Pattern.compile("Файл сохранён в (.*)").matcher(ui.log());
        assertTrue(ui.log(), m.find());
        File f = new File(m.group(1).trim());
        byte[] saved = Files.readAllBytes(f.toPath());
        FileUtils.deleteDirectory(f.getParentFile());
        return saved;
    }
}
