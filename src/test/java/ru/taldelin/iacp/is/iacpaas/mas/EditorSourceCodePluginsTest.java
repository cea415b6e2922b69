/*
 * Drives the inforesource editor in a child JVM through the source-code and executable-code
 * plug-ins of a message template. A source version is made from the generated stub, compiled with
 * a bad and a good body, saved, made current, compiled into bytecode, and compiled again after the
 * good body is stored. Before the child starts, the test fills a temporary api folder with
 * manifest-only jars and hands that folder over as -Dmas.api.url. Each request goes as user 1, and
 * each step reads the returned page for the next link or the hidden inputs of a form, so the steps
 * only work in this order.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The source code and executable code plug-ins of the editor on a message template (the test bundle of
 * EditorPluginAgentsTest): the code is compiled by javac against the jars fetched from the setting
 * mas.api.url, here a folder whose platform API jar names this build's classes.
 */
public class EditorSourceCodePluginsTest {

    /**
     * BAD assigns a string to an int on its second line, so javac reports it at
     * SourceTestMessage.java:2, the prefix that ERROR checks in the shown message.
     */
    private static final String BAD = "package ru.taldelin.iacp.is.iacpaas.mas.messages;\n"
            + "public class SourceTestMessage { int x = \"a\"; }\n";
    /**
     * GOOD extends Message through its (IInforesource, MasFacet) constructor; it compiles only if
     * the API jar's class path reaches this build's classes.
     */
    private static final String GOOD = "package ru.taldelin.iacp.is.iacpaas.mas.messages;\n"
            + "import ru.taldelin.iacp.is.iacpaas.mas.*;\n"
            + "import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;\n"
            + "public class SourceTestMessage extends Message {\n"
            + "    public SourceTestMessage(IInforesource ir, MasFacet mas) { super(ir, mas); }\n}\n";
    private static final String ERROR = "SourceTestMessage.java:2: error: incompatible types";

    private final int port;
    private final File cache;
    /**
     * The folder that -Dmas.api.url points at; it is separate from the cache and is deleted with
     * it after each test.
     */
    private final File api;

    public EditorSourceCodePluginsTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-source").toFile();
        api = Files.createTempDirectory("iacpaas-api").toFile();
    }

    @After
    public void removeFolders() throws Exception {
        FileUtils.deleteDirectory(cache);
        FileUtils.deleteDirectory(api);
    }

    /** A jar holding only a manifest, with the given class path (or none). */
    private void jar(String name, String classPath) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            m.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        // Closing the stream right after opening it leaves a jar whose only content is the
        // manifest.
        new JarOutputStream(new FileOutputStream(new File(api, name)), m).close();
    }

    private String ask(List<String> form, String... params) throws Exception {
        List<String> all = new ArrayList<>(form);
        all.addAll(Arrays.asList(params));
        return ChildJvm.request(port, ChildJvm.asUser(1, all.toArray(new String[0])));
    }

    /**
     * Takes the parameter arrays returned by find and generation directly; ask(new String[0])
     * fetches the page of the initial service.
     */
    private String ask(String[] params) throws Exception {
        return ask(Arrays.asList(params));
    }

    /**
     * The match starts at offset from, and group 1 is split on '&' into name=value parameters. A
     * page.indexOf result of -1 as from makes Matcher.find throw IndexOutOfBoundsException rather
     * than fail the assertion.
     */
    private static String[] find(String page, String regex, int from) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(page, m.find(from));
        return m.group(1).split("&");
    }

    private static String[] generation(String page, String metaConcept) {
        return find(page, "iacpaasOnClick\\(this, '([^']*act=ogen[^']*)'\\)[^>]*>" + Pattern.quote(metaConcept) + "<", 0);
    }

    @Test
    public void sourceAndExecutableCode() throws Exception {
        // The trailing "/" makes the Class-Path entry a directory URL, so the build's compiled
        // classes become visible to javac through this jar.
        jar("iacpaas-api-1.0.jar", Paths.get("target", "classes").toAbsolutePath() + "/");
        // Each of these names gets a manifest-only jar without a class path, so it adds no
        // classes.
        for (String name : new String[]{"mjson-1.4.1.jar", "poi-5.2.2.jar", "poi-ooxml-5.2.2.jar", "poi-ooxml-lite-5.2.2.jar"}) {
            jar(name, null);
        }
        try (ChildJvm ui = new ChildJvm(Arrays.asList("-Dmas.api.url=" + api.toURI()), "ru.taldelin.iacp.is.iacpaas.ui.UiStarter",
                "-d", cache.getPath(), "-u", String.valueOf(port), "-z", "src/test/resources/ru/taldelin/iacp/is/iacpaas/plugin_tests.irs",
                "--initial-service", "1 | Тестовая предметная область/Тестовая папка/Редактирование шаблона")) {
            assertTrue(ui.log(), ui.awaitListening(60));
            // a version of the source code, made from the generated stub of the template's message class
            String page = ask(generation(ask(new String[0]), "исходный код"));
            // The templated mode builds the version from the stub of the template's message class,
            // as the later check for "extends Message" shows.
            page = ask(EditorPluginAgentsTest.hiddenInputs(page, "ConceptGenerationForm"), "version_comment=первая", "createMode=templated",
                    "action=createCode", "formid=ConceptGenerationForm");
            // Unfolds "собственный код", then opens the first editing link after the file name
            // SourceTestMessage.java.
            page = ask(find(page, "iacpaasOnClick\\(this, '(act=ufld&rId=\\d+&cId=\\d+)'\\)[^>]*>собственный код<", 0));
            page = ask(find(page, "iacpaasOnClick\\(this, '(action=oed&rId=\\d+&cId=\\d+)'\\)", page.indexOf("SourceTestMessage.java")));
            assertTrue(page, page.contains("public class SourceTestMessage extends Message"));

            // the source editor: a compile error is shown; good source compiles; the bad one is then stored
            List<String> form = EditorPluginAgentsTest.hiddenInputs(page, "ConceptEditionForm");
            // checkCompile only reports; saveSrcCode stores BAD regardless of its error, which the
            // later compile step relies on.
            page = ask(form, "source_code=" + BAD, "action=checkCompile", "formid=ConceptEditionForm");
            assertTrue(page, page.contains("При компиляции возникла ошибка:") && page.contains(ERROR));
            page = ask(form, "source_code=" + GOOD, "action=checkCompile", "formid=ConceptEditionForm");
            assertTrue(page, page.contains("Компиляции выполнена успешно"));
            page = ask(form, "source_code=" + BAD, "action=saveSrcCode", "formid=ConceptEditionForm");
            assertTrue(page, page.contains("Время сохранения: "));

            // the version is made current; the executable code plug-in compiles it: the error is shown, nothing stored
            page = ask(generation(page, "текущая версия (сорт: строковое)"));
            // version=1 selects the version created above as the current one.
            page = ask(EditorPluginAgentsTest.hiddenInputs(page, "ConceptGenerationForm"), "version=1", "action=saveCurrentSrcCode", "formid=ConceptGenerationForm");
            page = ask(generation(page, "исполняемый код"));
            page = ask(EditorPluginAgentsTest.hiddenInputs(page, "ConceptGenerationForm"), "action=compile");
            assertTrue(page, page.contains("При компиляции возникла ошибка:") && page.contains(ERROR));
            // A failed compile leaves no "собственный байткод" concept in the page.
            assertFalse(page, page.contains(">собственный байткод<"));

            // good source stored: compiled, verified and its class stored as the template's own bytecode
            page = ask(find(page, "iacpaasOnClick\\(this, '(action=oed&rId=\\d+&cId=\\d+)'\\)", page.indexOf("SourceTestMessage.java")));
            // GOOD overwrites the same, now current, version, so the next compile uses it.
            page = ask(EditorPluginAgentsTest.hiddenInputs(page, "ConceptEditionForm"), "source_code=" + GOOD, "action=saveSrcCode", "formid=ConceptEditionForm");
            page = ask(generation(page, "исполняемый код"));
            page = ask(EditorPluginAgentsTest.hiddenInputs(page, "ConceptGenerationForm"), "action=compile");
            page = ask(find(page, "iacpaasOnClick\\(this, '(act=ufld&rId=\\d+&cId=\\d+)'\\)[^>]*>собственный байткод<", 0));
            assertTrue(page, page.contains(">SourceTestMessage.class<"));
        }
    }
}
