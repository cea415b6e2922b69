package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The editor's plug-in agents that work on data (queries), reached from the inforesource editor
 * (UiStarter on a port and a cache folder of its own) through the lookup tables of the test bundle.
 */
public class EditorDataPluginsTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/plugin_tests.irs";
    private static final String FOLDER = "Тестовая предметная область/Тестовая папка/";

    private final int port;
    private final File cache;

    public EditorDataPluginsTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-dataplugins").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    private ChildJvm start(String service) throws Exception {
        ChildJvm ui = new ChildJvm(Arrays.asList("-Dmas.js.folder=" + new File(cache, "mas-js")),
                "ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-d", cache.getPath(),
                "-u", String.valueOf(port), "-z", BUNDLE, "--initial-service", "1 | " + FOLDER + service);
        assertTrue(ui.log(), ui.awaitListening(60));
        return ui;
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
    }

    /** A request in the web system's wire format with one uploaded zip file; the reply. */
    private String send(String fileParam, byte[] file, String... params) throws Exception {
        return ChildJvm.upload(port, fileParam, fileParam + ".zip", "application/zip", file, ChildJvm.asUser(1, params));
    }

    /** The parameters of the page's link whose text is the given one. */
    private static String[] link(String page, String pattern, String text) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '(" + pattern + ")'\\)[^>]*>" + Pattern.quote(text) + "<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).split("&");
    }

    @Test
    public void queryExecutorRunsTheQuery() throws Exception {
        // generating a result under an execution of the query runs the query's body (the constant 42)
        try (ChildJvm ui = start("Выполнение запроса")) {
            String page = ask(link(ask(), "mode=funf&act=ufld&rId=\\d+&cId=\\d+", "►"));
            assertTrue(page, page.contains(">результаты<") && !page.contains(">42&nbsp;<div class=\"iwe-inline-form\">[целое"));
            page = ask(link(page, "[^']*act=ogen[^']*", "результат"));
            assertTrue(page, page.contains("42&nbsp;<div class=\"iwe-inline-form\">[целое (сорт: целое)]") && page.contains("[результат]"));
        }
    }

    @Test
    public void scriptsAgentUnpacksTheZip() throws Exception {
        // the scripts agent's upload form lands in the editor; the zip is unpacked into the agent's folder
        try (ChildJvm ui = start("Загрузка скриптов")) {
            String page = ask(link(ask(), "act=ufld&rId=\\d+&cId=\\d+", "скрипты"));
            Matcher m = Pattern.compile("name=\"js_res\" type=\"file\" masargs=\"([^\"]*)\"").matcher(page);
            assertTrue(page, m.find() && page.contains("Агент не имеет загруженных скриптов"));
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("js/main.js"));
                z.write("var a = 1;".getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            page = send("js_res", zip.toByteArray(), m.group(1).split("&amp;"));
            assertTrue(page, page.contains("Загрузка и распаковка выполнены успешно!") && page.contains("Агент имеет загруженные скрипты"));
            assertEquals("var a = 1;", FileUtils.readFileToString(new File(cache, "mas-js/ScriptsAgent/js/main.js"), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void assignmentAgentClonesTheContextsConcepts() throws Exception {
        // the cities are made the routes' context inforesource through the editor's context menu;
        // a stop generated on a route becomes dependent clones of the districts of the context's city
        try (ChildJvm ui = start("Редактирование маршрутов")) {
            ask();
            String page = ask(link(ask("act=menu", "menu=контекст"), "action=opei&mode=cntx", ""));
            Matcher m = Pattern.compile("(?s)>Города<.*?iacpaasOnClick\\(this, '(action=seir&mode=cntx&irid=\\d+)'\\)").matcher(page);
            assertTrue(page, m.find());
            page = ask(m.group(1).split("&"));
            page = ask(link(page, "act=ufld&rId=\\d+&cId=\\d+", "по районам"));
            page = ask(link(page, "[^']*act=ogen[^']*", "остановка"));
            assertTrue(page, page.contains(">Ленинский</a>&nbsp;<div class=\"iwe-inline-form\">[остановка]")
                    && page.contains(">Фрунзенский</a>&nbsp;<div class=\"iwe-inline-form\">[остановка]")
                    && page.contains("Понятие порождено путём зависимого клонирования с помощью механизма Присваивание"));
        }
    }

    @Test
    public void emailSaverAddsAUserToTheAccessTable() throws Exception {
        // under the access table's root subgraph (a clone of the cities' root) the e-mail saver asks
        // for a user's e-mail: an unknown one is refused, a known one becomes a clone of the user's e-mail
        try (ChildJvm ui = start("Редактирование прав на города")) {
            String page = ask(link(ask(), "mode=funf&act=ufld&rId=\\d+&cId=\\d+", "►"));
            page = ask(link(page, "[^']*act=ogen[^']*", "e-mail пользователя"));
            assertTrue(page, page.contains("Введите e-mail пользователя:") && page.contains("name=\"email\""));
            List<String> form = new ArrayList<>();
            Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">")
                    .matcher(page.substring(page.indexOf("<form id=\"ConceptGenerationForm\"")));
            while (m.find()) {
                form.add(m.group(1) + "=" + m.group(2));
            }
            form.add("action=save");
            List<String> unknown = new ArrayList<>(form);
            unknown.add("email=nobody@localhost");
            page = ask(unknown.toArray(new String[0]));
            assertTrue(page, page.contains("Пользователь с указанным e-mail не найден"));
            form.add("email=ADMIN@localhost");
            page = ask(form.toArray(new String[0]));
            assertTrue(page, page.contains(">admin@localhost</a>&nbsp;<div class=\"iwe-inline-form\">[e-mail пользователя]")
                    && !page.contains("name=\"email\""));
        }
    }
}
