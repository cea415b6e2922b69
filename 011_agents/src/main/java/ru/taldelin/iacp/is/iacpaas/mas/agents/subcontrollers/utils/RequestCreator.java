/*
 * Builds a user's request (заявка) as a concept tree in the requests inforesource and decides
 * where it goes next. createRequest finds the target section, then either reuses a resubmitted
 * request after deleting its date, reasoning, status and contents, or creates a new one under a
 * unique random name. The new one is linked to the user and to the user's "заявки" folder. It
 * fills the request through one content helper per RequestType. Then it either carries the request
 * out at once through RequestImplementer and deletes it, or links it to the section or project
 * administrator with a status path. All methods share the inherited fields for the user, section
 * and inforesource roots.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.AdmSysSubController;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Класс, обрабатывающий получение заявок от пользователей и принимающий первичные решения по ним.
 */
final public class RequestCreator extends AdmSysSubController {

    /**
     * Only passes the running service and the agent inforesource to the base subcontroller.
     */
    public RequestCreator(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Does nothing; in this class requests are handled only through createRequest.
     */
    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
    }

    /**
     * Метод, создающий заявку и проходящий по всем её стадиям рассмотрения.
     * @param msg - соответствующее сообщение от пользователя.
     * @param rt - тип заявки.
     * @return - строковое сообщение о результате обработки заявки.
     * @throws StorageException
     */
    public String createRequest(UiParamsMessage msg, RequestType rt) throws StorageException {
        // Must run first: the rest reads shared fields such as wikiUser, requestsIrRoot and
        // fundStructureIrRoot, which this class never assigns.
        prepareContext(msg, false, true);

        // Здесь нам нужно заполнить данные о разделе, которому и будет адресована заявка.
        // (Сделаем это только для тех типов заявок, в которых имеется параметр "раздел")
        if (rt != RequestType.SECTION_CREATION) {
            // The section is the direct successor of the fund structure root with this name. The
            // generator and concept views are the same object cast two ways. Its administrator is
            // the successor with meta "Структура пользователей и сервисов" of its "администратор
            // раздела" child.
            sectionName = msg.getParam("section_name");
            sectionGen = (IConceptGenerator) fundStructureIrRoot.getDirectSuccessor(sectionName);
            section = (IConceptInt) sectionGen;
            sectionAdminGen = section.getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов").getGenerator();
            sectionAdmin = (IConceptInt) sectionAdminGen;
        } else {
            // При создании заявки на открытие раздела пользователь может выбрать
            // существующий раздел из списка -- тогда заполняем данные о нём
            if ("false".equals(msg.getParam("new_section"))) {
                // Only the exact string "false" selects an existing section from "sections_list".
                // Any other value, including a missing parameter, leaves the section fields
                // unassigned here, which the null check on section further down relies on.
                sectionName = msg.getParam("sections_list");
                sectionGen = (IConceptGenerator) fundStructureIrRoot.getDirectSuccessor(sectionName);
                section = (IConceptInt) sectionGen;
                sectionAdminGen = section.getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов").getGenerator();
                sectionAdmin = (IConceptInt) sectionAdminGen;
            }
        }

        // A single timestamp becomes the request's "дата".
        Date nowDate = new Date();

        // Tells the add…Requests helpers to write the "повторном" status instead of "первичном".
        boolean recreateRequest = false;
        
        IConceptGenerator request;
        String requestName = msg.getParam("request");
        // A "request" parameter marks a resubmission. Its four child concepts are deleted so they
        // can be generated again below, but "комментарий для доработки" is deliberately kept.
        if (requestName != null) {
            // вторичное рассмотрение заявки (после внесения изменений)
            request = (IConceptGenerator) requestsIrRoot.getDirectSuccessor(requestName);
            recreateRequest = true;
            ((IConceptInt) request).getDirectSuccessorByMeta("дата").delete();
            ((IConceptInt) request).getDirectSuccessorByMeta("обоснование заявки").delete();
            ((IConceptInt) request).getDirectSuccessorByMeta("статус").delete();
            ((IConceptInt) request).getDirectSuccessorByMeta("содержимое заявки").delete();
        } else {
            // новая заявка
            String newRequestName = RequestUtils.getRandomNameForRequest();
            // Draws random names until no existing request under the root has that name; the loop
            // ends only when a free name comes up.
            while (requestsIrRoot.getDirectSuccessor(newRequestName) != null) {
                newRequestName = RequestUtils.getRandomNameForRequest();
            }

            // A new request is linked back to its author and placed in the author's "заявки"
            // folder. That folder is copied in first if the user lacks one, which deleteRequest
            // later relies on.
            request = (IConceptGenerator) requestsIrRootGen.generateWithName("заявка", newRequestName);
            // ссылка на юзера, породившего эту заявку.
            request.generateLink("Структура пользователей и сервисов", wikiUser);
            // ссылка на заявку из его личной папки
            // (если такая папка ещё не создана -- то надо её создать)
            if (wikiUser.getDirectSuccessor("заявки") != null) {
                ((IConceptGenerator) wikiUser.getDirectSuccessor("заявки")).generateLink("заявка", request);
            }
            else {
                ((IConceptGenerator) wikiUserGen.generateCopy("заявки")).generateLink("заявка", request);
            }
        }
        // дата подачи заявки:
        request.generateWithValue("дата", nowDate);
        // обоснование заявки:
        request.generateWithValue("обоснование заявки", msg.getParam("request_reasoning", "").trim());
        // комментарий для доработки (имеет смысл только при вторичном рассмотрении заявки)
        if (((IConceptInt) request).getDirectSuccessorByMeta("комментарий для доработки") == null) {
            // Created only when absent, so on resubmission the administrator's existing rework
            // comment survives.
            request.generateWithValue("комментарий для доработки", "");
        }
        // генерация пути типа заявки:
        IConceptGenerator requestContents = (IConceptGenerator) request.generateCopy("содержимое заявки");
        // Each type fills its own branch under "содержимое заявки"; a type not listed here leaves
        // the contents empty.
        if (rt == RequestType.PUBLISH_TO_FUND) {
            createPublishInFundRequestContent(msg, requestContents);
        } else if (rt == RequestType.SECTION_CREATION) {
            createSectionCreationRequestContent(msg, requestContents);
        } else if (rt == RequestType.ACCESS_PRIVATE) {
            createAccessPrivateRequestContent(msg, requestContents);
        } else if (rt == RequestType.COPY_PRIVATE) {
            createCopyPrivateRequestContent(msg, requestContents);
        }

        // Для заявок на публикацию в Фонде (но только для них!!!) идём глобально дальше:
        if (rt == RequestType.PUBLISH_TO_FUND) {
            // Reads back, by the same path string used in createPublishInFundRequestContent, the
            // object linked there. A ROOT concept is reported as "инфоресурс" and anything else as
            // "папка".
            IConceptInt requestSubContents = ((IConceptInt) requestContents)
                    .getSuccessor("заявка на модификацию фонда / заявка на перемещение объекта пользователя в Фонд");
            IConcept userObject = requestSubContents.getDirectSuccessorByMeta("Язык ИРУО");
            String newsText = userObject.getName() + " (тип: "
                    + ((userObject.getType() == ConceptType.ROOT) ? "инфоресурс" : "папка") + ", описание: "
                    + userObject.getComment() + ")";

            // НО в случае, если заявку на публикацию Е.Х. в Фонде адресовал "Администратор Раздела",
            //   то она тут же и обрабатывается на сам раздел...
            if (wikiUser.is(sectionAdmin)) {
                // If the sender is the section administrator, the object is published immediately.
                // An empty report string means success: the request is deleted and a news item is
                // created. Otherwise the report is returned and the request stays.
                RequestImplementer ri = new RequestImplementer(runningService, agentInforesource);
                String publishReport = ri.publishToFund(msg, (IConceptInt) request);
                // а вот после публикации можно и вернуть нормальный результат заявки.
                if ("".equals(publishReport)) {
                    deleteRequest(request);
                    // и ещё насчёт новостного сообщения...
                    NewsHelper nh = new NewsHelper(runningService, agentInforesource);
                    nh.createNews(msg,
                            "В раздел '" + msg.getParam("section_name").trim() + "' добавлено новое содержимое: " + newsText);
                    return "Заявка реализована (объект перемещён в Фонд)";
                } else {
                    return "Заявка не реализована (не удалось переместить ЕХ в Фонд: " + publishReport + ")";
                }
            }

            // Передаём заявку администратору раздела, уведомляем его по e-mail
            // + то же, только как составленное "себе любимому" в личные сообщения:
            addToSectionAdminRequests(request, recreateRequest);
            
            // The notification includes the sender's "e-mail" value. It is followed by a personal
            // message to the sender, so both sides are told.
            UserUtils.sendEmail("Поступила заявка на публикацию объекта " + newsText + " в Фонд (отправлена пользователем "
                    + wikiUser.getDirectSuccessorByMeta("e-mail").getValue() + ")", sectionAdmin);
            UserUtils.createPersonalMessageSelf("Ваша заявка на публикацию объекта " + newsText
                    + " в Фонд отправлена администратору раздела", wikiUser);

            return "Ваша заявка на публикацию объекта в Фонде отправлена администратору раздела";
        }

        // Аналогично -- и для заявок на создание раздела:
        if (rt == RequestType.SECTION_CREATION) {
            // если создаётся новый раздел, то администратор проекта реализует заявку сразу,
            // а заявка остальных пользователей передаётся ему на рассмотрение
            if (section == null) {
                // Only for a new section, where section is still null. The project administrator's
                // request is carried out at once; on a false result the request is kept and a
                // failure message is returned. Anyone else's request is forwarded to the project
                // administrator. Both success paths answer "OK".
                if (wikiUser.is(projectAdmin)) {
                    RequestImplementer ri = new RequestImplementer(runningService, agentInforesource);
                    boolean res = ri.giveAccessToUserInNewSection(msg, (IConceptInt) request);

                    if (res) {
                        deleteRequest(request);
                        // Также как и в заявке на публикацию объекта в Фонде - публикуем новость
                        String sectionNewsText = "Создан новый раздел: '"+msg.getParam("section_name").trim()+"' ";
                        sectionNewsText += "(описание: "+msg.getParam("section_descr", "").trim()+")";
                        new NewsHelper(runningService, agentInforesource).createNews(msg, sectionNewsText);
                    } else {
                        return "Заявка не реализована (не удалось создать новый раздел)";
                    }
                } else {
                    addToProjectAdminRequests(request, recreateRequest);
                }
                return "OK";
            }
            // An existing section was chosen, so its administrator reviews the request.
            addToSectionAdminRequests(request, recreateRequest);
        } else if (rt == RequestType.ACCESS_PRIVATE) {
            // For the two private-access types the request and its contents are already stored,
            // but no administrator link or status is added before returning.
            return "НЕ РЕАЛИЗОВАНО";
        } else if (rt == RequestType.COPY_PRIVATE) {
            return "НЕ РЕАЛИЗОВАНО";
        }

        // Reached for SECTION_CREATION with an existing section and for any type not matched
        // above.
        return "Заявка успешно сформирована и поставлена в очередь администратору";
    }

