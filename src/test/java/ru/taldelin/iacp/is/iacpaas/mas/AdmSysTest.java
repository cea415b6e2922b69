package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mjson.Json;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The administrative system (the initial service of UiStarter) over the wire, one start for all
 * tests: the fund, My Fund with its requests, services, messages, shares and user info, the
 * controller's error text. The UI test bundle brings the calculator service "000", the admin test
 * bundle a user 3 with no inforesources allowed; the other users are made by the first request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdmSysTest {

    /**
     * The second bundle passed with -z, after ChildJvm.UI_BUNDLE.
     */
    private static final String ADMSYS_BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/admsys_tests.irs";
    private static final String TEST_SECTION = "Тестовая предметная область";

    /**
     * Set once in start and read by every request helper.
     */
    private static int port;
    private static File cache;
    private static ChildJvm ui;

    /**
     * Runs once before all tests, so every test talks to the same running system.
     */
    @BeforeClass
    public static void start() throws Exception {
        // A free port per run, so parallel or leftover servers do not collide.
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-admsys").toFile();
        ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-d", cache.getPath(), "-u", String.valueOf(port),
                "-z", ChildJvm.UI_BUNDLE, "-z", ADMSYS_BUNDLE);
        // The assertion message is the child's log, so a failed startup shows the server's own
        // output.
        assertTrue(ui.log(), ui.awaitListening(90));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The child is closed before its cache folder is deleted, so the folder is no longer in
        // use when it is removed.
        ui.close();
        FileUtils.deleteDirectory(cache);
    }

    /** The reply of the admin system to user (0: a guest). */
    private static String ask(int user, String... params) throws Exception {
        // Delegates the wire exchange to ChildJvm.request; the session parameters come before the
        // request's own.
        return ChildJvm.request(port, session(user, params));
    }

    private static String[] session(int user, String... params) {
        // A real user id is turned into session parameters by ChildJvm.asUser.
        if (user != 0) {
            return ChildJvm.asUser(user, params);
        }
        // A guest is user id 0 with empty wiki name, real name and e-mail, followed by the
        // caller's parameters in their given order.
        List<String> l = new ArrayList<>(Arrays.asList("$user_id=0", "$user_wiki_name=", "$user_real_name=", "$user_email="));
        l.addAll(Arrays.asList(params));
        return l.toArray(new String[0]);
    }

    private static Json json(int user, String... params) throws Exception {
        String reply = ask(user, params);
        // JSON replies carry a "JSON" prefix; the assertion also prints the child's log when the
        // prefix is missing.
        assertTrue(reply + "\n" + ui.log(), reply.startsWith("JSON{"));
        // Dropping the first four characters leaves the object text, e.g. JSON{"success":"true"}
        // becomes {"success":"true"}.
        return Json.read(reply.substring(4));
    }

    private static Json ok(int user, String... params) throws Exception {
        Json j = json(user, params);
        // success is compared as the string "true", so the reply must send it as text.
        assertEquals(j.toString(), "true", j.at("success").asString());
        return j;
    }

    /** The explanation of a refused action. */
    private static String refused(int user, String... params) throws Exception {
        Json j = json(user, params);
        // A refusal must still be a JSON reply with success "false"; its explanation text is
        // returned for exact comparison.
        assertEquals(j.toString(), "false", j.at("success").asString());
        return j.at("explanation").asString();
    }

    private static Json find(Json list, String key, String value) {
        for (Json e : list.asJsonList()) {
            // The has check skips elements without the key, so a missing field never reaches
            // asString.
            if (e.has(key) && value.equals(e.at(key).asString())) {
                return e;
            }
        }
        // No match fails the test and prints the whole list.
        throw new AssertionError(value + " not in " + list);
    }

    private static String fundId(String name) throws Exception {
        // The guest's search may return several hits, so the exact title is picked; the id is
        // passed on as its JSON text.
        return find(ok(0, "action=searchFund", "name=" + name).at("search_results"), "title", name).at("id").toString();
    }

    @Test
    public void test1Fund() throws Exception {
        // a guest sees the sections with their administrator, the services, and finds units
        Json section = find(ok(0, "action=getFundFolderContents").at("list"), "title", "Платформа IACPaaS");
        // The platform section is listed as a section node whose administrator is user 1.
        assertEquals("section", section.at("nodeType").asString());
        assertEquals("1", section.at("administratorId").asString());
        Json info = ok(0, "action=getFundItemInfo", "path=" + TEST_SECTION).at("info");
        assertEquals("Администратор", info.at("administratorName").asString());
        // The test section holds exactly one folder as loaded from the bundle.
        assertEquals(1, info.at("size_folders").asInteger());
        Json services = ok(0, "action=getFundServices").at("fund_sections_with_services");
        // Services are grouped under the title of their section.
        find(services.at("Платформа IACPaaS"), "name", "Запуск Административной Системы");
        find(services.at(TEST_SECTION), "name", "000");
        // A search with no name parameter is refused.
        assertEquals("Не заданы данные для поиска", refused(0, "action=searchFund"));

        // a user takes a unit of the fund into My Fund, as a link and as a copy
        String solver = fundId("Решатель 000");
        // User 4 links the solver into My Fund; a second link is refused because access already
        // exists.
        ok(4, "action=linkStorageUnitFromFundToMyFund", "id=" + solver);
        assertTrue(refused(4, "action=linkStorageUnitFromFundToMyFund", "id=" + solver).startsWith("Вы уже имеете доступ"));
        // The copy lands in the Загрузки folder next to the link, with "(Копия)" appended and user
        // 4 as owner.
        ok(4, "action=copyStorageUnitFromFundToMyFund", "id=" + solver);
        Json downloads = ok(4, "action=getUserFolderContents", "path=Загрузки").at("list");
        find(downloads, "title", "Решатель 000");
        assertEquals("u4", find(downloads, "title", "Решатель 000 (Копия)").at("ownerName").asString());
        // Viewing a fund unit redirects to the viewer with a new running service id.
        assertTrue(ask(4, "action=viewFundStorageUnit", "id=" + solver).startsWith("REDIRECTIwv?$running-service-id="));

        // folders of a section are made by its administrator only
        ok(1, "action=createFundFolder", "path=Платформа IACPaaS", "folderName=Новая папка", "description=Тест");
        // A guest can read the new folder's description.
        assertEquals("Тест", ok(0, "action=getFundItemInfo", "path=Платформа IACPaaS/Новая папка").at("info").at("description").asString());
        // a folder is not moved into its own subfolder, and stays reachable
        ok(1, "action=createFundFolder", "path=Платформа IACPaaS/Новая папка", "folderName=Вложенная");
        // Moving a folder into its own subfolder is refused.
        assertEquals("Нельзя переместить объект в самого себя или во вложенную в него папку", refused(1, "action=moveFundItem",
                "path=Платформа IACPaaS/Новая папка", "destFolder=Платформа IACPaaS/Новая папка/Вложенная"));
        // The refused move left the folder where it was.
        assertEquals("Тест", ok(0, "action=getFundItemInfo", "path=Платформа IACPaaS/Новая папка").at("info").at("description").asString());
        // Only the section's administrator may create folders there or edit its units.
        assertEquals("Вы не являетесь администратором раздела",
                refused(4, "action=createFundFolder", "path=Платформа IACPaaS", "folderName=Другая"));
        assertEquals("Вы не являетесь администратором раздела, в котором лежит ЕХ",
                refused(4, "action=editFundStorageUnitAdmin", "id=" + solver));
        String editor = ask(1, "action=editFundStorageUnitAdmin", "id=" + solver);
        assertTrue(editor, editor.startsWith("REDIRECTIwe?$running-service-id="));
        // A second edit request returns the same redirect, so the running editor is reused rather
        // than started again.
        assertEquals(editor, ask(1, "action=editFundStorageUnitAdmin", "id=" + solver));
        // Cutting off "REDIRECTIwe?" leaves the running service parameter, e.g.
        // "REDIRECTIwe?$running-service-id=7" gives "$running-service-id=7", sent with the
        // editor's solver path to list its tabs.
        assertTrue(ask(1, editor.substring("REDIRECTIwe?".length()), "solver=Платформа IACPaaS/Редакторы и просмотрщики/Редактор инфоресурсов",
                "action=getSolverRSTabs").contains("Решатель 000 (редактирование)"));
    }

    @Test
    public void test2MyFund() throws Exception {
        // Items are created at the root of My Fund when no path is given.
        ok(5, "action=createUserItem", "itemName=Папка", "type=folder", "description=моя папка");
        String id = ok(5, "action=createUserItem", "path=Папка", "itemName=Онтология", "type=metainformation",
                "description=описание").at("id").toString();
        assertEquals("описание", find(ok(5, "action=getUserFolderContents", "path=Папка").at("list"), "title", "Онтология")
                .at("description").asString());
        assertEquals("metainformation", ok(5, "action=getUserItemInfo", "path=Папка/Онтология").at("info").at("suType").asString());
        assertEquals(id, find(ok(5, "action=getUserMetainformations").at("list"), "name", "Онтология").at("id").toString());
        // The lowercase fragment matches the capitalised name, giving exactly one result.
        assertEquals(1, ok(5, "action=searchMyFund", "name=онто").at("search_results").asJsonList().size());
        // the viewer and the editor open on an own unit
        assertTrue(ask(5, "action=viewUserStorageUnit", "path=Папка/Онтология", "id=" + id).startsWith("REDIRECTIwv?$running-service-id="));
        assertTrue(ask(5, "action=editUserStorageUnit", "path=Папка/Онтология", "id=" + id).startsWith("REDIRECTIwe?$running-service-id="));

        // export to JSON, import it back under another name, copy into a subfolder
        Json file = ok(5, "action=exportUserItem", "path=u5@localhost/Мой Фонд/Папка/Онтология", "json_type=meta").at("result");
        assertEquals("Онтология.meta.json", file.at("filename").asString());
        // The exported data is renamed and stripped of its code, id and path before being uploaded
        // again.
        Json ir = Json.read(file.at("data").asString()).set("$name", "Импорт").set("$title", "Импорт");
        ir.delAt("$code").delAt("$id").delAt("$path");
        String imported = upload(5, "json_file", ir.toString().getBytes(StandardCharsets.UTF_8),
                "action=importUserItem", "myfund_container=u5@localhost/Мой Фонд/Папка");
        // The upload reply is raw text, so success is checked as a substring instead of through
        // json.
        assertTrue(imported, imported.contains("\"success\":\"true\""));
        ok(5, "action=createUserItem", "path=Папка", "itemName=Копии", "type=folder");
        ok(5, "action=copyUserItem", "path=Папка/Онтология", "id=" + id, "destFolder=Папка/Копии");
        find(ok(5, "action=getUserFolderContents", "path=Папка").at("list"), "title", "Импорт");
        find(ok(5, "action=getUserFolderContents", "path=Папка/Копии").at("list"), "title", "Онтология");
        // a folder whose name only begins like the moved one's is not the moved folder itself
        ok(5, "action=createUserItem", "path=Папка", "itemName=Копии старые", "type=folder");
        // Moving Копии into Копии старые must succeed even though the target's name begins with
        // the moved folder's name.
        ok(5, "action=moveUserItem", "path=Папка/Копии", "destFolder=Папка/Копии старые");
        find(ok(5, "action=getUserFolderContents", "path=Папка/Копии старые").at("list"), "title", "Копии");
        // a folder whose name only begins with "Корзина" goes to the trash, not out of My Fund
        ok(5, "action=createUserItem", "itemName=Корзина старая", "type=folder");
        // Deleting a user item moves it into Корзина, where it is then found.
        ok(5, "action=deleteUserItem", "path=Корзина старая");
        find(ok(5, "action=getUserFolderContents", "path=Корзина").at("list"), "title", "Корзина старая");

        // a request to publish goes to the section administrator and shows in both lists
        assertEquals("Ваша заявка на публикацию объекта в Фонде отправлена администратору раздела",
                ok(5, "action=publishInFundRequest", "path=Папка/Онтология", "id=" + id, "section_name=" + TEST_SECTION,
                        "request_reasoning=нужно всем").at("explanation").asString());
        // Requests are grouped by section; the one from user 5 is picked by its author id.
        Json sectionRequests = find(ok(1, "action=getRequestsForSectionAdmin").at("result"), "section", TEST_SECTION).at("requests");
        Json request = find(sectionRequests, "authorId", "5");
        assertEquals("нужно всем", request.at("reason").asString());
        // the section administrator views the unit of the request; another user is not let in by the flag
        assertTrue(ask(1, "action=viewUserStorageUnit", "path=Папка/Онтология", "id=" + id, "by_admin=true").startsWith("REDIRECTIwv?"));
        assertEquals("У Вас отсутствует доступ к данному ЕХ",
                refused(4, "action=viewUserStorageUnit", "path=Папка/Онтология", "id=" + id, "by_admin=true"));
        // The author sees the same request by its request id, still at the section administrator's
        // first review.
        Json own = find(ok(5, "action=getUserRequestsList").at("requests"), "request", request.at("request").asString());
        assertEquals("на первичном рассмотрении у администратора раздела", own.at("status").asString());
        // The project administrator's list is empty while the request is with the section
        // administrator.
        assertEquals(0, ok(1, "action=getRequestsForProjectAdmin").at("result").asJsonList().size());
        // A non-administrator gets an error field instead of an explanation, so json is used
        // instead of ok.
        assertEquals("Не удалось получить список заявок администратору платформы", json(5, "action=getRequestsForProjectAdmin").at("error").asString());
        ok(1, "action=processRequestForFundPublication", "request=" + request.at("request").asString(), "type=accept",
                "section_name=" + TEST_SECTION, "comment=ок");
        // After acceptance the request leaves the author's list and the unit is found at the root
        // of the test section.
        assertEquals(0, ok(5, "action=getUserRequestsList").at("requests").asJsonList().size());
        assertEquals(TEST_SECTION + "/Онтология", find(ok(0, "action=searchFund", "name=Онтология").at("search_results"),
                "title", "Онтология").at("path").asString());

        // the project administrator hands the section to user 5 and back, and posts news
        ok(1, "action=changeSectionAdmin", "section_name=" + TEST_SECTION, "new_admin_id=5");
        assertEquals("5", ok(0, "action=getFundItemInfo", "path=" + TEST_SECTION).at("info").at("administratorId").asString());
        assertEquals(TEST_SECTION, ok(5, "action=getUserAdminInfo").at("sectionAdmin").at(0).asString());
        ok(1, "action=changeSectionAdmin", "section_name=" + TEST_SECTION, "new_admin_id=1");
        assertEquals("1", ok(0, "action=getFundItemInfo", "path=" + TEST_SECTION).at("info").at("administratorId").asString());
        // Only the project administrator may reassign sections.
        assertTrue(refused(5, "action=changeSectionAdmin", "section_name=" + TEST_SECTION, "new_admin_id=5")
                .startsWith("Переназначение администраторов разделов доступно только"));
        ok(1, "action=addNews", "text=Новость");
        // Posting news as user 5 fails with an error field.
        assertEquals("Не удалось сформировать новость или предупреждение", json(5, "action=addNews", "text=Новость").at("error").asString());
    }

    @Test
    public void test3Services() throws Exception {
        String service = fundId("000");
        // Linking the service alone is not enough to run it: the solver must be linked too.
        ok(6, "action=linkStorageUnitFromFundToMyFund", "id=" + service);
        find(ok(6, "action=getUserServices").at("result").at("services"), "service_name", "000");
        // The greedy pattern removes everything up to the last ": ", e.g. "A: B: c" becomes "c".
        assertEquals("отсутствует доступ к решателю 'Решатель 000'", refused(6, "action=runUserService", "id=" + service)
                .replaceAll("^.*: ", ""));
        ok(6, "action=linkStorageUnitFromFundToMyFund", "id=" + fundId("Решатель 000"));

        // Running the service redirects to its Калькулятор page with a running service id.
        String page = ask(6, "action=runUserService", "id=" + service);
        assertTrue(page, page.startsWith("REDIRECTКалькулятор?$running-service-id="));
        // another user runs the same service alongside and computes on their own running service
        ok(8, "action=linkStorageUnitFromFundToMyFund", "id=" + service);
        ok(8, "action=linkStorageUnitFromFundToMyFund", "id=" + fundId("Решатель 000"));
        String other = ask(8, "action=runUserService", "id=" + service);
        // User 8 gets a running service of their own, so the two redirects differ.
        assertTrue(other, other.startsWith("REDIRECTКалькулятор?$running-service-id=") && !other.equals(page));
        // The running service id is the text after the first "=" of the redirect; mul with 6 and 7
        // renders 42 HTML-quoted.
        assertTrue(ask(8, "$running-service-id=" + other.substring(other.indexOf('=') + 1),
                "solver=Тестовая предметная область/Тестовая папка/Решатель 000", "action=mul", "a=6", "b=7").contains("Результат: &quot;42&quot;"));
        Json running = ok(6, "action=getUserRunningServices").at("result");
        // User 6 sees only their own running service, not user 8's.
        assertEquals(1, running.asJsonList().size());
        String rsid = running.at(0).at("running_service_id").toString();
        // Resuming returns the same redirect as the first run.
        assertEquals("REDIRECTКалькулятор?$running-service-id=" + rsid, ask(6, "action=resumeUserService", "rsid=" + rsid));
        ok(6, "action=stopUserService", "rsid=" + rsid);
        assertEquals(0, ok(6, "action=getUserRunningServices").at("result").asJsonList().size());

        // A service can also be stopped by its service id, or all of a user's services at once.
        assertTrue(ask(6, "action=runUserService", "id=" + service).startsWith("REDIRECT"));
        ok(6, "action=stopUserService", "id=" + service);
        assertTrue(ask(6, "action=runUserService", "id=" + service).startsWith("REDIRECT"));
        ok(6, "action=stopUserServices");
        assertEquals(0, ok(6, "action=getUserRunningServices").at("result").asJsonList().size());

        // a failing production (a request without an action) ends the user's service; the admin system gets
        // the failure and keeps running
        page = ask(6, "action=runUserService", "id=" + service);
        // A request without an action makes the solver time out; the reply is the timeout message.
        assertEquals("Превышено время ожидания ответа от решателя (интерфейс не был получен в течение 30 секунд).",
                ask(6, "$running-service-id=" + page.substring(page.indexOf('=') + 1),
                        "solver=Тестовая предметная область/Тестовая папка/Решатель 000", "a=1", "b=0"));
        // The failed service is gone while the admin system still answers checkMas.
        assertEquals(0, ok(6, "action=getUserRunningServices").at("result").asJsonList().size());
        assertEquals("STRINGMAS_OK", ask(6, "action=checkMas"));
        // The project administrator is refused stopping all services.
        assertEquals("Ошибка: администратор платформы не должен останавливать все сервисы сразу",
                refused(1, "action=stopUserServices"));
    }

    @Test
    public void test4MessagesSharesUserInfo() throws Exception {
        // User 3 starts this test with no messages.
        assertEquals(0, ok(3, "action=getUserCounters").at("messagesAll").asInteger());
        // the same text twice on one day: two messages
        ok(7, "action=sendUserMessage", "other_user_email=u3@localhost", "message_text=Привет");
        ok(7, "action=sendUserMessage", "other_user_email=u3@localhost", "message_text=Привет");
        Json messages = ok(3, "action=getUserMessages").at("result");
        // Both identical messages are new and fall into the first date group.
        assertEquals(2, messages.at("new_amount").asInteger());
        for (int i = 0; i < 2; i++) {
            assertEquals("Пользователь u7 (u7@localhost) отправил Вам сообщение: Привет",
                    messages.at("dates").at(0).at("msgs").at(i).at("text").asString());
        }

        String id = ok(7, "action=createUserItem", "itemName=Общая", "type=metainformation").at("id").toString();
        // A fresh unit has no readers until it is shared with mode read.
        assertEquals(0, ok(7, "action=getUsersForShare", "id=" + id).at("readUsers").asJsonList().size());
        ok(7, "action=shareUserItem", "id=" + id, "mode=read", "other_user_email=u3@localhost");
        assertEquals("u3@localhost", ok(7, "action=getUsersForShare", "id=" + id).at("readUsers").at(0).at("e-mail").asString());
        // taken back and shared again on the same day (the same notice text)
        ok(7, "action=shareUserItem", "id=" + id, "mode=none", "other_user_email=u3@localhost");
        ok(7, "action=shareUserItem", "id=" + id, "mode=read", "other_user_email=u3@localhost");
        // The shared user's id is looked up by e-mail and used to list the shares with that user.
        String u3 = find(ok(7, "action=getSharedUsers").at("result"), "user_email", "u3@localhost").at("user_id").toString();
        Json share = find(ok(7, "action=getSharesForUser", "other_user=" + u3).at("result"), "name", "Общая");
        assertEquals("read", share.at("mode").asString());
        // The shared unit shows up in the reader's Загрузки folder.
        find(ok(3, "action=getUserFolderContents", "path=Загрузки").at("list"), "title", "Общая");
        assertEquals("НЕ РЕАЛИЗОВАНО", refused(3, "action=getRequestsForPrivateSU"));

        ok(1, "action=addNewUser");
        assertEquals("true", ok(1, "action=getUserAdminInfo").at("isProjectAdmin").asString());
        assertEquals("false", ok(7, "action=getUserAdminInfo").at("isProjectAdmin").asString());
        // The total exceeds the two direct messages, so other actions above also left messages for
        // user 3.
        assertEquals(5, ok(3, "action=getUserCounters").at("messagesAll").asInteger());
        Json amounts = ok(7, "action=getUserFundAmounts");
        // User 7 holds one inforesource, the shared unit, out of a quota of 100.
        assertEquals(1, amounts.at("irsCount").asInteger());
        assertEquals(100, amounts.at("irsCountQuota").asInteger());

        // user 3 may hold no inforesource: one is refused, a folder is not
        assertEquals("Достигнуто пороговое значение числа ИР у пользователя (0) - обратитесь к администратору платформы для увеличения его лимита",
                refused(3, "action=createUserItem", "itemName=Лишний", "type=metainformation"));
        // A folder is allowed even with an inforesource quota of zero.
        ok(3, "action=createUserItem", "itemName=Папка", "type=folder");

        // a user who asked the web system for no notices gets the message but no e-mail
        ok(9, "action=getUserCounters", "$user_no-notify=yes");
        ok(7, "action=sendUserMessage", "other_user_email=u9@localhost", "message_text=Привет");
        // The skipped e-mail is only visible in the child's log.
        assertTrue(ui.log(), ui.log().contains("почта не отправлена - нотификация отменена пользователем"));
    }

    @Test
    public void test5ControllerErrors() throws Exception {
        // An unknown action is echoed in the error text.
        assertEquals("ОШИБКА: Неожиданное значение параметра action: noSuchAction", ask(2, "action=noSuchAction"));
        // With no action parameter the error shows the value null.
        assertEquals("ОШИБКА: Неожиданное значение параметра action: null", ask(2, "x=1"));
        // A guest with any action gets the session-expired text instead of an action error.
        assertEquals("Время Вашей сессии истекло или сессия не была начата.", ask(0, "action=noSuchAction"));
        assertEquals("STRINGMAS_OK", ask(2, "action=checkMas"));
        // Errors in the controller leave the child process running.
        assertTrue(ui.process.isAlive());
    }

    private static String upload(int user, String param, byte[] data, String... params) throws Exception {
        // The file is sent as ir.json with a JSON content type, with the same session parameters
        // as ask.
        return ChildJvm.upload(port, param, "ir.json", "application/json", data, session(user, params));
    }
}
