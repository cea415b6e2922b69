/*
 * Serves two UI actions on the requests kept under the current user's "заявки" concept: listing
 * them as JSON and deleting one by name. The constructor registers both action names.
 * runProduction first calls prepareContext, and a non-null error from it skips every action
 * branch. Otherwise the inherited action field picks a branch, and each branch fills one Json
 * result object through AdmSysHelper. Whichever path ran, one reply message carrying that object
 * is created for the sender at the end.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.Arrays;
import java.util.Date;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

public final class UserRequests2 extends AdmSysSubController {
    public static final Logger L = LoggerFactory.getLogger(UserRequests2.class);

    /**
     * Each name added here is also matched literally in runProduction; a name registered without a
     * matching branch would reach the final else and be reported as an unknown request.
     */
    public UserRequests2(IRunningService service, IInforesource agentInforesource) {
        super(service, agentInforesource);
        actions.add("getUserRequestsList");
        actions.add("deleteUserRequest");
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        // A non-null return means the context could not be prepared; the check below turns it into
        // an error result before action or wikiUser is read.
        String errorMessage = prepareContext(msg, false, true);
        Json jsonResult = Json.object();
        // Created up front but attached to the result only after the whole listing loop succeeds.
        Json jsonRequestsArray = Json.array();
        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
        } else if ("getUserRequestsList".equals(action)) {
            try {
                // A missing "заявки" successor yields null here, so the chained call throws and
                // the catch below reports a listing error.
                IConceptInt[] requests = wikiUser.getDirectSuccessor("заявки").getDirectSuccessors();
                // Sorts ascending by the "дата" value, and the existing stable order is kept for
                // ties. For example, 5 Jan, 1 Mar and 10 Feb become 5 Jan, 10 Feb, 1 Mar. A
                // StorageException makes the pair compare as equal instead of aborting the sort.
                Arrays.sort(requests, (o1, o2) -> {
                    try {
                        return ((Date)o1.getDirectSuccessorByMeta("дата").getValue()).compareTo(((Date)o2.getDirectSuccessorByMeta("дата").getValue()));
                    } catch (StorageException ex1) {
                        return 0;
                    }
                });
                // walk from the latest request to the earliest
                for (int r = requests.length; r > 0; --r) {
                    // Reading index r - 1 keeps access in range: for three requests r runs 3, 2, 1
                    // and reads indexes 2, 1, 0. With no requests the body never runs and an empty
                    // "requests" array is returned.
                    IConceptInt request = requests[r - 1];

                    // These traces only log the request's incoming relations for diagnosis;
                    // a request without a status is then skipped.
                    if (request.getDirectSuccessor("статус") == null) {
                        L.trace("НЕТ СТАТУСА - ВЕРХ");
                        L.trace("ВХОДЯЩИХ в КОРЕНЬ заявки - " + request.getIncomingRelations().length);
                        if (request.getIncomingRelations().length > 1) {
                            // The length check above guarantees index 1 exists; this logs where
                            // the second incoming relation of the request comes from.
                            L.trace("2е ВХОДЯЩЕЕ в КОРЕНЬ заявки - " + ((IConceptInt)request.getIncomingRelations()[1].getBegin()).getIncomingRelations()[0].getBegin());
                        }
                        continue;
                    }

                    // A status concept that exists but has no children is skipped in the same way
                    // as a missing one.
                    if (request.getDirectSuccessor("статус").getDirectSuccessors().length == 0) {
                        L.trace("НЕТ СТАТУСА - НИЗ");
                        L.trace("ВХОДЯЩИХ в КОРЕНЬ заявки - " + request.getIncomingRelations().length);
                        if (request.getIncomingRelations().length > 1) {
                            L.trace("2е ВХОДЯЩЕЕ в КОРЕНЬ заявки - " + ((IConceptInt)request.getIncomingRelations()[1].getBegin()).getIncomingRelations()[0].getBegin());
                        }
                        continue;
                    }
                    // Only the first child of "статус" is read as the status string; any further
                    // children are ignored.
                    String status = (String) request.getDirectSuccessor("статус").getDirectSuccessors()[0].getValue();
                    String date = DataConverter.date2strNoSec((Date) request.getDirectSuccessorByMeta("дата").getValue());
                    // Only the first child of "содержимое заявки" decides the request kind; kinds
                    // other than the two names checked below add nothing to the list.
                    IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки").getDirectSuccessors()[0];
                    if ("заявка на модификацию фонда".equals(requestContents.getName())) {
                        // Within this kind, only the sub-kind compared on the next line produces
                        // an entry, tagged "publication"; other sub-kinds are dropped.
                        IConceptInt requestSubContents = requestContents.getDirectSuccessors()[0];
                        if ("заявка на перемещение объекта пользователя в Фонд".equals(requestSubContents.getName())) {
                            Json jsonRequest = Json.object();
                            jsonRequest.set("request", request.getName());
                            jsonRequest.set("type", "publication");
                            jsonRequest.set("date", date);
                            jsonRequest.set("status", status);
                            jsonRequest.set("reason", (Object) request.getDirectSuccessorByMeta("обоснование заявки").getValue());
                            jsonRequest.set("comment", (Object) request.getDirectSuccessorByMeta("комментарий для доработки").getValue());
                            Json jsonRequestDetails = Json.object();
                            jsonRequestDetails.set("section", requestSubContents.getDirectSuccessorByMeta("раздел").getName());
                            IConcept userItem = requestSubContents.getDirectSuccessorByMeta("Язык ИРУО");
                            jsonRequestDetails.set("userItemName", userItem.getName());
                            // A ROOT concept stands for a whole inforesource, so its code and
                            // inforesource path are sent. Any other concept gets only a folder
                            // path and no "id" key.
                            if (userItem.getType() == ConceptType.ROOT) {
                                jsonRequestDetails.set("id", ((IInforesourceInt)userItem.getInforesource()).getCode());
                                jsonRequestDetails.set("path", InforesourcePathes.getInforesourceFullName(userItem.getInforesource()));
                            } else {
                                jsonRequestDetails.set("path", InforesourcePathes.getFolderFullName(userItem));
                            }
                            // Access type depends only on whether a "приватный" successor is
                            // present; if it is absent, the request is reported as public.
                            if (requestSubContents.getDirectSuccessor("приватный") != null) {
                                jsonRequestDetails.set("accessType", "private");
                            } else {
                                jsonRequestDetails.set("accessType", "public");
                            }
                            jsonRequest.set("details", jsonRequestDetails);
                            jsonRequestsArray.add(jsonRequest);
                        }
                    } else if ("заявка на получение доступа к разделу".equals(requestContents.getName())) {
                        // Access requests without a "новый раздел" successor are skipped rather
                        // than reported.
                        IConceptInt requestSubContents = requestContents.getDirectSuccessor("новый раздел");
                        if (null != requestSubContents) {
                            Json jsonRequest = Json.object();
                            jsonRequest.set("request", request.getName());
                            jsonRequest.set("type", "new_section");
                            jsonRequest.set("date", date);
                            jsonRequest.set("status", status);
                            jsonRequest.set("reason", (Object) request.getDirectSuccessorByMeta("обоснование заявки").getValue());
                            jsonRequest.set("comment", (Object) request.getDirectSuccessorByMeta("комментарий для доработки").getValue());
                            Json jsonRequestDetails = Json.object();
                            jsonRequestDetails.set("section", (Object) requestSubContents.getDirectSuccessorByMeta("название нового раздела").getValue());
                            jsonRequestDetails.set("desc", (Object) requestSubContents.getDirectSuccessorByMeta("описание нового раздела").getValue());
                            jsonRequest.set("details", jsonRequestDetails);
                            jsonRequestsArray.add(jsonRequest);
                        }
                    }
                }
                // The array is set only here, so a failure midway never sends a partial list.
                jsonResult.set("requests", jsonRequestsArray);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                errorMessage = "Не удалось сгенерировать список заявок пользователя";
                L.error("ОШИБКА: " + errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("deleteUserRequest".equals(action)) {
            // If the parameter is absent, the name comparison below never matches, and the
            // not-found error is returned.
            String request = msg.getParam("request");
            boolean requestDeleted = false;
            try {
                for (IConceptInt reqHead : wikiUser.getDirectSuccessor("заявки").getDirectSuccessors()) {
                    // Only the first request with a matching name is deleted; the loop stops
                    // there, so any later duplicates stay.
                    if (reqHead.getName().equals(request)) {
                        reqHead.delete();
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                        requestDeleted = true;
                        break;
                    }
                }
                // The flag separates "no such request" from a failure during lookup or deletion,
                // which the catch handles instead.
                if (!requestDeleted) {
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось удалить заявку", "Не удалось найти для удаления заявку с id = " + request);
                }
            } catch (Exception ex) {
                errorMessage = "Не удалось удалить заявку с id = " + request;
                L.error("ОШИБКА: " + errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            // Besides the error result, an unknown action is also logged.
            AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
        }

        // Runs for every branch, so the sender always gets exactly one reply, whether it holds an
        // OK or an error result.
        rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
    }
}
