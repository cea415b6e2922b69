package ru.taldelin.iacp.is.iacpaas.mas.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The inforesource viewer and editor of the platform data, through UiStarter (on a port and a cache
 * folder of its own) with the services of editor_tests.irs: user 1 views and edits the inforesource
 * "Справочник" as the web system asks for it.
 */
public class EditorViewerTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/editor_tests.irs";
    /** The AIST tests' grammar of assignments and the inforesource of programs in it. */
    private static final String AIST_BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/aist/aist_tests.irs";
    private static final String FOLDER = "1 | Тестовая предметная область / Тестовая папка / ";
    private static final String VIEWER = "solver=Платформа IACPaaS/Редакторы и просмотрщики/Просмотрщик инфоресурсов";
    private static final String EDITOR = "solver=Платформа IACPaaS/Редакторы и просмотрщики/Редактор инфоресурсов";

    private final int port;
    private final File cache;

    public EditorViewerTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-iwe").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    private ChildJvm start() throws Exception {
        ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-d", cache.getPath(),
                "-u", String.valueOf(port), "-z", AIST_BUNDLE, BUNDLE, "--initial-service", FOLDER + "Просмотр справочника",
                "--sub-services", FOLDER + "Редактирование справочника", FOLDER + "Просмотр справочника JS", FOLDER + "Редактирование справочника JS",
                FOLDER + "Редактирование справочника Med", FOLDER + "Редактирование справочника Med (тест)", FOLDER + "Редактирование присваиваний", "--clean-services");
        boolean listening = ui.awaitListening(90);
        assertTrue(ui.log(), listening);
        return ui;
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
    }

    /** The parameters of the first link of the page whose parameters match the pattern, as name=value pairs. */
    private static String[] link(String page, String pattern) {
        Matcher m = Pattern.compile("iacpaasOnClick\\(this, '(" + pattern + ")'").matcher(page);
        assertTrue(pattern + " in " + page, m.find());
        return m.group(1).split("&");
    }

    private static String[] with(String first, String... rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    @Test
    public void viewer() throws Exception {
        try (ChildJvm ui = start()) {
            String page = ask(VIEWER);
            assertTrue(page, page.contains(">Справочник</span>") && page.contains("Владивосток") && page.contains("Хабаровск"));
            assertFalse(page.contains("600000"));
            // the viewer offers no editing
            assertFalse(page.contains("act=oed") || page.contains("act=ogen") || page.contains("act=del"));

            // unfold a city, fold it again, switch its children group
            String[] unfold = link(page, "act=ufld&rId=\\d+&cId=\\d+");
            page = ask(with(VIEWER, unfold));
            assertTrue(page, page.contains("население") && page.contains("600000") && page.contains("порт"));
            String[] fold = link(page, "act=fld&rId=\\d+&cId=\\d+");
            assertFalse(ask(with(VIEWER, fold)).contains("600000"));
            String[] group = unfold.clone();
            group[0] = "act=chg";
            assertTrue(ask(with(VIEWER, with("group=1", group))).contains("Владивосток"));

            // navigate to the city: it becomes the current concept; then back to the first state
            page = ask(with(VIEWER, link(page, "action=cur&mcId=\\d+&rId=[1-9]\\d*&cId=\\d+")));
            assertTrue(page, page.contains("title=\"selected_subgraph_root_concept\">Владивосток</span>"));
            assertFalse(page.contains("Хабаровск"));
            String[] back = link(ask(VIEWER, "act=menu", "menu=инфо"), "act=prev&stateId=\\d+");
            page = ask(with(VIEWER, back));
            assertTrue(page, page.contains("title=\"inforesource_root_concept\">Справочник</span>") && page.contains("Хабаровск"));

            // the info menu shows the quotas: the concepts' quota raised by one step
            String quota = "title=\"уменьшить квоту\"></span>%s<span";
            assertTrue(page, page.contains(String.format(quota, "100,000")));
            page = ask(with(VIEWER, link(page, "action=quot&chng=inc&quot=conc")));
            assertTrue(page, page.contains(String.format(quota, "200,000")));

            // search a value below a folded concept
            assertFalse(page.contains(">порт</span>"));
            page = ask(VIEWER, "action=srch", "srch=порт");
            assertTrue(page, page.contains(">порт</span>"));

            // info on a concept
            page = ask(with(VIEWER, link(page, "action=info&rId=[1-9]\\d*&cId=\\d+")));
            assertTrue(page, page.contains("Создание/модификация понятия:") && page.contains("Начальные понятия всех входящих в данное понятие отношений (1):"));

            // export to JSON and to text: a redirect to the download page, whose request gets the file
            String redirect = ask(VIEWER, "action=json", "json_type=universal");
            Matcher m = Pattern.compile("REDIRECTIwvDownload\\?(.*)").matcher(redirect);
            assertTrue(redirect, m.matches());
            String json = ask(with(VIEWER, with("act=down", m.group(1).split("&"))));
            assertTrue(json, json.startsWith("ATTACH\u0023Справочник.universal.json{") && json.contains("\"title\" : \"Справочник\""));
            m = Pattern.compile("REDIRECTIwvDownload\\?(.*)").matcher(ask(VIEWER, "action=tpir"));
            assertTrue(m.matches());
            String tpir = ask(with(VIEWER, with("act=down", m.group(1).split("&"))));
            assertTrue(tpir, tpir.startsWith("ATTACH\u0017Справочник.ir") && tpir.contains("население [600000]"));
            // the operations' code as a zip
            m = Pattern.compile("REDIRECTIwvDownload\\?(.*)").matcher(ask(VIEWER, "act=dopc"));
            assertTrue(m.matches());
            String zip = ask(with(VIEWER, with("act=down", m.group(1).split("&"))));
            assertTrue(zip, zip.startsWith("ATTACH\u0018Справочник.zipPK") && zip.contains("Operations.java"));
            assertFalse(ui.log(), ui.log().contains("Exception"));
        }
    }

    /** The hidden fields of the page's form with the given id, as name=value pairs, then the given ones. */
    private static String[] form(String page, String id, String... fields) {
        Matcher f = Pattern.compile("<form id=\"" + id + "\".*?</form>", Pattern.DOTALL).matcher(page);
        assertTrue(id + " in " + page, f.find());
        java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(fields));
        Matcher h = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(f.group());
        while (h.find()) {
            all.add(h.group(1) + "=" + h.group(2));
        }
        return all.toArray(new String[0]);
    }

    @Test
    public void editor() throws Exception {
        try (ChildJvm ui = start()) {
            String page = ask(EDITOR);
            assertTrue(page, page.contains("Владивосток") && page.contains("act=ogen"));

            // generate a city by the root's meta relation
            page = ask(with(EDITOR, link(page, "mcId=\\d+&act=ogen&mrId=\\d+&rId=0&cId=\\d+")));
            page = ask(with(EDITOR, form(page, "ConceptGenerationForm", "action=sgen", "concept_name=Находка", "concept_comment=")));
            assertTrue(page, page.contains(">Находка<"));

            // its population: a value of the wrong type is refused with the editor's message, then a number is taken
            String[] generatePopulation = link(page, "mcId=\\d+&act=ogen&mrId=\\d+&rId=[1-9]\\d*&cId=\\d+");
            page = ask(with(EDITOR, generatePopulation));
            String[] populationForm = form(page, "ConceptGenerationForm", "action=sgen", "concept_comment=");
            page = ask(with(EDITOR, with("concept_value=много", populationForm)));
            assertTrue(page, page.contains("Задано недопустимое значение 'много' типа 'целое'"));
            page = ask(with(EDITOR, with("concept_value=150000", populationForm)));
            assertTrue(page, page.contains(">150000&nbsp;<") && !page.contains("Задано недопустимое значение"));

            // edit the new city's name and save; edit it again and cancel
            String[] editCity = link(page, "action=oed&rId=[1-9]\\d*&cId=" + generatePopulation[generatePopulation.length - 1].substring(4));
            page = ask(with(EDITOR, editCity));
            page = ask(with(EDITOR, form(page, "ConceptEditionForm", "action=sed", "concept_name=Находка-2", "concept_comment=")));
            assertTrue(page, page.contains(">Находка-2<") && !page.contains(">Находка<"));
            page = ask(with(EDITOR, editCity));
            page = ask(with(EDITOR, form(page, "ConceptEditionForm", "action=ced", "concept_name=Другое", "concept_comment=")));
            assertTrue(page, !page.contains("ConceptEditionForm") && page.contains(">Находка-2<") && !page.contains("Другое"));

            // move the second city's relation up: Хабаровск comes before Владивосток
            assertTrue(page.indexOf(">Владивосток<") < page.indexOf(">Хабаровск<"));
            page = ask(with(EDITOR, link(page, "action=num&rRel=true&rId=\\d+&cId=\\d+")));
            assertTrue(page, page.indexOf(">Хабаровск<") < page.indexOf(">Владивосток<"));

            // delete the new city
            String[] delete = link(page, "action=del&rDel=" + editCity[1].substring(4) + "&cId=\\d+");
            page = ask(with(EDITOR, delete));
            assertTrue(page, !page.contains(">Находка-2<") && page.contains(">Хабаровск<"));

            // privacy, lock, auto-generation
            page = ask(EDITOR, "act=menu", "menu=доступ");
            page = ask(EDITOR, "action=priv");
            assertTrue(page, page.contains("- приватный - открыт"));
            page = ask(EDITOR, "action=lock");
            assertTrue(page, page.contains("- приватный - заблокирован"));
            assertTrue(ask(EDITOR, "action=swag", "mode=true").contains("action=swag&mode=false"));

            // a blob value: the file uploaded into the generation form of a city's coat of arms, saved, downloaded
            page = ask(with(EDITOR, link(ask(EDITOR), "act=ufld&rId=\\d+&cId=\\d+")));
            Matcher generators = Pattern.compile("iacpaasOnClick\\(this, '(mcId=\\d+&act=ogen&mrId=\\d+&rId=[1-9]\\d*&cId=\\d+)'").matcher(page);
            Matcher up = null;
            while (generators.find() && (up == null || !up.find(0))) {
                page = ask(with(EDITOR, generators.group(1).split("&")));
                up = Pattern.compile("name=\"file\" type=\"file\" masargs=\"([^\"]*)\"").matcher(page);
            }
            assertTrue(page, up.find(0));
            byte[] arms = "PNG-arms".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            upload("file", "герб.png", arms, with(EDITOR, up.group(1).split("&amp;")));
            page = ask(with(EDITOR, form(page, "ConceptGenerationForm", "action=sgen", "concept_comment=")));
            Matcher redirect = Pattern.compile("REDIRECTIweDownload\\?(.*)").matcher(ask(with(EDITOR, link(page, "action=blob&cId=\\d+"))));
            assertTrue(redirect.matches());
            assertEquals("ATTACH\u000cгерб.pngPNG-arms", ask(with(EDITOR, with("act=down", redirect.group(1).split("&")))));

            // import from a file: a city described in the inforesource's JSON joins it
            redirect = Pattern.compile("REDIRECTIweDownload\\?(.*)").matcher(ask(EDITOR, "action=json", "json_type=universal"));
            assertTrue(redirect.matches());
            String json = ask(with(EDITOR, with("act=down", redirect.group(1).split("&"))));
            json = json.substring(json.indexOf('{'), json.indexOf("\"successors\""))
                    .replaceFirst("\"path\" : \"[^\"]*\"", "\"path\" : \"Тестовая предметная область/Тестовая папка/Справочник\\$;\"")
                    + "\"successors\" : [ { \"name\" : \"Уссурийск\", \"type\" : \"НЕТЕРМИНАЛ\", \"meta\" : \"город\" } ]\n}";
            page = upload("import_json", "справочник.json", json.getBytes(java.nio.charset.StandardCharsets.UTF_8), EDITOR, "action=imp");
            assertTrue(page, page.contains(">Уссурийск<"));
            assertTrue(ask(EDITOR, "act=menu", "menu=файлы").contains("Импорт выполнен успешно"));

            // exclude from the fund: the inforesource goes to its owner's personal fund
            assertTrue(ask(EDITOR, "act=menu", "menu=доступ").contains("- в общем Фонде -"));
            assertTrue(ask(EDITOR, "action=excf").contains("- в личном Фонде -"));
            assertFalse(ui.log(), ui.log().contains("Exception") && !ui.log().contains("IllegalArgumentException: Задано недопустимое значение 'много'"));
        }
    }

    @Test
    public void editorTranslatesAndInvertsSetType() throws Exception {
        // the translation service's stand-in on the address Translator is set to by default (this machine)
        com.sun.net.httpserver.HttpServer translation = translator.TranslatorServer.start(8931);
        try (ChildJvm ui = start()) {
            assertTrue(ask(EDITOR).contains(">Владивосток<"));
            // the session language (eng) differs from the inforesource's (ru): names shown through the translator
            String page = ask(EDITOR, "act=swmd", "tsm=translate");
            assertTrue(page, page.contains(">Vladivostok<") && page.contains(">Khabarovsk<"));
            assertTrue(ask(EDITOR, "act=swmd", "tsm=translate").contains(">Владивосток<"));

            // the structure opened by its path: the city's outgoing relations, a list, become alternatives
            page = ask(EDITOR, "ir=Тестовая предметная область/Тестовая папка/Структура справочника");
            page = ask(with(EDITOR, link(page, "act=ufld&rId=\\d+&cId=\\d+")));
            String[] invert = link(page, "action=inv&rId=[1-9]\\d*&cId=\\d+");
            page = ask(with(EDITOR, invert));
            assertTrue(page, page.contains("formInvertSetRelType"));
            assertFalse(ask(with(EDITOR, form(page, "formInvertSetRelType", "action=cinv"))).contains("formInvertSetRelType"));
            page = ask(with(EDITOR, invert));
            Matcher keep = Pattern.compile("<option value=\"([1-9]\\d*)\" class=\"iwe-option\" title=\"\">население").matcher(page);
            assertTrue(page, keep.find());
            page = ask(with(EDITOR, form(page, "formInvertSetRelType", "action=inv", "invert_set_rel_type=" + keep.group(1))));
            assertTrue(page, !page.contains("formInvertSetRelType") && page.contains("отношений на СПИСОК"));
            assertFalse(ui.log(), ui.log().contains("Exception"));
        } finally {
            translation.stop(0);
        }
    }

    @Test
    public void editorText() throws Exception {
        String programs = "solver=Тестовая предметная область/Тестовая папка/Редактор присваиваний";
        try (ChildJvm ui = start()) {
            // a program, whose meta has a grammar in the solver's lookup table, is shown as text (Synthesizer)
            String page = ask(programs);
            String[] unfold = link(page, "act=ufld&rId=\\d+&cId=\\d+");
            page = ask(with(programs, unfold));
            assertTrue(page, page.contains(">x = 5 \n<"));
            // as structure and back to text
            page = ask(with(programs, link(page, "action=stct&rId=\\d+&cId=\\d+")));
            assertTrue(page, !page.contains("x = 5") && page.contains(">присваивание<"));
            page = ask(with(programs, link(page, "action=stxt&rId=\\d+&cId=\\d+")));
            assertTrue(page, page.contains(">x = 5 \n<"));

            // edited as text and parsed back into concepts (Parser), shown again through the synthesizer
            String[] edit = link(page, "action=oed&rId=[1-9]\\d*&cId=" + unfold[2].substring(4));
            page = ask(with(programs, edit));
            page = ask(with(programs, form(page, "ConceptEditionForm", "action=sed", "concept_name=первая", "concept_comment=", "text_input=x = 7; y = 8")));
            assertTrue(page, page.contains(">x = 7 ; y = 8 \n<") && !page.contains("ConceptEditionForm"));

            // text the grammar refuses: the parser's error in the form, the inforesource as it was
            page = ask(with(programs, edit));
            page = ask(with(programs, form(page, "ConceptEditionForm", "action=sed", "concept_name=первая", "concept_comment=", "text_input=x = ;")));
            assertTrue(page, page.contains("ConceptEditionForm") && page.contains("Неожиданный символ обнаружен в строке 1 в позиции 5"));
            page = ask(with(programs, form(page, "ConceptEditionForm", "action=ced", "concept_name=первая", "concept_comment=")));
            assertTrue(page, page.contains(">x = 7 ; y = 8 \n<") && !page.contains("ConceptEditionForm"));
        }
    }

    /** The JSON of a JavaScript controller's answer: STRING, then the gzipped JSON in base64. */
    private static mjson.Json unpack(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("STRINGH4sI"));
        byte[] zipped = java.util.Base64.getDecoder().decode(reply.substring(6));
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped))) {
            return mjson.Json.read(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void javaScriptControllers() throws Exception {
        String viewer = "solver=Платформа IACPaaS/Редакторы и просмотрщики/Расширяемый просмотрщик инфоресурсов JavaScript";
        String editor = "solver=Платформа IACPaaS/Редакторы и просмотрщики/Расширяемый редактор инфоресурсов JavaScript";
        try (ChildJvm ui = start()) {
            // the start page loads the JavaScript editor, view-only for the viewer
            assertTrue(ask(viewer).contains("InfoeditorInit.js") && ask(viewer).contains("isViewOnlyMode=true"));
            assertTrue(ask(editor).contains("isViewOnlyMode=false"));

            // the inforesource as JSON, its cities as children, and the meta relation to generate more
            mjson.Json ir = unpack(ask(viewer, "action=load"));
            assertEquals("Тестовая предметная область/Тестовая папка/Справочник", ir.at("pathToIr").asString());
            assertEquals("Владивосток", ir.at("childs").at(0).at("name").asString());
            ir = unpack(ask(editor, "action=load"));
            mjson.Json city = null;
            for (mjson.Json c : ir.at("childs").asJsonList()) {
                if (c.has("mrId")) {
                    city = c;
                }
            }
            assertEquals("город", city.at("name").asString());

            // the viewer refuses to create; the editor creates a city the next load shows
            String refused = ask(viewer, "action=createNode", "cId=" + ir.at("cId").asString());
            assertTrue(refused, refused.startsWith("STRING{\"success\":\"false\""));
            unpack(ask(editor, "action=createNode", "cId=" + ir.at("cId").asString(), "mrId=" + city.at("mrId").asString(),
                    "required_field=name", "concept_name=Находка", "concept_comment="));
            assertTrue(unpack(ask(viewer, "action=load")).toString().contains("\"name\":\"Находка\""));

            // the two Med* controllers answer the editor's requests for the same inforesource, and their own direct call
            for (String med : new String[]{"Med-редактор", "Med-редактор (тест)"}) {
                String solver = "solver=Тестовая предметная область/Тестовая папка/" + med;
                assertTrue(ask(solver).contains("isViewOnlyMode=false"));
                assertTrue(unpack(ask(solver, "action=load")).toString().contains("\"name\":\"Находка\""));
                assertEquals("STRING{\"success\":\"false\",\"message\":\"Ошибка при получении значения параметра agentId для action=callAgentDirect: For input string: \\\"x\\\"\"}",
                        ask(solver, "action=callAgentDirect", "cId=" + ir.at("cId").asString(), "agentId=x"));
                assertEquals("STRING{\"success\":\"false\",\"message\":\"Ошибка при получении значения параметра mrId для action=callAgentDirect: For input string: \\\"x\\\"\"}",
                        ask(solver, "action=callAgentDirect", "cId=" + ir.at("cId").asString(), "mrId=x"));
            }
        }
    }

    private String upload(String param, String name, byte[] data, String... params) throws Exception {
        return ChildJvm.upload(port, param, name, "application/octet-stream", data, ChildJvm.asUser(1, params));
    }
}
