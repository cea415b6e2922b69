/*
 * Serves two UI actions for section administrators of the personal fund: listing the requests
 * addressed to every section the current user administers, and processing one such request by
 * accepting, returning for rework or rejecting it. runProduction first calls prepareContext, then
 * works with fields inherited from AdmSysSubController (action, wikiUser, fundStructureIrRoot and,
 * for processing, sectionAdmin, sectionName and requestsIrRoot). A request is a concept linked
 * both from the section's "администратор раздела" concept and from its author's "заявки" concept.
 * Processing removes those links, and accepting or rejecting also deletes the request. Each action
 * builds one Json result, turning caught exceptions into an error result and a log entry, and the
 * result is always sent back at the end of runProduction.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.Arrays;
import java.util.Date;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.NewsHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestImplementer;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestUtils;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * actions for personal fund section admins (requests processing and so on)
 */
public final class SectionAdminRequests2 extends AdmSysSubController {

    /**
     * Logger passed to every AdmSysHelper.logError call in this class.
     */
    public static final Logger L = LoggerFactory.getLogger(SectionAdminRequests2.class);

    /**
     * creates new object
     *
     * @param runningService current running service
     */
    public SectionAdminRequests2(final IRunningService runningService, final IInforesource agentInforesource) {
        // The base constructor runs before the action names are added to the inherited actions
        // list.
        super(runningService, agentInforesource);
        // These strings must match the action values compared in runProduction; an action missing
        // here has no branch there and ends in the unknown-request error.
        actions.add("getRequestsForSectionAdmin");
        actions.add("processRequestForFundPublication");
    }

