/*
 * Handles six Fund actions for the current user. It can open a unit from the shared Fund in a
 * viewer or an editor through a per-user shadow service, link or copy that unit into the user's
 * own Fund, or file an access or copy request for it. The constructor registers the action names.
 * runProduction calls the inherited prepareContext first and then branches on the inherited action
 * field, using the inherited wikiUser, wikiUserGen and resultMessage. The viewer and editor
 * branches reply with a window message when they succeed; every other outcome replies with a JSON
 * result.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ServiceImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestCreator;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * A sub-controller that adds its action names to the inherited actions list and carries them out
 * in runProduction; hasLinkToIrInMyFund supports only the link action.
 */
public final class FundContents2User extends AdmSysSubController {

    public static final Logger L = LoggerFactory.getLogger(FundContents2User.class);

    // используется для привязки названий действий с их реализацией
    public FundContents2User(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        // Each name added here is compared with equals against action in runProduction, so the
        // spelling in both places must match exactly or the request falls into the final
        // unknown-request branch.
        actions.add("viewFundStorageUnit");
        actions.add("editFundStorageUnit");
        actions.add("linkStorageUnitFromFundToMyFund");
        actions.add("copyStorageUnitFromFundToMyFund");
        actions.add("requestLinkStorageUnitFromFundToMyFund");
        actions.add("requestCopyStorageUnitFromFundToMyFund");
    }

