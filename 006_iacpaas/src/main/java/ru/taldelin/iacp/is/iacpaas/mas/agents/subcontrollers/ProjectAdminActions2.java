/*
 * Handles four project-administrator UI actions: reassigning a section's administrator, listing
 * pending requests for new sections, accepting, returning or rejecting such a request, and
 * publishing news or warnings. runProduction first calls the inherited prepareContext, which
 * supplies state such as action, wikiUser, projectAdmin and the storage roots used below. Each
 * action branch checks that wikiUser is the project administrator, edits the concept graph in
 * storage, sends personal messages or e-mails, and records an OK or ER status in one Json object.
 * That object is sent back to the message sender at the end of runProduction, unless an exception
 * escapes first.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.NewsHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestImplementer;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestUtils;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Sub-controller whose answers are built in storage-backed concept trees; all per-request state
 * comes from inherited fields set by prepareContext and prepareSectionInfo.
 */
public final class ProjectAdminActions2 extends AdmSysSubController {
    /**
     * Public and static so AdmSysHelper.logError calls in this class can be passed the same
     * logger.
     */
    public static final Logger L = LoggerFactory.getLogger(ProjectAdminActions2.class);

    /**
     * Adds the four action names handled in runProduction to the inherited actions collection; a
     * name added here needs a matching branch there, or it falls into the unknown-request reply.
     */
    public ProjectAdminActions2(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        actions.add("changeSectionAdmin");
        actions.add("getRequestsForProjectAdmin");
        actions.add("processRequestForNewSection");
        actions.add("addNews");
    }