    //-------------------------------------------------------------------------------
    // Вспомогательные методы
    //-------------------------------------------------------------------------------

    private void deleteRequest(IConceptGenerator request) throws StorageException {
        // Removes only the first link from the user's "заявки" folder whose end is this request,
        // then deletes the request concept itself.
        IRelationInt[] outcomingRelations = wikiUser.getDirectSuccessor("заявки").getOutcomingRelations();
        for (IRelation r : outcomingRelations) {
            if (request.is(r.getEnd())) {
                ((IRelationInt) r).delete();
                break;
            }
        }
        ((IConceptInt) request).delete();
    }

    /**
     * Links the request from the section's "администратор раздела" concept. The status path is
     * generated fresh, since any old status was deleted for a resubmission.
     */
    private void addToSectionAdminRequests(IConceptGenerator request, boolean recreateRequest) throws StorageException {
        IConceptGenerator requests_of_section_admin =
                (IConceptGenerator) section
                    .getDirectSuccessor("администратор раздела");
        requests_of_section_admin.generateLink("заявка", request);
        if (recreateRequest)
            request.generatePath("статус/на повторном рассмотрении у администратора раздела");
        else
            request.generatePath("статус/на первичном рассмотрении у администратора раздела");
    }

    /**
     * Same as addToSectionAdminRequests, but the link hangs under the fund root's "администратор
     * проекта" concept.
     */
    private void addToProjectAdminRequests(IConceptGenerator request, boolean recreateRequest) throws StorageException {
        IConceptGenerator requests_of_project_admin =
                (IConceptGenerator) fundStructureIrRoot
                    .getDirectSuccessor("администратор проекта");
        requests_of_project_admin.generateLink("заявка", request);
        if (recreateRequest)
            request.generatePath("статус/на повторном рассмотрении у администратора проекта");
        else
            request.generatePath("статус/на первичном рассмотрении у администратора проекта");
    }