    /**
     * Picks a branch by the action string and fills jsonResult; only one of the error or OK
     * setters decides the final state of the result.
     */
    @Override
    public void runProduction(
            final UiParamsMessage msg,
            final AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc
    ) throws PlatformException {
        // A non-null return is an error message, and then no action runs. The processing branch
        // calls prepareContext again with the first flag set to true.
        final String errorMessage = prepareContext(msg, false, true);

        // Used only when listing, to keep folder contents limited to inforesources in the personal
        // fund.
        final FundFacet ff = IacpaasToolboxImpl.get().fund();
        final Json jsonResult = Json.object();
        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);

        } else if ("getRequestsForSectionAdmin".equals(action)) { // список заявок из разделов, где пользователь - администратор

            // One entry per administered section, holding the section name and its requests array;
            // sections the user does not administer are left out.
            Json sectionsWhereAdmin = Json.array();
            try {
                // A section is included only if wikiUser is the user concept under that section's
                // "администратор раздела" concept.
                for (final IConceptInt section : fundStructureIrRoot.getDirectSuccessorsByMeta("раздел")) {
                    if (wikiUser.is(
                            section
                                    .getDirectSuccessor("администратор раздела")
                                    .getDirectSuccessorByMeta("Структура пользователей и сервисов")
                    )) {
                        Json sectionWhereAdmin = Json.object();
                        sectionWhereAdmin.set("section", section.getName());
                        Json reqs = Json.array();
                        // The requests of a section are the "заявка" successors of its admin
                        // concept, the same links that processing later deletes.
                        IConceptInt[] requests = section
                                .getDirectSuccessor("администратор раздела")
                                .getDirectSuccessorsByMeta("заявка");
                        // Sorts oldest first by each request's "дата" value. If reading a date
                        // throws, that pair is treated as equal.
                        Arrays.sort(requests, (o1, o2) -> {
                            try {
                                return ((Date) o1.getDirectSuccessorByMeta("дата").getValue()).compareTo(
                                        (Date) o2.getDirectSuccessorByMeta("дата").getValue()
                                );
                            } catch (StorageException ex1) {
                                return 0;
                            }
                        });
                        // newest requests first
                        for (int r = requests.length; r > 0; r--) {
                            // Reads the sorted array from the end. For example, with three
                            // requests sorted [oldest, middle, newest], r starts at 3 and index 2
                            // (newest) comes out first.
                            IConceptInt reqHead = requests[r - 1];
                            IConceptInt reqContents;
                            // Only requests that have the fund-publication contents path are
                            // listed. Others are skipped without notice, which is why "type" below
                            // is always "publication".
                            if ((reqContents = reqHead.getSuccessor("содержимое заявки / заявка на модификацию " +
                                    "фонда / заявка на перемещение объекта пользователя в Фонд")) != null) {
                                Json reqHeadJson = Json.object();
                                reqHeadJson.set("request", reqHead.getName());
                                // The date is formatted without seconds. A "modify" action resets
                                // this date to now, so a returned request moves to the top.
                                reqHeadJson.set("date", DataConverter.date2strNoSec(
                                        ((Date) reqHead.getDirectSuccessorByMeta("дата")
                                                .getValue())
                                ));
                                // authorId is the name of the author's user concept, while
                                // authorFIO is read from that user's ФИО successor.
                                reqHeadJson.set(
                                        "authorId",
                                        reqHead.getDirectSuccessorByMeta("Структура пользователей и сервисов").getName()
                                );
                                reqHeadJson.set(
                                        "authorFIO",
                                        (Object) reqHead.getSuccessorByMeta("Структура пользователей и сервисов / ФИО")
                                                .getValue()
                                );
                                reqHeadJson.set("reason", (Object) reqHead.getDirectSuccessorByMeta("обоснование заявки")
                                        .getValue()
                                );
                                reqHeadJson.set("type", "publication");
                                // Status is the value of the first child of "статус". The "modify"
                                // action replaces this child, so the listing shows the new status.
                                reqHeadJson.set("status", (Object) reqHead
                                        .getDirectSuccessorByMeta("статус")
                                        .getDirectSuccessors()[0]
                                        .getValue()
                                );

                                Json jsonRequestDetails = Json.object();
                                // Access is "private" only when a "приватный" successor is present
                                // in the request contents.
                                jsonRequestDetails.set(
                                        "access",
                                        (reqContents.getDirectSuccessor("приватный") != null) ? "private" : "public"
                                );
                                jsonRequestDetails.set(
                                        "section",
                                        reqContents.getDirectSuccessorByMeta("раздел").getName()
                                );
                                // The item offered for publication. A ROOT concept is a whole
                                // inforesource; anything else is treated as a folder.
                                IConceptInt userItem = reqContents.getDirectSuccessorByMeta("Язык ИРУО");
                                if (userItem.getType() == ConceptType.ROOT) {
                                    IInforesource userIr = userItem.getInforesource();
                                    // For a single inforesource the details carry its full path
                                    // and code directly.
                                    jsonRequestDetails.set("path", InforesourcePathes.getInforesourceFullName(userIr));
                                    jsonRequestDetails.set("id", ((IInforesourceInt) userIr).getCode());
                                } else {
                                    Json suArray = Json.array();
                                    // Gathers the folder's sub-inforesources and keeps only those
                                    // the fund facet reports as being in the personal fund, so
                                    // folder content outside it is not shown.
                                    for (final IInforesourceInt ir : AdmSysHelper.gatherSubIrs(userItem, null)) {
                                        if (ff.isInforesourceInPersonalFund(ir)) {
                                            Json irInfo = Json.object();
                                            irInfo.set("path", InforesourcePathes.getInforesourceFullName(ir));
                                            irInfo.set("id", ir.getCode());
                                            suArray.add(irInfo);
                                        }
                                    }
                                    // The folder is described by its concept name plus the
                                    // filtered inforesource list, under the "folder" key instead
                                    // of "path" and "id".
                                    final Json fldr = Json.object();
                                    fldr.set("name", userItem.getName());
                                    fldr.set("irs", suArray);
                                    jsonRequestDetails.set("folder", fldr);
                                }
                                reqHeadJson.set("details", jsonRequestDetails);

                                reqs.add(reqHeadJson);
                            }
                        }
                        sectionWhereAdmin.set("requests", reqs);
                        sectionsWhereAdmin.add(sectionWhereAdmin);
                    }
                }
                // The OK status and the result are set only after every section has been
                // processed. An exception anywhere in the loop drops all partial results in favour
                // of the error.
                AdmSysHelper.setJsonResultOK(jsonResult, null);
                jsonResult.set("result", sectionsWhereAdmin);

            } catch (Exception ex) {
                // Catches every exception from the listing, including ones raised by missing
                // successors, and reports it with the exception attached.
                String errorMessageText = "Не удалось извлечь список заявок администратору раздела";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }

        } else if ("processRequestForFundPublication".equals(action)) { // обработка заданной заявки от пользователя. действия:
            // одобрить публикацию
            // вернуть пользователю на доработку с указанной причиной
            // отклонить заявку с указанием причины

            try {
                // Prepares the context again with the first flag set to true before sectionAdmin,
                // sectionName and requestsIrRoot are used. A non-null result is sent as an error.
                final String requestContextError = prepareContext(msg, true, true);
                // Reports a failed second context preparation as an action error without logging
                // it.
                if (requestContextError != null) {
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие с заявкой", requestContextError);
                } else if (wikiUser.is(sectionAdmin)) {

                    // Reached only when the current user is the section administrator prepared for
                    // this request; the request type selects the switch branch below.
                    String subAction = msg.getParam("type");
                    // The comment defaults to empty and is trimmed. It is used in the author's
                    // message for "modify" and "delete", and "modify" also stores it.
                    String requestCommentStr = msg.getParam("comment", "").trim();

                    String request = msg.getParam("request");

                    // The request is looked up by name among the direct successors of the requests
                    // root.
                    IConceptInt reqHead =
                            requestsIrRoot.getDirectSuccessor(request);

                    // The request must exist and also be linked under the named section's admin
                    // concept; otherwise it is reported as not found, even if it exists elsewhere.
                    if (null != reqHead
                            && null != fundStructureIrRoot.getDirectSuccessor(sectionName)
                            .getDirectSuccessor("администратор раздела")
                            .getDirectSuccessor(request)
                    ) {

                        // The author's user concept, used for notifications, the returned e-mail
                        // and removing the author's link to the request.
                        IConceptInt requestUser =
                                reqHead.getDirectSuccessorByMeta("Структура пользователей и сервисов");

                        // A null "type" makes the String switch throw, and the outer catch handles
                        // it. Any other unknown value falls to the default case, which sets an
                        // error result.
                        switch (subAction) {

                            case "accept":  // одобрить публикацию

                                // Only an empty report takes the success branch. Any other text
                                // becomes the message of the logged StorageException, and the
                                // request stays untouched.
                                String publishReport =
                                        new RequestImplementer(runningService, agentInforesource)
                                                .publishToFund(msg, reqHead);

                                if ("".equals(publishReport)) {

                                    // The author is notified both by personal message and by
                                    // e-mail.
                                    String msgText = RequestUtils.getRequestInstructiveTitle(reqHead) +
                                            " одобрена администратором проекта и реализована.";
                                    UserUtils.createPersonalMessageAndEmail(
                                            "Ваша " + msgText,
                                            requestUser
                                    );

                                    // Creates a news item naming the section and the published
                                    // item, taken from the request's contents.
                                    new NewsHelper(runningService, agentInforesource).createNews(
                                            msg,
                                            "В раздел '" + sectionName + "' добавлено новое содержимое: " +
                                                    reqHead
                                                            .getSuccessor("содержимое заявки / заявка " +
                                                                    "на модификацию фонда / заявка на перемещение объекта пользователя в Фонд")
                                                            .getDirectSuccessorByMeta("Язык ИРУО").getName()
                                    );

                                    // Removes the link from the section admin concept to the
                                    // request so it no longer appears in the listing. Only the
                                    // first matching relation is deleted.
                                    for (final IRelationInt r :
                                            fundStructureIrRoot
                                                    .getDirectSuccessor(sectionName)
                                                    .getDirectSuccessor("администратор раздела")
                                                    .getOutcomingRelations()
                                    ) {
                                        if (r.getEnd().equals(reqHead)) {
                                            r.delete();
                                            break;
                                        }
                                    }

                                    // Also removes the author's "заявки" link. The request concept
                                    // itself is deleted only after both links are gone.
                                    for (final IRelationInt r :
                                            requestUser.getDirectSuccessor("заявки").getOutcomingRelations()
                                    ) {
                                        if (reqHead.equals(r.getEnd())) {
                                            r.delete();
                                            break;
                                        }
                                    }

                                    reqHead.delete();

                                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                                    // The author's e-mail is returned alongside the OK status.
                                    jsonResult.set(
                                            "user-email",
                                            (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue()
                                    );

                                } else {
                                    // The request keeps its links and status, so the administrator
                                    // can retry the acceptance.
                                    String errorMessageText = "Ошибка при реализации заявки: не удалось переместить " +
                                            "объект пользователя в раздел Фонда (заявка не удалена)";
                                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось одобрить заявку", errorMessageText);
                                    AdmSysHelper.logError(errorMessageText, request, new StorageException(publishReport), L, this);
                                }
                                break;

                            case "modify":  // вернуть пользователю на доработку с указанной причиной

                                // Sets the date to now, then swaps the single status child for a
                                // generated copy with the "sent for rework" status. The delete
                                // must come first, because the listing reads child [0].
                                reqHead.getDirectSuccessorByMeta("дата").getEditor().setValue(new Date());
                                reqHead.getDirectSuccessorByMeta("статус").getDirectSuccessors()[0].delete();
                                reqHead.getDirectSuccessorByMeta("статус").getGenerator()
                                        .generateCopy("отправлена на доработку");

                                IConceptInt comment;
                                // Overwrites an existing rework comment, or generates one when
                                // none exists, so the request holds at most one such comment.
                                if ((comment = reqHead.getDirectSuccessorByMeta("комментарий для доработки")) != null) {
                                    comment.getEditor().setValue(requestCommentStr);
                                } else {
                                    reqHead.getGenerator().generateWithValue(
                                            "комментарий для доработки", requestCommentStr
                                    );
                                }

                                // The comment text is embedded in the author's message, so an
                                // empty comment leaves empty parentheses.
                                String msgText = RequestUtils.getRequestInstructiveTitle(reqHead) +
                                        " отправлена администратором раздела на доработку (комментарий: " +
                                        requestCommentStr + ").";
                                UserUtils.createPersonalMessageAndEmail("Ваша " + msgText, requestUser);

                                // Only the section admin's link is removed. The request and the
                                // author's link remain, so the request drops out of the admin's
                                // listing but stays with the author.
                                for (final IRelationInt r :
                                        fundStructureIrRoot
                                                .getDirectSuccessor(sectionName)
                                                .getDirectSuccessor("администратор раздела")
                                                .getOutcomingRelations()
                                ) {
                                    if (r.getEnd().equals(reqHead)) {
                                        r.delete();
                                        break;
                                    }
                                }

                                // Returns OK and the author's e-mail, as the other two branches
                                // do.
                                AdmSysHelper.setJsonResultOK(jsonResult, null);
                                jsonResult.set(
                                        "user-email",
                                        (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue());

                                break;

                            case "delete":  // отклонить заявку с указанием причины

                                // Reuses msgText declared in the "modify" case, which is allowed
                                // because the whole switch shares one scope. Unlike the other
                                // branches, the message has no "Ваша " prefix.
                                msgText = RequestUtils.getRequestInstructiveTitle(reqHead) +
                                        " отклонена администратором раздела (комментарий: " +
                                        requestCommentStr + ").";
                                UserUtils.createPersonalMessageAndEmail(msgText, requestUser);

                                // Unlinks the request from the section admin, in the same way as
                                // the other two branches.
                                for (final IRelationInt r :
                                        fundStructureIrRoot
                                                .getDirectSuccessor(sectionName)
                                                .getDirectSuccessor("администратор раздела")
                                                .getOutcomingRelations()
                                ) {
                                    if (r.getEnd().equals(reqHead)) {
                                        r.delete();
                                        break;
                                    }
                                }

                                // The author's link is found with getOutcomingRelation rather than
                                // a loop, and the request is deleted after both links are removed.
                                requestUser
                                        .getDirectSuccessorByMeta("заявки")
                                        .getOutcomingRelation(reqHead)
                                        .delete();
                                reqHead.delete();

                                AdmSysHelper.setJsonResultOK(jsonResult, null);
                                jsonResult.set(
                                        "user-email",
                                        (Object) requestUser.getDirectSuccessorByMeta("e-mail").getValue()
                                );

                                break;

                            default:
                                // Any non-null type other than the three handled ones gets an
                                // error result, but nothing is logged.
                                AdmSysHelper.setJsonResultER(
                                        jsonResult,
                                        "Не удалось выполнить действие с заявкой",
                                        "Неизвестный тип действия с заявкой"
                                );
                                break;
                        }

                    } else {
                        // Covers both a missing request and a request that is not linked to this
                        // section's administrator.
                        String errorMessageText = "Заявка не найдена";
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие с заявкой", errorMessageText);
                        AdmSysHelper.logError(errorMessageText, request, null, L, this);
                    }

                } else {
                    // The log entry records the user's name instead of a request name.
                    String errorMessageText = "Пользователь не является администратором раздела";
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие с заявкой", errorMessageText);
                    AdmSysHelper.logError(errorMessageText, wikiUser.getName(), null, L, this);
                }

            } catch (Exception ex) {
                // Any exception from the switch, the lookups or a null type ends here, and the
                // exception is attached to the result.
                String errorMessageText = "Не удалось обработать заявоку администратору раздела";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }

        } else {
            // Reached for an action name not handled here; the same text goes to the result and
            // the log.
            AdmSysHelper.setJsonResultER(
                    jsonResult,
                    "Не удалось выполнить действие",
                    "Получен неизвестный запрос"
            );
            AdmSysHelper.logError(
                    "Не удалось выполнить действие",
                    "Получен неизвестный запрос",
                    null,
                    L,
                    this
            );
        }

        // Every branch ends here, so one reply is sent for each message unless the first
        // prepareContext call throws.
        rc.uiReturnJsonResultMessage
                .create(rc.getSender(), msg.getUIAbstractModel())
                .setResult(jsonResult);
    }
}
