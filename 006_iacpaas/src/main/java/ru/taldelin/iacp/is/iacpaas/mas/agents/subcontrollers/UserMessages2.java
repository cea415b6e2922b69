/*
 * Handles the current user's personal-message requests from the user interface. It can list
 * messages grouped by date, delete one message, delete all messages of one date or of every date,
 * and send a message to another user found by e-mail. runProduction first calls prepareContext,
 * which sets the action and wikiUser fields that every branch reads, then picks a branch by
 * action. Each branch writes an OK or error status into one Json object and catches its own
 * exceptions, so a failed branch still reaches the reply sent by the last line. Messages are
 * stored under the user's "личные сообщения" concept, with one child per date whose children are
 * the messages.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class UserMessages2 extends AdmSysSubController {
    public static final Logger L = LoggerFactory.getLogger(UserMessages2.class);

    public UserMessages2(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        // These names must match the strings compared in runProduction; a name added here without
        // a matching branch falls into the unknown-request error.
        actions.add("getUserMessages");
        actions.add("deleteAllUserMessages");
        actions.add("deleteDateUserMessages");
        actions.add("deleteUserMessage");
        actions.add("sendUserMessage");
    }
    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc)
            throws PlatformException {

        Json jsonResult = Json.object();
        // A non-null result means the context could not be prepared, and that message is returned
        // without any action being run.
        String errorMessage = prepareContext(msg, false, true);

        // The storage facet is used only for switchCode, which converts message ids between the
        // form stored in the concepts and the form exchanged with the client.
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult,
                    "Не удалось выполнить действие", errorMessage);
        } else if ("deleteUserMessage".equals(action)) {
            // Both parameters are required; if either is missing, msgFound stays false and the
            // not-found error is returned.
            String deletedMessageIdStr = msg.getParam("message_id");
            String deletedMessageDateStr = msg.getParam("messages_date");
            try {
                boolean msgFound = false;
                if (deletedMessageIdStr != null && deletedMessageDateStr != null) {
                    // The id was passed through switchCode when getUserMessages sent it out, so
                    // the same conversion is applied here before comparing with stored messages. A
                    // non-numeric id makes parseLong throw, which ends in the catch block.
                    long deletedMessage = sf.switchCode(Long.parseLong(deletedMessageIdStr));
                    IConceptInt userMessagesDate =
                            wikiUser.getDirectSuccessor("личные сообщения")
                                    .getDirectSuccessor(deletedMessageDateStr);
                    for (IConceptInt userMessage : userMessagesDate.getDirectSuccessors()){
                        if (userMessage.is(deletedMessage)) {
                            userMessage.delete();
                            // Once the last message of a date is removed, the empty date node is
                            // deleted too, so every remaining date holds at least one message.
                            if (userMessagesDate.getDirectSuccessors().length == 0) {
                                userMessagesDate.delete();
                            }
                            AdmSysHelper.setJsonResultOK(jsonResult, null);
                            msgFound = true;
                            // Stops at the first match, so the loop does not go on over the array
                            // after a deletion.
                            break;
                        }
                    }
                }
                if (!msgFound) {
                    AdmSysHelper.setJsonResultER(jsonResult,
                            "Не удалось удалить выбранное сообщение",
                            "Не удалось найти сообщение пользователя для удаления");
                }
            } catch (Exception ex) {
                String errorMessageText = "Не удалось удалить выбранное сообщение";
                AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
            }
        } else if ("deleteDateUserMessages".equals(action)) {
            String deletedMessagesDateStr = msg.getParam("messages_date");
            try {
                if (deletedMessagesDateStr != null) {
                    IConceptInt deletedMessagesDate =
                            wikiUser.getDirectSuccessor("личные сообщения").getSuccessor(deletedMessagesDateStr);
                    // A date that is not found is logged and reported with its name instead of
                    // failing silently.
                    if(deletedMessagesDate != null){
                        deletedMessagesDate.delete();
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                    } else {
                        String errorMessageText = "Не найдена дата "+deletedMessagesDateStr;
                        AdmSysHelper.logError("Не удалось удалить сообщения за дату", errorMessageText, null, L, this);
                        AdmSysHelper.setJsonResultER(jsonResult, "Не удалось удалить сообщения за некоторую дату", errorMessageText);
                    }
                } else {
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось удалить сообщения за некоторую дату", "Не получена дата");
                }
            } catch (Exception ex) {
                String errorMessageText = "Ошибка: не удалось удалить сообщения за выбранную дату";
                AdmSysHelper.logError("Не удалось удалить сообщения за дату", errorMessageText, ex, L, this);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
            }
        } else if ("deleteAllUserMessages".equals(action)) {
            try {
                IConceptInt personalMessages =
                        wikiUser.getSuccessor("личные сообщения");
                if (personalMessages != null) {
                    // Only the children of the container are deleted; the "личные сообщения"
                    // concept itself remains, so later messages can still be added under it.
                    for (IConceptInt personalMessagesDate : personalMessages.getDirectSuccessors()) {
                        personalMessagesDate.delete();
                    }
                    AdmSysHelper.setJsonResultOK(jsonResult, null);
                } else {
                    // Reached when the user has no "личные сообщения" concept at all; this is
                    // reported as an error, not as an empty success.
                    String errorMessageText = "Не удалось найти личные сообщения у пользователя "+wikiUser.getName();
                    AdmSysHelper.logError("Не удалось удалить все сообщения", errorMessageText, null, L, this);
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось удалить все сообщения", errorMessageText);
                }
            } catch (Exception ex) {
                String errorMessageText = "Не удалось найти личные сообщения";
                AdmSysHelper.logError("Не удалось удалить все сообщения", errorMessageText, ex, L, this);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
            }
        } else if ("getUserMessages".equals(action)) {
            try {
                // The generator cast is needed so that the new-message counter can be created
                // further down if it is missing.
                IConceptGenerator messages = (IConceptGenerator) wikiUser.getDirectSuccessor("личные сообщения");
                long unseenMessagesCount = 0;
                Json messagesContainer = Json.object();
                Json jsonMessageDatesArray = Json.array();
                // Dates are listed only when at least one date exists and the first date holds a
                // message; otherwise the reply carries an empty dates array and a count of 0.
                if (messages != null
                        && ((IConceptInt) messages).getDirectSuccessorsByMeta("дата личных сообщений").length > 0
                        && ((IConceptInt) messages).getDirectSuccessorsByMeta("дата личных сообщений")[0]
                            .getDirectSuccessors().length > 0) {
                    IConcept unseenMessagesCountC =
                            ((IConceptInt) messages).getDirectSuccessorByMeta("количество новых сообщений");
                    if(unseenMessagesCountC != null) {
                        // The stored counter value must be a Long, or the cast throws and the
                        // request ends in the catch block.
                        unseenMessagesCount = (Long) unseenMessagesCountC.getValue();
                    }
                    IConceptInt[] straightMessageDatesList = ((IConceptInt) messages).getDirectSuccessorsByMeta("дата личных сообщений");
                    // newest dates and messages first
                    for(int i = straightMessageDatesList.length - 1; i >= 0; i--){
                        IConceptInt messageDate = straightMessageDatesList[i];
                        Json jsonMessagesInDateArray = Json.array();
                        Json jsonDateInDateContainer = Json.object();
                        IConceptInt[] straightMessagesList = messageDate.getDirectSuccessors();
                        for (int j = straightMessagesList.length -1; j>=0; j--){
                                IConceptInt messageText = straightMessagesList[j];
                                Json messageDetails = Json.object();
                                // The id sent to the client is the switched code, which
                                // deleteUserMessage expects to receive back as message_id.
                                messageDetails.set("id", sf.switchCode(messageText.getId()));
                                // The cast to Object selects the general set overload for whatever
                                // value the message concept holds.
                                messageDetails.set("text", (Object) messageText.getValue());
                                jsonMessagesInDateArray.add(messageDetails);
                        }
                        jsonDateInDateContainer.set("date", messageDate.getName());
                        jsonDateInDateContainer.set("msgs", jsonMessagesInDateArray);
                        jsonMessageDatesArray.add(jsonDateInDateContainer);
                    }
                    // Reading the list resets the counter to 0, creating it if absent. The reply
                    // still reports the count read earlier, so the client sees how many messages
                    // were new before this call.
                    if (((IConceptInt) messages).getDirectSuccessorByMeta("количество новых сообщений") == null) {
                        messages.generateWithValue("количество новых сообщений", 0);
                    } else {
                        ((IConceptInt) messages).getDirectSuccessorByMeta("количество новых сообщений").
                                getEditor().setValue(0);
                    }
                }

                // Always set, even when no messages exist, so the client receives both keys in
                // every successful reply.
                messagesContainer.set("dates", jsonMessageDatesArray);
                messagesContainer.set("new_amount", unseenMessagesCount);
                jsonResult.set("result", messagesContainer);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось отобразить сообщения";
                AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
            }
        } else if ("sendUserMessage".equals(action)) {
            try {
                String otherUserEmail = msg.getParam("other_user_email");
                // Validation failures are thrown as StorageException so that they share the catch
                // block below, which logs them and puts the message into the error result.
                if (otherUserEmail == null) {
                    throw new StorageException("Не получен почтовый адрес");
                }
                IConceptInt otherUser = UserUtils.getUserByEmail(otherUserEmail);
                if (otherUser == null) {
                    throw new StorageException("Получен неизвестный e-mail: "+otherUserEmail);
                }

                String message = msg.getParam("message_text");
                // Null and empty text are both rejected; text made only of spaces is still
                // accepted.
                if (message == null || "".equals(message)) {
                    throw new StorageException("Не задан текст сообщения");
                }
                // The recipient's message names the sender by name and e-mail. It is stored before
                // the sender's copy, so if the second call fails the recipient already has the
                // message while the reply reports an error.
                UserUtils.createPersonalMessageAndEmail("Пользователь "+UserUtils.getUserNameAndEmailAsString(wikiUser)
                        +" отправил Вам сообщение: "+message, otherUser);
                // The sender keeps a record of what was sent and to whom, under their own personal
                // messages.
                UserUtils.createPersonalMessageSelf("Пользователю "+UserUtils.getUserNameAndEmailAsString(otherUser)
                        +" отправлено сообщение: "+message, wikiUser);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось отправить сообщение";
                AdmSysHelper.logError(errorMessageText, "", ex, L, this);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
            }
        } else {
            // Reached for any action string that matches none of the branches above; the request
            // is both reported to the client and logged.
            AdmSysHelper.setJsonResultER(jsonResult,
                    "Не удалось выполнить действие",
                    "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие",
                    "Получен неизвестный запрос", null, L, this);
        }
        // The single reply goes back to the requesting sender with whichever status the chosen
        // branch wrote into jsonResult.
        rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
    }
}