    // реализация действий
    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {

        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Only the view and edit branches clear this flag after they succeed, because they have
        // already sent a window message and must not also send a JSON result.
        boolean sendMsgWithJsonResult = true;

        // A non-null return is treated as a failure message, and no action branch runs; the JSON
        // error built from it is sent at the end.
        String errorMessage = super.prepareContext(msg, false, true);

        // The path is used only in error log entries; the id defaults to "0" and is parsed as a
        // long in each branch, so a non-numeric id throws NumberFormatException, which that
        // branch's catch reports.
        String fundItemPath = msg.getParam("path", "");
        String fundItemId = msg.getParam("id", "0");

        Json jsonResult = Json.object();

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        MasFacetImpl mfi = ((MasFacetImpl) IacpaasToolboxImpl.get().mas());

        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
        } else if ("viewFundStorageUnit".equals(action)) {
            try {
                // The request id goes through switchCode before lookup; switchCode is applied
                // again to the running service id when the page parameters are built.
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();

                // Rejects only a private unit whose user is neither a reader, a writer nor the
                // owner; a unit that is not private passes this check for every user.
                if (ff.getInforesourcePrivacyState(fundIr)
                        && !ff.isInforesourceReadUser(fundIr, wikiUser)
                        && !ff.isInforesourceWriteUser(fundIr, wikiUser)
                        && !wikiUser.is(ff.getInforesourceOwner(fundIr))) {
                    // The rejection message includes the value of the owner's e-mail successor, so
                    // the user knows whom to ask for access.
                    throw new StorageException("Единица хранения приватная, для просмотра получите к ней доступ, обратившись к владельцу - " +
                            ff.getInforesourceOwner(fundIr).getDirectSuccessorByMeta("e-mail").getValue());
                }

                // сначала выдать доступ на чтение к ИР объекта Фонда и подключить его в Фонд пользователя
                UserUtils.giveReadAccessToIrAndLinkToMFundNotify(fundIr, wikiUser, false);

                // просмотр объекта из общего Фонда в Фонде Пользователя

                IConceptInt userServiceHead = null;

                // Only the exact string "true" selects the JavaScript viewer; a missing or
                // differently written value keeps the default "false".
                boolean useJS = "true".equals(msg.getParam("js", "false"));
                IInforesourceInt viewerIr = AdmSysHelper.getViewerIr(useJS);
                IConceptInt viewerRoot = viewerIr.getRoot();
                IInforesourceInt serviceViewIr = sf.getInforesource(Pathes.join(Names.EDIT_VIEW_FOLDER_FULL_NAME, "Dummy CT"));
                serviceViewIr.getRoot();

                // The user's services container is created on first use, so the search loop below
                // always has a container to iterate, even if it is empty.
                IConceptInt ussc = wikiUser.getDirectSuccessor("сервисы");
                IConceptGenerator userShadowServices;
                if (ussc == null) {
                    userShadowServices = wikiUserGen.generateCopy("сервисы");
                } else {
                    userShadowServices = ussc.getGenerator();
                }
                // Looks for an existing shadow service whose solver is the viewer root, which has
                // no outputs, and whose single input points at this unit's root. A candidate
                // missing any of these parts throws NullPointerException and is skipped, so
                // malformed services never stop the search.
                servicesLoop: for (IConceptInt service: ((IConceptInt) userShadowServices).getDirectSuccessors()) {
                    try {
                        IConceptInt inputs = service.getDirectSuccessor("входные инфоресурсы");
                        if (service.getSingleLinkedSuccessorByPath("решатель").is(viewerRoot)
                                && service.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors().length == 0
                                && inputs.getDirectSuccessors().length == 1
                                && inputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(fundItemRoot)) {

                            L.trace("Сервис найден среди ранее запущенных теневых");
                            userServiceHead = service;
                            break servicesLoop;
                        }
                    } catch (NullPointerException e) {
                    }
                }

                // No match was found, so a new shadow service is built. For a root named "Report"
                // opened with js=true, the name becomes "Report (просмотр JS)", and "Report
                // (просмотр)" otherwise.
                if (userServiceHead == null) {

                    IConceptGenerator userServiceGenRoot;
                    String newShadowServiceName = fundItemRoot.getName() + " (просмотр";
                    if (useJS) {
                        newShadowServiceName += " JS)";
                    } else {
                        newShadowServiceName += ")";
                    }
                    // The new service inforesource is marked as system, owned by the user and
                    // placed in the personal Fund. resetPersistent is called only after its root
                    // has been linked into the user's services container.
                    IInforesourceGenerator userServiceGenIr = mfi.getServiceStructure().getGeneratorByMeta().generatePersistent(newShadowServiceName);
                    ((IInforesourceInt) userServiceGenIr).setSystem(true);
                    ff.setInforesourceOwner(userServiceGenIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(userServiceGenIr, true);
                    userServiceGenRoot = userServiceGenIr.generateFromRoot();
                    userShadowServices.generateLink("Структура сервиса", userServiceGenRoot);

                    ((IInforesourceInt) userServiceGenIr).resetPersistent();

                    // решатель - корень просмотрщика
                    userServiceGenRoot.generateULink("решатель", viewerRoot);

                    // входные ИР - просматриваемый ИР
                    IConcept zeroInViewer = viewerRoot.getSuccessor("входные инфоресурсы / 0");
                    // The single input parameter copies its name from the viewer's first input
                    // parameter and links to the unit root, which is exactly the shape the search
                    // loop above matches on the next visit.
                    userServiceGenRoot.generateCopy("входные инфоресурсы")
                            .generateWithClonedName("имя параметра", zeroInViewer)
                            .generateLink("Язык ИРУО", fundItemRoot);

                    // выходные ИР - ничего
                    userServiceGenRoot.generateCopy("выходные инфоресурсы");

                    // указываем папку по умолчанию (ту же, что будет использоваться для просмотра ИР)
                    userServiceGenRoot.generateWithValue("папка по умолчанию", Names.EDIT_VIEW_FOLDER_FULL_NAME);

                    // From here on, userServiceHead refers to the service root, whether it was
                    // found or newly built.
                    userServiceHead = (IConceptInt) userServiceGenRoot;
                }

                // A result of 0 is taken to mean the service is not running yet, so it is started;
                // any other id is reused and only looked up in storage.
                long runningServiceId = AdmSysHelper.getRunningServiceId(userServiceHead.getInforesource(), wikiUser);
                IInforesourceInt receivedRunningService;
                if (runningServiceId == 0) {
                    // The service is started on behalf of the user with this controller's running
                    // service passed along, and the new running-service id is read from the
                    // returned inforesource.
                    receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService (
                            (MasFacetImpl) IacpaasToolboxImpl.get().mas(),
                            new ServiceImpl(userServiceHead.getInforesource()),
                            wikiUser,
                            runningService
                    )).getInforesource();
                    runningServiceId = receivedRunningService.getId();
                } else {
                    receivedRunningService = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);
                }
                String receivedRunningServiceName = receivedRunningService.getName();

                L.trace("Запущенный сервис: " + receivedRunningServiceName);
                L.trace("Идентификатор запущенного сервиса: " + runningServiceId);

                // The start page name is read from the viewer root's "стартовая страница"
                // successor, and its value is cast to String, so a non-string value throws
                // ClassCastException, which is reported by the catch.
                IConceptInt startPage = viewerRoot.getDirectSuccessorByMeta("стартовая страница");
                String startPageIrName = (String) startPage.getValue();
                // The page receives the running service id under "$running-service-id" in
                // switchCode form, matching the coding used for the request id.
                resultMessage = ui.goToPage(
                        runningService,
                        startPageIrName,
                        ui.params(
                                "$running-service-id", sf.switchCode(runningServiceId)
                        )
                );
                (rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()))
                        .setInterface(resultMessage);
                // The window message has been built, so the JSON reply at the end is suppressed.
                sendMsgWithJsonResult = false;

            } catch (Exception ex) {
                // Any failure in the view flow, including the privacy rejection, is turned into a
                // JSON error and logged with the unit path.
                String errorMessageText = "Не удалось инициировать просмотр содержимого единицы хранения общего Фонда";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else if ("editFundStorageUnit".equals(action)) {
            try {
                // The edit flow mirrors the view flow, but the unit is the shadow service's output
                // rather than its input, and write access is required instead of read access.
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();

                // A user without write access to the unit is rejected before anything is created
                // or started.
                if (!ff.userHasWriteAccessToIr(fundIr, wikiUser)
                    && !ff.userHasWriteAccessToIr(fundIr, wikiUser)) {
                    throw new StorageException("Вы не являетесь владельцем единицы хранения и не имеете к ней полного доступа.");
                }

                // The unit is placed in the user's downloads unless it is already in the user's
                // personal Fund.
                UserUtils.putIrToDownloadsIfNotInMF(fundIr, wikiUser);

                IConceptInt userServiceHead = null;

                boolean useJS = "true".equals(msg.getParam("js", "false"));
                // The editor is chosen from the unit's inforesource and the js flag, and its name
                // then decides the default folder below.
                IInforesourceInt editorIr = AdmSysHelper.getEditorIr(fundItemRoot.getInforesource(), useJS);
                IConceptInt editorRoot = editorIr.getRoot();
                String defaultFolderForEditor;
                // The two generic inforesource editors, named here, use the shared edit/view
                // folder; any other editor uses the software editors folder.
                if (editorIr.getName().equals("Редактор инфоресурсов")
                    || editorIr.getName().equals("Расширяемый редактор инфоресурсов JavaScript")) {

                    defaultFolderForEditor = Names.EDIT_VIEW_FOLDER_FULL_NAME;
                } else {
                    defaultFolderForEditor = Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME;
                }

                IConceptInt ussc = wikiUser.getDirectSuccessor("сервисы");
                IConceptGenerator userShadowServices;
                if (ussc == null) {
                    userShadowServices = wikiUserGen.generateCopy("сервисы");
                } else {
                    userShadowServices = ussc.getGenerator();
                }
                // A reusable edit service must use this editor as its solver, have no inputs, and
                // have exactly one output that points at the unit root; a candidate missing any of
                // these parts is skipped through the NullPointerException catch.
                servicesLoop: for (IConceptInt shadowServiceRoot : ((IConceptInt) userShadowServices).getDirectSuccessors()) {
                    try {
                        IConceptInt inputs = shadowServiceRoot.getDirectSuccessor("входные инфоресурсы");
                        IConceptInt outputs = shadowServiceRoot.getDirectSuccessor("выходные инфоресурсы");
                        if (shadowServiceRoot.getSingleLinkedSuccessorByPath("решатель").is(editorRoot)
                                && inputs.getDirectSuccessors().length == 0
                                && outputs.getDirectSuccessors().length == 1
                                && outputs.getDirectSuccessors()[0].getSingleDirectSuccessor().is(fundItemRoot)) {

                            L.trace("Сервис найден среди ранее запущенных теневых");
                            userServiceHead = shadowServiceRoot;
                            break servicesLoop;
                        }
                    } catch (NullPointerException e) {
                    }
                }

                if (userServiceHead == null) {
                    IConceptGenerator userServiceGenRoot;
                    // For a root named "Report", the name becomes "Report (редактирование JS)"
                    // with js=true, and "Report (редактирование)" otherwise.
                    String newShadowServiceName = fundItemRoot.getName() + " (редактирование";

                    if (useJS) {
                        newShadowServiceName += " JS)";
                    } else {
                        newShadowServiceName += ")";
                    }

                    // The new service is built in the same order as in the view flow: it is
                    // created, marked as system, given an owner and the personal Fund flag, its
                    // root is generated and linked into the user's services, and then
                    // resetPersistent is called.
                    IInforesourceGenerator userServiceGenIr = mfi.getServiceStructure().getGeneratorByMeta().generatePersistent(newShadowServiceName);
                    ((IInforesourceInt) userServiceGenIr).setSystem(true);
                    ff.setInforesourceOwner(userServiceGenIr, wikiUser);
                    ff.setInforesourceIsInPersonalFund(userServiceGenIr, true);
                    userServiceGenRoot = userServiceGenIr.generateFromRoot();
                    userShadowServices.generateLink("Структура сервиса", userServiceGenRoot);

                    ((IInforesourceInt) userServiceGenIr).resetPersistent();

                    // решатель - редактор
                    userServiceGenRoot.generateULink("решатель", editorIr);

                    // выходные ИР - редактируемый ИР
                    IConcept zeroInEditor = editorRoot.getSuccessor("выходные инфоресурсы / 0");
                    // The output parameter takes its name from the editor's first output parameter
                    // and links to the unit root, which is the shape that the search loop above
                    // looks for.
                    userServiceGenRoot.generateCopy("выходные инфоресурсы")
                            .generateWithClonedName("имя параметра", zeroInEditor)
                            .generateLink("Язык ИРУО", fundItemRoot);

                    // входные ИР - ничего
                    userServiceGenRoot.generateCopy("входные инфоресурсы");

                    // указываем папку по умолчанию (ту же, что будет использоваться для редактирования ИР)
                    userServiceGenRoot.generateWithValue("папка по умолчанию", defaultFolderForEditor);

                    // From here on, userServiceHead refers to the edit service root, whether it
                    // was found or newly built.
                    userServiceHead = (IConceptInt)userServiceGenRoot;
                }

                // As in the view flow, a running-service id of 0 means the service is started now;
                // otherwise the running instance with that id is reused.
                long runningServiceId = AdmSysHelper.getRunningServiceId(userServiceHead.getInforesource(), wikiUser);
                IInforesourceInt receivedRunningService;
                if (runningServiceId == 0) {
                    receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService(
                            (MasFacetImpl)IacpaasToolboxImpl.get().mas(),
                            new ServiceImpl(userServiceHead.getInforesource()),
                            wikiUser,
                            runningService
                    )).getInforesource();
                    runningServiceId = receivedRunningService.getId();
                } else {
                    receivedRunningService = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);
                }
                String receivedRunningServiceName = receivedRunningService.getName();

                L.trace("Запущенный сервис: " + receivedRunningServiceName);
                L.trace("Идентификатор запущенного сервиса: " + runningServiceId);

                // The editor's start page is opened with the switchCode form of the running
                // service id, and the JSON reply is then suppressed.
                IConceptInt startPage = editorRoot.getDirectSuccessorByMeta("стартовая страница");
                String startPageIrName = (String) startPage.getValue();
                resultMessage = ui.goToPage(
                        runningService,
                        startPageIrName,
                        ui.params(
                                "$running-service-id", sf.switchCode(runningServiceId)
                        )
                );
                (rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()))
                        .setInterface(resultMessage);
                sendMsgWithJsonResult = false;

            } catch (Exception ex) {
                // Failures, including the write-access rejection, produce a JSON error and a log
                // entry with the unit path.
                String errorMessageText = "Не удалось инициировать редактирование содержимого единицы хранения общего Фонда её владельцем";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else if ("linkStorageUnitFromFundToMyFund".equals(action)) {
            try {
                // The link action requires the id to resolve to a unit with a root of type ROOT
                // before any access logic runs.
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();
                if (fundItemRoot == null) {
                    throw new StorageException("Не найден объект Фонда");
                }
                if (fundItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Объект не является единицей хранения");
                }
                // A user who is neither reader nor writer is rejected only if the unit is private
                // and owned by someone else. Otherwise, this user is given read access and the
                // unit is linked into their Fund. So the owner of a private unit who is not listed
                // as a reader passes the check and is granted read access here.
                if (!ff.isInforesourceReadUser(fundIr, wikiUser)
                        && !ff.isInforesourceWriteUser(fundIr, wikiUser)) {
                    if (ff.getInforesourcePrivacyState(fundIr)
                            && !wikiUser.is(ff.getInforesourceOwner(fundIr))) {
                        throw new StorageException("Единица хранения приватная, для получения ссылки получите к ней доступ, обратившись к владельцу - " +
                                ff.getInforesourceOwner(fundIr).getDirectSuccessorByMeta("e-mail").getValue());
                    }
                    // выдать доступ на чтение к ИР объекта Фонда и подключить его в Фонд пользователя
                    UserUtils.giveReadAccessToIrAndLinkToMFundNotify(fundIr, wikiUser, false);
                } else {
                    // A user who already reads or writes the unit gets an error if the link is
                    // already in their Fund. If it is not, the result is OK, but no link is
                    // created by this branch.
                    if (hasLinkToIrInMyFund(wikiUser, fundItemRoot)) {
                        throw new StorageException("Вы уже имеете доступ к данной единице хранения (ссылка уже присутствует в Вашем Фонде)");
                    }
                }
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось прилинковать ЕХ из общего Фонда в Фонд пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else if ("copyStorageUnitFromFundToMyFund".equals(action)) {
            try {
                // The copy action checks, in order, that the unit resolves, that its root is of
                // type ROOT, that it is not locked, and that the privacy rules are met.
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();
                if (fundItemRoot == null) {
                    throw new StorageException("Не найден объект Фонда");
                }
                if (fundItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Объект не является единицей хранения");
                }
                if (ff.getInforesourceLockState(fundIr)) {
                    throw new StorageException("Единица хранения заблокирована");
                }
                // A private unit may be copied only by a reader, a writer or the owner; a public
                // unit may be copied by any user who reaches this point.
                if (ff.getInforesourcePrivacyState(fundIr)) {
                    if (!ff.isInforesourceReadUser(fundIr, wikiUser)
                            && !ff.isInforesourceWriteUser(fundIr, wikiUser)
                            && !wikiUser.is(ff.getInforesourceOwner(fundIr))) {
                        throw new StorageException("Единица хранения приватная, для создания копии получите к ней доступ, обратившись к владельцу - " +
                                ff.getInforesourceOwner(fundIr).getDirectSuccessorByMeta("e-mail").getValue());
                    }
                }
                IConceptGenerator downloadsFolder = UserUtils.getDownloadsFolder(wikiUser);
                // The suffix is appended until the name is free in the downloads folder. For
                // example, if "Report (Копия)" already exists, the name becomes "Report (Копия)
                // (Копия)".
                String newName = fundItemRoot.getName() + " (Копия)";
                while (((IConceptInt) downloadsFolder).hasDirectSuccessorWithNameOrValue(newName)) {
                    newName = newName + " (Копия)";
                }
                List<IInforesourceInt> irsArray = new ArrayList<>();
                irsArray.add((IInforesourceInt) fundItemRoot.getInforesource());
                // Exactly one inforesource is cloned, so element 0 of the returned array is the
                // copy of this unit.
                IInforesourceInt clonedIr = new InforesourceClone().cloneInforesourcesPersistent(
                        irsArray.toArray(new IInforesourceInt[0]), "", false)[0];
                // The clone's root is renamed to the unique name found above before it is linked
                // into the downloads folder.
                clonedIr.getRoot().getEditor().setRootName(newName);

                // The clone is linked into the user's downloads folder, and resetPersistent is
                // called only after that link exists.
                downloadsFolder.generateLink("Язык ИРУО", clonedIr);
                clonedIr.resetPersistent();

                // The copy always belongs to the user, sits in the personal Fund, and is public
                // and unlocked, whatever flags the source unit had.
                ff.setInforesourceOwner(clonedIr, wikiUser);
                ff.setInforesourceIsInPersonalFund(clonedIr, true);
                ff.setInforesourcePrivacyState(clonedIr, false);
                ff.setInforesourceLockState(clonedIr, false);

                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось сделать копию (клон) ЕХ из общего Фонда в Фонд пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else if ("requestLinkStorageUnitFromFundToMyFund".equals(action)) {
            try {
                // The link request action applies the same checks on resolution, type and lock as
                // the copy action.
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();
                if (fundItemRoot == null) {
                    throw new StorageException("Не найден объект Фонда");
                }
                if (fundItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Объект не является единицей хранения");
                }
                if (ff.getInforesourceLockState(fundIr)) {
                    throw new StorageException("Единица хранения заблокирована");
                }
                // A user who already has any access to the unit, as writer, reader or owner, is
                // refused, because a request would grant nothing new.
                if (ff.isInforesourceWriteUser(fundIr, wikiUser)
                        || ff.isInforesourceReadUser(fundIr, wikiUser)
                        || wikiUser.is(ff.getInforesourceOwner(fundIr))) {
                    throw new StorageException("Вы уже имеете доступ к ЕХ - подавать заявку не требуется");
                }

                // The creator returns the string "OK" on success; any other returned string
                // becomes the exception message and so reaches the JSON error.
                String result = new RequestCreator(runningService, agentInforesource).createRequest(msg, RequestType.ACCESS_PRIVATE);
                if (!"OK".equals(result)) {
                    throw new StorageException(result);
                }

                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось запросить ссылку на ЕХ из общего Фонда в Фонд пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else if ("requestCopyStorageUnitFromFundToMyFund".equals(action)) {
            try {
                IInforesourceInt fundIr = sf.getInforesource(sf.switchCode(Long.parseLong(fundItemId)));
                IConceptInt fundItemRoot = fundIr.getRoot();
                if (fundItemRoot == null) {
                    throw new StorageException("Не найден объект Фонда");
                }
                if (fundItemRoot.getType() != ConceptType.ROOT) {
                    throw new StorageException("Объект не является единицей хранения");
                }
                // A locked unit cannot be requested for copying, just as it cannot be copied
                // directly.
                if (ff.getInforesourceLockState(fundIr)) {
                    throw new StorageException("Единица хранения заблокирована");
                }
                // A user who already has access is refused, since they can use the copy action
                // directly.
                if (ff.isInforesourceWriteUser(fundIr, wikiUser)
                        || ff.isInforesourceReadUser(fundIr, wikiUser)
                        || wikiUser.is(ff.getInforesourceOwner(fundIr))) {
                    throw new StorageException("Вы имеете доступ к ЕХ - подавать заявку на копию не требуется");
                }

                // This differs from the link request only in the request type passed to the
                // creator.
                String result = new RequestCreator(runningService, agentInforesource).createRequest(msg, RequestType.COPY_PRIVATE);
                if (!"OK".equals(result)) {
                    throw new StorageException(result);
                }

                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                String errorMessageText = "Не удалось запросить копию (клон) ЕХ из общего Фонда в Фонд пользователя";
                AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
                AdmSysHelper.logError(errorMessageText, fundItemPath, ex, L, this);
            }
        } else {
            // An action that matches none of the six names produces a JSON error and a log entry
            // that has no path and no exception.
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие",
                    "Получен неизвестный запрос",
                    null, L, this);
        }

        // All outcomes except a successful view or edit are sent as a JSON result here, including
        // the prepareContext error and the unknown-action error.
        if (sendMsgWithJsonResult) {
            (rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()))
                    .setResult(jsonResult);
        }

    }

    /**
     * Searches the user's "Мой Фонд" folder breadth-first. Each folder is checked for the root as
     * a direct successor, and its subfolders with meta "папка" are queued. It returns true at the
     * first folder that holds the root, and false once the queue is empty.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean hasLinkToIrInMyFund(IConceptInt wikiUser, IConceptInt irRoot) throws StorageException {
        Queue<IConceptInt> foldersToCheck = new ArrayDeque<>();
        foldersToCheck.add(wikiUser.getDirectSuccessorByMeta("Мой Фонд"));
        while (foldersToCheck.size() > 0) {
            IConceptInt currentFolder = foldersToCheck.remove();
            if (currentFolder.hasDirectSuccessor(irRoot)) {
                return true;
            }
            foldersToCheck.addAll(Arrays.asList(currentFolder.getDirectSuccessorsByMeta("папка")));
        }
        return false;
    }
}