    /**
     * Links the target section and the user object found by the "path" parameter inside the user's
     * "Мой Фонд". A "приватный" marker is added only when accessType is "private"; a missing
     * accessType counts as "public".
     */
    private void createPublishInFundRequestContent(UiParamsMessage msg, IConceptGenerator requestContents) throws StorageException {
        requestContents = (IConceptGenerator) requestContents.generatePath("заявка на модификацию фонда / заявка на перемещение объекта пользователя в Фонд");
        requestContents.generateLink("раздел", section);
        requestContents.generateLink("Язык ИРУО",
                wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(msg.getParam("path")));
        if ("private".equals(msg.getParam("accessType", "public"))) {
            requestContents.generateCopy("приватный");
        }
    }

    /**
     * Nests "новый раздел" under the access request. The name is trimmed and its space runs
     * collapsed by shrinkSpaces; a missing description becomes an empty string.
     */
    private void createSectionCreationRequestContent(UiParamsMessage msg, IConceptGenerator requestContents) throws StorageException {
        requestContents = (IConceptGenerator) requestContents
                .generateCopy("заявка на получение доступа к разделу");
        IConceptGenerator newSectionRequest = (IConceptGenerator) requestContents
                .generateCopy("новый раздел");
        newSectionRequest.generateWithValue("название нового раздела", shrinkSpaces(msg.getParam("section_name").trim()));
        newSectionRequest.generateWithValue("описание нового раздела", msg.getParam("section_descr", "").trim());
    }

