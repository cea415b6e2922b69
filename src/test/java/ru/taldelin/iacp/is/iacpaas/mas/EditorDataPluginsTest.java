package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
        ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-d", cache.getPath(),
                "-u", String.valueOf(port), "-z", BUNDLE, "--initial-service", "1 | " + FOLDER + service);
        assertTrue(ui.log(), ui.awaitListening(60));
        return ui;
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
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
}