    /**
     * Dispatches on the inherited action string; every branch writes only into jsonResult, which
     * is then sent once at the end.
     */
    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        // A non-null result means the context could not be prepared; it becomes the error detail
        // and no action branch runs.
        String errorMessage = prepareContext(msg, false, true);
        Json jsonResult = Json.object();
        if (errorMessage != null)
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
        else {
            // Moves the section-administrator role from the current holder to the user given by
            // new_admin_id.
            if ("changeSectionAdmin".equals(action)) {
                try {
                    if (wikiUser.is(projectAdmin)) {
                        // The new administrator is a direct successor of the users-and-services
                        // folder named by the id; if none exists the later calls on newAdmin
                        // throw, and the catch below reports it.
                        IConceptInt newAdmin = usersAndServicesFolder.getDirectSuccessor(msg.getParam("new_admin_id"));
                        // Only the parameter's presence is checked here; prepareSectionInfo
                        // resolves section, sectionAdmin and sectionName from the message.
                        if (msg.getParam("section_name") != null) {
                            prepareSectionInfo(msg);
                            // Kept under its own name for the notification sent to the previous
                            // holder after the role is moved.
                            IConceptInt oldAdmin = sectionAdmin;
                            // The section's administrator head concept holds one outgoing link to
                            // the current admin; that link is deleted and a new one to newAdmin
                            // generated, so the head keeps a single admin link.
                            IConceptGenerator adminHeadConcept = (IConceptGenerator) section.getDirectSuccessor("администратор раздела");
                            ((IConceptInt)adminHeadConcept).getOutcomingRelation(sectionAdmin).delete();
                            adminHeadConcept.generateLink("Структура пользователей и сервисов", newAdmin);
                            // Each user has a per-section node named "сервисы в разделе " plus the
                            // section name; it is created with a link to the section and the admin
                            // flag set to true when missing, otherwise only its flag is set to
                            // true.
                            if (newAdmin.getDirectSuccessor("сервисы в разделе " + sectionName) == null) {
                                IConceptGenerator servInSection = newAdmin.getGenerator().generateWithName("сервисы в разделе", "сервисы в разделе " + sectionName);
                                servInSection.generateLink("раздел", section);
                                servInSection.generateWithValue("администратор раздела", true);
                            } else {
                                newAdmin.getDirectSuccessor("сервисы в разделе " + sectionName)
                                        .getDirectSuccessorByMeta("администратор раздела").getEditor().setValue(true);
                            }
                            // The previous admin is expected to own the same per-section node; its
                            // flag is cleared rather than the node deleted, so their other data
                            // for the section stays. A missing node makes this chain throw into
                            // the catch.
                            sectionAdmin.getDirectSuccessor("сервисы в разделе " + sectionName)
                                    .getDirectSuccessorByMeta("администратор раздела").getEditor().setValue(false);
                            // Both users get a personal message and e-mail; the news item that
                            // follows shows the new admin's full name and e-mail read from their
                            // user concept.
                            UserUtils.createPersonalMessageAndEmail("Администратор проекта отменил Вашу роль администратора раздела '" + sectionName + "'.", oldAdmin);
                            UserUtils.createPersonalMessageAndEmail("Администратор проекта назначил Вас администратором раздела '" + sectionName + "'.", newAdmin);
                            new NewsHelper(runningService, agentInforesource).createNews(msg,"Назначен новый администратор раздела '" + sectionName + "' - " + newAdmin.getDirectSuccessorByMeta("ФИО").getValue() + " (" + newAdmin.getDirectSuccessorByMeta("e-mail").getValue() + ").");
                            AdmSysHelper.setJsonResultOK(jsonResult, null);
                        } else {
                            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить переназначение администратора раздела", "Не задан раздел");
                        }
                    } else {
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить переназначение администратора раздела", "Переназначение администраторов разделов доступно только авторизованному администратору проекта");
                    }
                } catch (Exception ex) {
                    String errorMessageText = "Не удалось выполнить переназначение администратора раздела";
                    L.error("ОШИБКА: " + errorMessageText, ex);
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                }
            } else if ("getRequestsForProjectAdmin".equals(action)) {
                // Collected newest first and returned under the "result" key.
                Json requestsForProjectAdmin = Json.array();
                //noinspection OverlyBroadCatchBlock
                try {
                    if (wikiUser.is(projectAdmin)) {
                        // Pending requests addressed to the project administrator are its direct
                        // successors with meta "заявка".
                        IConceptInt requests[] = fundStructureIrRoot.getDirectSuccessor("администратор проекта").getDirectSuccessorsByMeta("заявка");
                        // Sorts ascending by each request's "дата" value; a StorageException while
                        // reading either date makes the pair compare as equal, leaving them in no
                        // defined order relative to each other.
                        Arrays.sort(requests, (o1, o2) -> {
                            //noinspection OverlyBroadCatchBlock
                            try {
                                return ((Date)o1.getDirectSuccessorByMeta("дата").getValue()).compareTo (
                                        ((Date)o2.getDirectSuccessorByMeta("дата").getValue()));
                            } catch (StorageException ex) {
                                return 0;
                            }

                        });
                        // Walks the ascending array backwards so the newest request is emitted
                        // first: dates sorted as [d1, d2, d3] give r = 3, 2, 1 and output d3, d2,
                        // d1.
                        for (int r = requests.length; r > 0; r--) {
                            IConceptInt request = requests[r - 1];
                            // Only the first direct successor under "содержимое заявки" is taken
                            // as the request's contents; an empty contents node would throw
                            // ArrayIndexOutOfBoundsException, caught below.
                            IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки").getDirectSuccessors()[0];
                            // Only section-access requests that carry a "новый раздел" child are
                            // listed; every other request is skipped silently.
                            if ("заявка на получение доступа к разделу".equals(requestContents.getName())) {
                                if (requestContents.hasDirectSuccessorWithNameOrValue("новый раздел")) {
                                    Json requestForProjectAdmin = Json.object();
                                    requestForProjectAdmin.set("request", request.getName());
                                    requestForProjectAdmin.set("date", DataConverter.date2strNoSec((Date) request.getDirectSuccessorByMeta("дата").getValue()));
                                    requestForProjectAdmin.set("authorId", request.getDirectSuccessorByMeta("Структура пользователей и сервисов").getName());
                                    // Reads the author's full name through a path-style meta from
                                    // the request via its user link.
                                    requestForProjectAdmin.set("authorFIO", (Object) request.getSuccessorByMeta("Структура пользователей и сервисов / ФИО").getValue());
                                    requestForProjectAdmin.set("reason", (Object) request.getDirectSuccessorByMeta("обоснование заявки").getValue());
                                    // Fixed type tag, since only new-section requests reach this
                                    // point.
                                    requestForProjectAdmin.set("type", "new_section");
                                    Json jsonRequestDetails = Json.object();
                                    // Name and description come from the "новый раздел" child of
                                    // the contents node.
                                    jsonRequestDetails.set("name", (Object) requestContents.getDirectSuccessor("новый раздел").getDirectSuccessorByMeta("название нового раздела").getValue());
                                    jsonRequestDetails.set("descr", (Object) requestContents.getDirectSuccessor("новый раздел").getDirectSuccessorByMeta("описание нового раздела").getValue());
                                    requestForProjectAdmin.set("details", jsonRequestDetails);
                                    requestsForProjectAdmin.add(requestForProjectAdmin);
                                }
                            }
                        }
                        // The request array is attached after the OK status is set, under the
                        // "result" key.
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                        jsonResult.set("result", requestsForProjectAdmin);
                    } else {
                        String errorMessageText = "Пользователь не является администратором проекта";
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось получить список заявок администратору платформы", errorMessageText);
                        // The StorageException is created only to carry the message into the log
                        // call.
                        AdmSysHelper.logError(errorMessageText, wikiUser.getName(), new StorageException(errorMessageText), L, this);
                    }
                } catch (Exception ex) {
                    String errorMessageText = "Не удалось извлечь список заявок администратору проекта";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
                }
            } else if ("processRequestForNewSection".equals(action)) {
                try {
                    if (wikiUser.is(projectAdmin)) {
                        // Expected values are accept, modify or delete; any other value matches no
                        // case and leaves jsonResult empty, and a missing value makes the String
                        // switch throw NullPointerException, which the catch reports.
                        String subAction = msg.getParam("type");
                        // Defaults to an empty comment and strips surrounding whitespace before it
                        // is stored or quoted in messages.
                        String requestCommentStr = msg.getParam("comment", "").trim();
                        String request = msg.getParam("request");
                        // The request name must exist among requestsIrRoot's successors and also
                        // be linked under the project-administrator node, so only requests
                        // currently routed to the project administrator are processed.
                        IConceptInt reqHead = requestsIrRoot.getDirectSuccessor(request);

                        if (null != reqHead &&
                                null != fundStructureIrRoot.getDirectSuccessor("администратор проекта").getDirectSuccessor(request)) {

                            // The author is read before any deletion, because every case messages
                            // this user and returns their e-mail.
                            IConceptInt requestUser = reqHead.getDirectSuccessorByMeta("Структура пользователей и сервисов");
                            switch (subAction) {
                                case "accept":
                                    // Accepting first asks RequestImplementer to carry out the
                                    // request; only if it returns true are the user notified, news
                                    // published and the request removed, otherwise the request is
                                    // left untouched.
                                    if (new RequestImplementer(runningService, agentInforesource).giveAccessToUserInNewSection(msg, reqHead)) {
                                        String msgText = RequestUtils.getRequestInstructiveTitle(reqHead) + " одобрена администратором проекта и реализована.";
                                        UserUtils.createPersonalMessageAndEmail("Ваша " + msgText, requestUser);
                                        // Section name and description are read before reqHead is
                                        // deleted below, since they live inside the request's
                                        // contents.
                                        IConceptInt newSectionInfo = ((IConceptInt) reqHead.getDirectSuccessor("содержимое заявки").getDirectSuccessors()[0]).getDirectSuccessorByMeta("новый раздел");
                                        String newSectionName = (String)newSectionInfo.getDirectSuccessorByMeta("название нового раздела").getValue();
                                        String newSectionDescr = (String)newSectionInfo.getDirectSuccessorByMeta("описание нового раздела").getValue();
                                        new NewsHelper(runningService, agentInforesource).createNews(msg, "Создан новый раздел: '" + newSectionName + "' (описание: " + newSectionDescr + ")");

                                        // Removes the first link from the project-administrator
                                        // node to this request so it leaves the admin's list.
                                        for (IRelationInt r : ((IConceptInt)fundStructureIrRoot.getDirectSuccessor("администратор проекта"))
                                                .getOutcomingRelations())
                                            if (r.getEnd().equals(reqHead)) {
                                                r.delete();
                                                break;
                                            }
                                        // Removes the request link from the author's "заявки"
                                        // node, looked up by name here and by meta in the delete
                                        // case.
                                        for (IRelationInt r : ((IConceptInt)requestUser.getDirectSuccessor("заявки"))
                                                .getOutcomingRelations())
                                            if (reqHead.equals(r.getEnd())) {
                                                r.delete();
                                                break;
                                            }
                                        // The request concept itself is deleted only after both
                                        // incoming links are removed.
                                        reqHead.delete();
                                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                                        jsonResult.set("user-email", (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue());
                                    } else {
                                        String errorMessageText = "Не удалось создать новый раздел и установить пользователя в качестве его администратора (заявка не удалена)";
                                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось одобрить заявку", errorMessageText);
                                        AdmSysHelper.logError(errorMessageText, request, new StorageException(errorMessageText), L, this);
                                    }
                                    break;
                                // Returning for rework keeps the request: its date is refreshed,
                                // status and rework comment updated, and only the project
                                // administrator's link is removed, so it stays under the author.
                                case "modify":
                                    reqHead.getDirectSuccessorByMeta("дата").getEditor().setValue(new Date());
                                    reqHead.getDirectSuccessorByMeta("статус").getEditor().setValue("отправлена на доработку");
                                    IConceptInt comment;
                                    // The rework comment node is reused when present, so repeated
                                    // returns overwrite one comment instead of adding more.
                                    if ((comment = reqHead.getDirectSuccessorByMeta("комментарий для доработки")) != null) {
                                        comment.getEditor().setValue(requestCommentStr);
                                    } else {
                                        reqHead.getGenerator().generateWithValue("комментарий для доработки", requestCommentStr);
                                    }
                                    String msgText = RequestUtils.getRequestInstructiveTitle(reqHead) + " отправлена администратором проекта на доработку (комментарий: " + requestCommentStr + ").";
                                    UserUtils.createPersonalMessageAndEmail("Ваша " + msgText, requestUser);
                                    for (IRelationInt r : ((IConceptInt)fundStructureIrRoot.getDirectSuccessor("администратор проекта"))
                                            .getOutcomingRelations())
                                        if (r.getEnd().equals(reqHead)) {
                                            r.delete();
                                            break;
                                        }
                                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                                    jsonResult.set("user-email", (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue());
                                    break;
                                case "delete":
                                    // Reuses msgText declared in the modify case, which is legal
                                    // because all cases share the switch block's scope; this
                                    // message is sent without the "Ваша " prefix the other cases
                                    // add.
                                    msgText = RequestUtils.getRequestInstructiveTitle(reqHead) + " отклонена администратором проекта (комментарий: " + requestCommentStr + ").";
                                    UserUtils.createPersonalMessageAndEmail(msgText, requestUser);
                                    // Rejection unlinks the request from the project administrator
                                    // and from the author, then deletes it, as accept does, but
                                    // without carrying out the request.
                                    for (IRelationInt r : ((IConceptInt)fundStructureIrRoot.getDirectSuccessor("администратор проекта"))
                                            .getOutcomingRelations())
                                        if (r.getEnd().equals(reqHead)) {
                                            r.delete();
                                            break;
                                        }
                                    ((IConceptInt) requestUser.getDirectSuccessorByMeta("заявки")).getOutcomingRelation(reqHead).delete();
                                    reqHead.delete();
                                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                                    jsonResult.set("user-email", (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue());
                                    break;
                            }
                        } else {
                            String errorMessageText = "Заявка не найдена";
                            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось обработать заявку", errorMessageText);
                            AdmSysHelper.logError(errorMessageText, request, new StorageException(errorMessageText), L, this);
                        }
                    } else {
                        String errorMessageText = "Пользователь не является администратором платформы";
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось обработать заявку", errorMessageText);
                        AdmSysHelper.logError(errorMessageText, wikiUser.getName(), new StorageException(errorMessageText), L, this);
                    }
                } catch (Exception ex) {
                    String errorMessageText = "Не удалось обработать заявоку администратору платформы";
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                    AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
                }
            } else if ("addNews".equals(action)) {
                try {
                    if (wikiUser.is(projectAdmin)) {
                        // A non-empty warning takes the warning path; only when it is empty is the
                        // text parameter published as news.
                        String warningText = msg.getParam("warning", "");
                        if ("".equals(warningText)) {
                            String newsText = msg.getParam("text", "");
                            // An empty news text throws, and the catch below turns it into an ER
                            // result with nothing stored or sent.
                            if ("".equals(newsText))
                                throw new PlatformException("текст новости отсутствует - новость не будет опубликована");
                            String justDate;
                            IConceptInt newsDate;
                            // News is grouped under one node per day named by today's date string;
                            // an existing node for the same day is reused so several items share
                            // it.
                            justDate = DataConverter.date2strNoTime(new Date());
                            IConceptInt newsHead = fundStructureIrRoot.getDirectSuccessor("новости");
                            if ((newsDate = newsHead.getDirectSuccessor(justDate)) == null)
                                newsDate = (IConceptInt) newsHead.getGenerator().generateWithName("дата новостей", justDate);
                            newsDate.getGenerator().generateWithValue("текст новости", newsText);
                            // Every user is e-mailed after the news item is stored.
                            UserUtils.sendEmailsAll("Новое на платформе:\n\n" + newsText);
                        } else {
                            // Warnings are e-mailed before the date is parsed, so an unparsable
                            // date still leaves the e-mails sent but stores nothing.
                            UserUtils.sendEmailsAll("Предупреждение на платформе:\n\n" + warningText);
                            // The date parameter must be ISO local date-time text as
                            // LocalDateTime.parse expects; a missing or malformed value throws
                            // into the catch below.
                            LocalDateTime ldt = LocalDateTime.parse(msg.getParam("date"));
                            // Day and month are zero-padded to two digits: day 5 becomes "05" and
                            // month 3 becomes "03", giving a node name like "05.03." followed by
                            // the year.
                            String ddd = Integer.toString(ldt.getDayOfMonth());
                            if (ddd.length() == 1)
                                ddd = "0" + ddd;
                            String mmm = Integer.toString(ldt.getMonthValue());
                            if (mmm.length() == 1)
                                mmm = "0" + mmm;
                            String yyy = Integer.toString(ldt.getYear());
                            String justDate = ddd + "." + mmm + "." + yyy;
                            IConceptInt newsDate;
                            IConceptInt newsHead = fundStructureIrRoot.getDirectSuccessor("новости");
                            // The per-day node is reused if one with this name exists, otherwise
                            // it is created with the same meta as news days.
                            if ((newsDate = newsHead.getDirectSuccessor(justDate)) == null) {
                                newsDate = (IConceptInt) newsHead.getGenerator().generateWithName("дата новостей", justDate);
                            }
                            newsDate.getGenerator().generateWithValue("текст новости", warningText);
                        }
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                    } else {
                        String errorMessageText = "Пользователь не является администратором платформы";
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось сформировать новость или предупреждение", errorMessageText);
                        AdmSysHelper.logError(errorMessageText, wikiUser.getName(), new StorageException(errorMessageText), L, this);
                    }
                } catch (Exception ex) {
                    String errorMessageText = "Не удалось сохранить новость/предупреждение";
                    // Logged before the ER status is set; the empty string fills the logError
                    // argument that other branches give a user or request name.
                    AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                }
            } else {
                // Reached for any action not matched above; unlike the other errors this one is
                // logged with no exception.
                AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
                AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
            }
        }
        // The single reply for every outcome, success, ER or unknown action, goes to the sender
        // with the incoming message's UI model attached.
        rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
    }

}