    /**
     * The object is looked up by "path" in the fund structure, not in the user's own folder, and
     * the requested access type is "чтение".
     */
    private void createAccessPrivateRequestContent(UiParamsMessage msg, IConceptGenerator requestContents) throws StorageException {
        requestContents = (IConceptGenerator) requestContents
                .generatePath("заявка на модификацию фонда / заявка на доступ к приватной единице хранения из Фонда");
        requestContents.generateLink("Язык ИРУО",
                fundStructureIrRoot.getSuccessor(msg.getParam("path")));
        requestContents.generateCopy("тип доступа")
            .generateCopy("чтение");
    }

    /**
     * Identical to createAccessPrivateRequestContent except that the access type is "копия".
     */
    private void createCopyPrivateRequestContent(UiParamsMessage msg, IConceptGenerator requestContents) throws StorageException {
        requestContents = (IConceptGenerator) requestContents
                .generatePath("заявка на модификацию фонда / заявка на доступ к приватной единице хранения из Фонда");
        requestContents.generateLink("Язык ИРУО",
                fundStructureIrRoot.getSuccessor(msg.getParam("path")));
        requestContents.generateCopy("тип доступа")
            .generateCopy("копия");
    }

    /**
     * Collapses runs of spaces by repeated replacement. For example, "a    b" becomes "a  b" on
     * the first pass and "a b" on the second. Tabs and other whitespace are left as is, and null
     * or empty input is returned unchanged.
     */
    private String shrinkSpaces(String str) {
        if (str == null || "".equals(str)) return str;
        while (str.contains("  ")) {
            str = str.replace("  ", " ");
        }
        return str;
    }
}
