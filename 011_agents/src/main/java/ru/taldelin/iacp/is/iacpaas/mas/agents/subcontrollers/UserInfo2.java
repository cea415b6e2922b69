/*
 * Answers UI requests about the current user with a JSON result: whether they are project or
 * section administrator, counts of their messages and requests, their storage usage against
 * quotas, and whether those quotas are reached. runProduction first calls prepareContext and only
 * dispatches on the action string when that returns null. Each branch fills one Json object, which
 * ends with an OK or error marker from AdmSysHelper. That object is then always sent back to the
 * requesting UI, whether the action succeeded or failed.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class UserInfo2 extends AdmSysSubController {
    public static final Logger L = LoggerFactory.getLogger(UserInfo2.class);

    public UserInfo2(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        // These names must match the strings compared in runProduction's dispatch, so adding an
        // action means changing both places.
        actions.add("getUserAdminInfo");
        actions.add("getUserCounters");
        actions.add("getUserFundAmounts");
        actions.add("addNewUser");
        actions.add("checkUserLimits");
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
        // A non-null return stops all action handling, and only the error result is sent.
        String errorMessage = prepareContext(msg, false, true);
        Json jsonResult = Json.object();
        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
        } else if ("getUserAdminInfo".equals(action)) {
            // где пользователь является администратором проекта или раздела
            Json sectionsWhereAdmin = Json.array();
            try {
                // добавляем информацию об администраторе проекта
                if(wikiUser.is(projectAdmin)) {
                    // Stored as the strings "true" or "false", not JSON booleans, unlike the
                    // reachedIrLimit and reachedStorageLimit flags further down.
                    jsonResult.set("isProjectAdmin", "true");
                } else {
                    jsonResult.set("isProjectAdmin", "false");
                }

                for (IConceptInt section : fundStructureIrRoot.getDirectSuccessorsByMeta("раздел")) {
                    // A user counts as a section admin when they match the user node under that
                    // section's "администратор раздела" child. If a section lacks that child,
                    // getDirectSuccessor can return null (see the null check in getUserCounters).
                    // The resulting exception is caught below and fails the whole action, not just
                    // that section.
                    if (wikiUser.is(section.getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов"))) {
                        // добавляем информацию об администраторе раздела
                        sectionsWhereAdmin.add(section.getName());
                    }
                }

                jsonResult.set("sectionAdmin", sectionsWhereAdmin);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось извлечь список заявок администратору раздела";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }

        } else if ("getUserCounters".equals(action)) {
            // новые/всего сообщения
            // на доработке/всего заявки
            try {// обработка сообщений
                long messagesAllCount = 0;
                for (IConceptInt messagesDate : wikiUser.getDirectSuccessor("личные сообщения").getDirectSuccessorsByMeta("дата личных сообщений")) {
                    // Each date node holds that day's messages as outgoing relations, so the total
                    // is their sum: two dates with 3 and 2 relations give messagesAll = 5.
                    messagesAllCount += messagesDate.getOutcomingRelationsAmount();
                }
                jsonResult.set("messagesAll", messagesAllCount);
                // The cast selects the Object overload of set, so the stored value is passed
                // through in whatever type getValue returns.
                jsonResult.set("messagesNew", (Object) wikiUser.getDirectSuccessor("личные сообщения").getDirectSuccessorByMeta("количество новых сообщений").getValue());

                // обработка заявок в целом
                IConceptInt[] userRequests = wikiUser.getDirectSuccessor("заявки").getDirectSuccessors();
                // Counts every direct successor of "заявки", whatever its meta.
                jsonResult.set("requestsAll", userRequests.length);
                long requestsReworkCount = 0;
                for (IConceptInt userRequest : userRequests) {
                    // A request is in rework when its status node has a direct successor named
                    // "отправлена на доработку". Any other status leaves the count unchanged.
                    if (userRequest.getDirectSuccessor("статус").getDirectSuccessor("отправлена на доработку") != null) {
                        requestsReworkCount++;
                    }
                }
                jsonResult.set("requestsRework", requestsReworkCount);

                // добавляем информацию об администраторе проекта
                if(wikiUser.is(projectAdmin)) {
                    // The key is only present for project admins, so clients must treat a missing
                    // requestsToProjectAdmin as "not applicable" rather than zero.
                    jsonResult.set("requestsToProjectAdmin", fundStructureIrRoot.getDirectSuccessor("администратор проекта").getDirectSuccessorsByMeta("заявка").length);
                }

                // добавляем информацию об администраторе раздела
                Json requestsInSections = Json.array();
                // Uses the same admin test as getUserAdminInfo. For each section the user
                // administers, it emits an object pairing the section name with the number of
                // "заявка" nodes under its admin node.
                for (IConceptInt section : fundStructureIrRoot.getDirectSuccessorsByMeta("раздел")) {
                    if (wikiUser.is(section.getDirectSuccessor("администратор раздела").getDirectSuccessorByMeta("Структура пользователей и сервисов"))) {
                        // добавляем информацию об администраторе раздела
                        requestsInSections.add(Json.object().set("section", section.getName())
                                .set("requests", section.getDirectSuccessor("администратор раздела").getDirectSuccessorsByMeta("заявка").length));
                    }
                }
                jsonResult.set("sectionRequests", requestsInSections);

                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось выполнить подсчёт сообщений и заявок";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }

        } else if ("getUserFundAmounts".equals(action)) {
            // моё хранилище: irs/irs limit; volume/volume limit
            try {
                // A single call yields both the resource count and the total storage size. Both
                // are reported beside their quotas, which are fetched separately.
                UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(wikiUser);
                jsonResult.set("irsCount", uss.irCount);
                jsonResult.set("irsCountQuota", UserUtils.getIrLimit(wikiUser));
                jsonResult.set("myFundSize", uss.storageSize);
                jsonResult.set("myFundSizeQuota", UserUtils.getStorageLimit(wikiUser));
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось выполнить подсчёт сообщений и заявок";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }

        } else if ("addNewUser".equals(action)) {
            AdmSysHelper.setJsonResultOK(jsonResult, null);
        } else if ("checkUserLimits".equals(action)) {
            // получаем для пользователя значения лимитов
            try {
                UserUtils.UserStorageSizes uss = UserUtils.getUserStorageSizes(wikiUser);

                // проверяем на превышение лимита количества ИР
                short irLimit = UserUtils.getIrLimit(wikiUser);
                // A limit of -1 is treated as unlimited, so the flag is false whatever the usage.
                if (irLimit == -1) {
                    jsonResult.set("reachedIrLimit", false);
                } else {
                    // The comparison uses >=, so reaching the limit exactly counts as reached: 10
                    // resources with a limit of 10 gives true.
                    jsonResult.set("reachedIrLimit", uss.irCount >= irLimit);
                }

                // проверяем на превышение лимита размера хранилища
                long storageSizeLimit = UserUtils.getStorageLimit(wikiUser);
                // The same -1 rule applies to the storage limit as to the resource limit.
                if (storageSizeLimit == -1) {
                    jsonResult.set("reachedStorageLimit", false);
                } else {
                    jsonResult.set("reachedStorageLimit", uss.storageSize >= storageSizeLimit);
                }
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось выяснить лимит на число ИР для пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, "<неприменимо>", ex, L, this);
            }
        } else {
            // Any action string not matched above ends here, with both an error result and a log
            // entry.
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
        }

        // отправляем результат
        rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
    }
}
