package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The editor's plug-in agents, reached from the inforesource editor (UiStarter on a port and a
 * cache folder of its own) as the platform's lookup table registers them, asked as user 1 over the
 * wire; the editor's page is read for the links and forms a browser would use.
 */
public class EditorPluginAgentsTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/plugin_tests.irs";
    private static final String FOLDER = "Тестовая предметная область/Тестовая папка/";

    private final int port;
    private final File cache;

    public EditorPluginAgentsTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-plugins").toFile();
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

    private String ask(List<String> form, String... params) throws Exception {
        List<String> all = new ArrayList<>(form);
        all.addAll(Arrays.asList(params));
        return ask(all.toArray(new String[0]));
    }

    /** A request in the web system's wire format with one uploaded file (or none); the reply's bytes. */
    private byte[] send(String fileParam, byte[] file, List<String> params) throws Exception {
        return ChildJvm.send(port, file == null ? new byte[0] : ChildJvm.uploadHeader(fileParam, fileParam + ".jar", "application/java-archive", file),
                ChildJvm.asUser(1, params.toArray(new String[0])));
    }

    /** A jar of the given entries (name, contents). */
    private static byte[] jar(List<Object[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (Object[] e : entries) {
                jar.putNextEntry(new ZipEntry((String) e[0]));
                jar.write((byte[]) e[1]);
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The Java sources of a zip attachment compiled against the test's class path, as a jar of the classes. */
    private static byte[] compiled(byte[] attachment) throws Exception {
        Path dir = Files.createTempDirectory("iacpaas-stubs");
        try {
            List<String> args = new ArrayList<>(Arrays.asList("-d", dir.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
            int zipStart = new String(attachment, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(attachment, zipStart, attachment.length - zipStart))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    Path f = dir.resolve("src").resolve(e.getName());
                    Files.createDirectories(f.getParent());
                    Files.write(f, zip.readAllBytes());
                    args.add(f.toString());
                }
            }
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
            Path classes = dir.resolve("classes");
            List<Object[]> entries = new ArrayList<>();
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    entries.add(new Object[]{classes.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f)});
                }
            }
            return jar(entries);
        } finally {
            FileUtils.deleteDirectory(dir.toFile());
        }
    }

    /** The name=value pairs of the hidden inputs of a form of the page. */
    static List<String> hiddenInputs(String page, String formId) {
        int from = page.indexOf("<form id=\"" + formId + "\"");
        assertTrue(page, from >= 0);
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page.substring(from));
        while (m.find()) {
            l.add(m.group(1) + "=" + m.group(2));
        }
        return l;
    }

    /** The parameters of the n-th (from 0) link of the page whose parameters match the pattern. */
    private static String[] link(String page, String pattern, int n) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '(" + pattern + ")'\\)").matcher(page);
        for (int i = 0; i <= n; i++) {
            assertTrue(page, m.find());
        }
        return m.group(1).split("&");
    }

    /** The parameters of the page's link that unfolds the named concept. */
    private static String[] unfolding(String page, String concept) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '(act=ufld&rId=\\d+&cId=\\d+)'\\)[^>]*>" + Pattern.quote(concept) + "<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).split("&");
    }

    /** The parameters of the first editing link of the page after the given text. */
    private static String[] editingAfter(String page, String text) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '(action=oed&rId=\\d+&cId=\\d+)'\\)").matcher(page);
        assertTrue(page, m.find(page.indexOf(text)));
        return m.group(1).split("&");
    }

    /** The parameters of the page's link that opens the generation of the named meta-concept. */
    private static String[] generation(String page, String metaConcept) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '([^']*act=ogen[^']*)'\\)[^>]*>" + Pattern.quote(metaConcept) + "<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).split("&");
    }

    @Test
    public void agentEditorPlugins() throws Exception {
        try (ChildJvm ui = start("Редактирование агента")) {
            // generate: the agent's mandatory internal name is handed to the namer, whose form lands in the window
            String page = ask();
            assertTrue(page, page.contains("&bull; имя класса агента") && page.contains("name=\"intName\" value=\"\""));
            List<String> form = hiddenInputs(page, "ConceptGenerationForm");
            assertTrue(form.toString(), form.contains("actionForExternalAgent=generate"));
            page = ask(form, "intName=Bad1", "action=saveInternalName", "formid=ConceptGenerationForm");
            assertTrue(page, page.contains("ошибка: Для агентов используйте префикс или суффикс Agent"));
            page = ask(form, "intName=TestAgent", "action=saveInternalName", "formid=ConceptGenerationForm");
            assertTrue(page, page.contains("TestAgent") && !page.contains("name=\"intName\""));

            // process: the editor of the name is the namer's form; the new name is stored
            page = ask(link(page, "action=oed&rId=[1-9]\\d*&cId=\\d+", 0));
            assertTrue(page, page.contains("name=\"intName\" value=\"TestAgent\"") && page.contains("примечание: при изменении"));
            form = hiddenInputs(page, "ConceptEditionForm");
            page = ask(form, "intName=RenamedAgent", "action=saveInternalName", "formid=ConceptEditionForm");
            assertTrue(page, page.contains("RenamedAgent") && !page.contains("TestAgent") && !page.contains("name=\"intName\""));

            // delete: the namer deletes the name, and the editor shows the agent without it
            page = ask(link(page, "action=del&rDel=[1-9]\\d*&cId=\\d+", 0));
            assertFalse(page, page.contains("RenamedAgent"));

            // a read-only parameter: the parameter setter's form; an unknown ontology is refused
            page = ask(generation(page, "описание параметров для обрабатываемых инфоресурсов"));
            page = ask(generation(page, "только чтение"));
            assertTrue(page, page.contains("&bull; метаинформация") && page.contains("name=\"paramName\""));
            page = ask(hiddenInputs(page, "ConceptGenerationForm"), "paramName=p1", "ontology=999",
                    "action=setParamAndOntology", "formid=ConceptGenerationForm");
            assertTrue(page, page.contains("Ошибка: указанный инфоресурс не найден") && page.contains("name=\"paramName\" value=\"p1\""));

            // own bytecode: made by hand it is refused by the block bytecode agent
            page = ask(generation(page, "исполняемый код"));
            page = ask(generation(page, "собственный байткод"));
            assertTrue(page, page.contains("Создание байткода вручную не допускается"));
        }
    }

    @Test
    public void serviceEditorPlugin() throws Exception {
        try (ChildJvm ui = start("Редактирование сервиса")) {
            // generate: the default folder is asked by the service editor's form and stored
            String page = ask();
            assertTrue(page, page.contains("name=\"def_folder\" value=\"Платформа IACPaaS/Редакторы и просмотрщики\""));
            page = ask(hiddenInputs(page, "ConceptGenerationForm"), "def_folder=" + FOLDER + "Папка", "action=saveDefFolder");
            assertTrue(page, page.contains(">" + FOLDER + "Папка<") && !page.contains("name=\"def_folder\""));

            // process: edited through the same form
            page = ask(link(page, "action=oed&rId=[1-9]\\d*&cId=\\d+", 3));
            assertTrue(page, page.contains("name=\"def_folder\" value=\"" + FOLDER + "Папка\""));
            page = ask(hiddenInputs(page, "ConceptEditionForm"), "def_folder=" + FOLDER + "Другая", "action=saveDefFolder");
            assertTrue(page, page.contains(">" + FOLDER + "Другая<") && !page.contains(FOLDER + "Папка"));

            // show: unfolding an input parameter (in Russian), the service editor's text lands in the window
            page = ask(link(page, "act=ufld&rId=\\d+&cId=\\d+", 1));
            page = ask(Arrays.asList(link(page, "act=ufld&rId=\\d+&cId=\\d+", 1)), "$lang=rus");
            assertTrue(page, page.contains("Инфоресурс параметра можно выбрать"));

            // delete: the editor deletes the parameter alone (making it again by hand the service editor refuses), then the default folder alone
            page = ask(link(page, "action=del&rDel=[1-9]\\d*&cId=\\d+", 2));
            assertTrue(page, page.contains("Ручное создание параметров в сервисе не допускается") && page.contains(">" + FOLDER + "Другая<"));
            page = ask(link(page, "action=del&rDel=[1-9]\\d*&cId=\\d+", 3));
            assertTrue(page, !page.contains(FOLDER + "Другая") && page.contains("title=\"show_successors\">решатель<"));
        }
    }

    @Test
    public void solverEditorPlugin() throws Exception {
        try (ChildJvm ui = start("Редактирование решателя")) {
            // generate: the start page is chosen among the solver's web pages; an unknown one is refused
            String page = ask();
            assertTrue(page, page.contains("<select   name=\"pageTitle\" >") && page.contains("<option value=\"main\">"));
            List<String> form = hiddenInputs(page, "ConceptGenerationForm");
            page = ask(form, "pageTitle=nope", "action=saveStartPage");
            assertTrue(page, page.contains("web_page_not_found"));
            page = ask(form, "pageTitle=main", "action=saveStartPage");
            assertTrue(page, page.contains(">main</span>&nbsp;<div class=\"iwe-inline-form\">[стартовая страница"));

            // a web page's contents: written in the solver editor's text area, stored as the page's blob, edited
            page = ask(unfolding(page, "web-страницы"));
            page = ask(unfolding(page, "main"));
            assertTrue(page, page.contains("<textarea  required  name=\"page\""));
            page = ask(hiddenInputs(page, "ConceptGenerationForm"), "page=<p>Привет</p>", "action=savePage");
            assertTrue(page, page.contains("[содержимое (сорт: бинарные данные)]") && !page.contains("<textarea"));
            page = ask(editingAfter(page, "page.htm"));
            assertTrue(page, page.contains("name=\"page\" class=\"iwe-multiline-input\">&lt;p&gt;Привет&lt;/p&gt;<"));
            page = ask(hiddenInputs(page, "ConceptEditionForm"), "page=<p>Пока</p>", "action=savePage");
            page = ask(editingAfter(page, "page.htm"));
            assertTrue(page, page.contains("&lt;p&gt;Пока&lt;/p&gt;<"));
        }
    }

    @Test
    public void agentCodePlugins() throws Exception {
        try (ChildJvm ui = start("Редактирование агента с продукциями")) {
            // show and process of the production set: the generator's text, then its download form
            String page = ask(unfolding(ask(), "множество продукций"));
            assertTrue(page, page.contains("доступны генерация и скачивание шаблонов исходного"));
            page = ask(editingAfter(page, "множество продукций"));
            assertTrue(page, page.contains("Внутреннее имя агента: TestStubsAgent") && page.contains("action=goToDownloadJavaCodeJar"));

            // the button leads to the download page, whose request brings the stubs as an attachment
            List<String> form = hiddenInputs(page, "ConceptEditionForm");
            String redirect = ask(form, "action=goToDownloadJavaCodeJar");
            assertTrue(redirect, redirect.startsWith("REDIRECTРасширенный редактор агентов JarDownload?file=javaCodeJar&"));
            List<String> down = new ArrayList<>(form);
            down.addAll(Arrays.asList("action=down", "file=javaCodeJar"));
            byte[] attachment = send(null, null, down);
            String zip = new String(attachment, StandardCharsets.ISO_8859_1);
            assertTrue(zip, zip.startsWith("ATTACH") && zip.contains("TestStubsAgent.zip")
                    && zip.contains("ru/taldelin/iacp/is/iacpaas/mas/agents/TestStubsAgent.java")
                    && zip.contains("ru/taldelin/iacp/is/iacpaas/mas/agents/TestStubsAgentImpl.java"));

            // the byte code loader ('загрузить' under the executable code) takes a jar once the agent is in the
            // user's own fund: a jar without the agent's classes is refused, the compiled stubs are stored
            page = ask(generation(ask("action=excf"), "исполняемый код"));
            Matcher m = Pattern.compile("name=\"jar\" type=\"file\" masargs=\"([^\"]*)\"").matcher(page);
            assertTrue(page, m.find());
            List<String> upload = Arrays.asList(m.group(1).split("&amp;"));
            page = new String(send("jar", jar(Arrays.<Object[]>asList(new Object[]{"readme.txt", new byte[]{65}})), upload), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Результат загрузки кода агента: При проверке кода агента обнаружена ошибка: "
                    + "отсутсвуют соответствующие внутреннему имени агента скомпилированные классы"));
            page = new String(send("jar", compiled(attachment), upload), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Результат загрузки кода агента: Агент 'Агент с продукциями' успешно проверен")
                    && page.contains(">собственный байткод<") && page.contains(">системный байткод<"));
        }
    }

    @Test
    public void libraryOperationEditorPlugin() throws Exception {
        // the library structure is imported after the platform's lookup table: the test bundle's solver has its own
        try (ChildJvm ui = start("Редактирование библиотеки")) {
            String page = ask(unfolding(ask(), "op1"));
            assertTrue(page, page.contains("<textarea  required  autofocus name=\"code\">"));
            List<String> form = hiddenInputs(page, "ConceptGenerationForm");
            page = ask(form, "code=package ru.taldelin.iacp.is.iacpaas.utils; public class LibOperation; {}", "action=create");
            assertTrue(page, page.contains("При компиляции возникла ошибка: строка 1: '{' expected") && !page.contains("Operations.java"));
            page = ask(form, "code=package ru.taldelin.iacp.is.iacpaas.utils; public class LibOperation {"
                    + " public Object operation(Object... params) { return params.length; } }", "action=create");
            assertTrue(page, page.contains("Operations.java") && page.contains("Operations.class") && !page.contains("name=\"code\""));
        }
    }

    @Test
    public void selectionAgentPlugin() throws Exception {
        // a domain's own lookup table: the district chosen for a city's centre becomes a dependent clone of it
        try (ChildJvm ui = start("Редактирование городов")) {
            String page = ask(unfolding(ask(), "Владивосток"));
            page = ask(unfolding(page, "выбор"));
            assertTrue(page, page.contains("Выберите понятие для создания зависимого клона")
                    && page.contains("<option value=\"Ленинский\">") && page.contains("<option value=\"Фрунзенский\">"));
            page = ask(hiddenInputs(page, "ConceptGenerationForm"), "choices=Фрунзенский", "action=Сохранить выбор");
            assertTrue(page, page.contains("<span title=\"dep_clone_of_concept_0\">↕</span>")
                    && page.contains(">Фрунзенский</a>&nbsp;<div class=\"iwe-inline-form\">[центр]"));
        }
    }
}
