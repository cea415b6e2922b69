/*
 * Handles a user's service requests from the UI: starting, resuming and stopping services, and
 * listing the user's services and running services. The constructor registers seven action names.
 * runProduction prepares the context, then picks one branch by comparing the inherited action with
 * those names. Each branch either fills a JSON result through AdmSysHelper or, when it can open a
 * service's start page, sets the inherited resultMessage through UiBuildHelper.goToPage and clears
 * sendMsgTypeIsJson. The last step sends one reply of the chosen kind. getMFServices walks the
 * user's fund breadth-first and supplies the services list.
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
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ServiceImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongObjectTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class UserServices2 extends AdmSysSubController {

    public static final Logger L = LoggerFactory.getLogger(UserServices2.class);

    /**
     * Passes the running service and agent inforesource to the superclass, then registers the
     * action names this sub-controller answers to.
     */
    public UserServices2(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);

        // These names must match the string literals compared in runProduction. A name added here
        // without a matching branch ends in the unknown-request error at the end of the dispatch.
        actions.add("runUserService");
        actions.add("stopUserService");
        actions.add("stopUserServices");
        actions.add("resumeUserService");

        // The last three actions only read state and answer with JSON lists or flags. The first
        // four start, stop or navigate to services.
        actions.add("getUserRunningServices");
        actions.add("getUserServices");
        actions.add("isUserServiceRunning");
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc)
            throws PlatformException {
        // ui is built from the request's abstract model and is used here only to produce
        // page-navigation commands.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Stays true unless a branch builds a page transition; it decides which kind of reply is
        // sent at the end.
        boolean sendMsgTypeIsJson = true;

        // A non-null return means the context could not be prepared, so no action runs and the
        // reply is an error JSON. Each branch then reuses the variable as its own error headline.
        String errorMessage = prepareContext(msg, false, true);
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        MasFacetImpl mfi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        // Shared result object: branches add a "result" payload or flags to it, and AdmSysHelper
        // sets the status fields.
        Json jsonResult = Json.object();
        if (errorMessage != null) {
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
        } else if ("runUserService".equals(action)) {
            errorMessage = "Не удалось запустить выбранный сервис";
            try {
                // The "id" parameter carries a code rather than an internal id. A non-numeric
                // value makes Long.parseLong throw, and the catch below turns that into an error
                // reply.
                String serviceStorageUnitCode = msg.getParam("id");
                if (serviceStorageUnitCode != null) {
                    // switchCode maps the client code to the id that getInforesource accepts. The
                    // same call is applied to ids before they go back out, as with
                    // $running-service-id.
                    long serviceId = sf.switchCode(Long.parseLong(serviceStorageUnitCode));
                    L.trace("Service IR id = " + serviceId);
                    IInforesourceInt serviceToStart = sf.getInforesource(serviceId);
                    // The type check comes first, then the read-access check. Both throw, so the
                    // catch reports them with the generic headline and the exception.
                    if (!serviceToStart.getMetaInforesource().is(mfi.getServiceStructure())) {
                        throw new MasException("Соответствующий указанному коду инфоресурс не является сервисом");
                    }
                    if (!ff.userHasReadAccessToIr(serviceToStart, wikiUser)) {
                        throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
                    }

                    // An empty string means the service can run; any other text is shown to the
                    // user as the reason. The second argument tells whether the current user owns
                    // the service.
                    String cannotRunServiceError = new ServiceImpl(serviceToStart)
                            .getReadyToRunError(wikiUser, ff.getInforesourceOwner(serviceToStart).is(wikiUser));
                    if ("".equals(cannotRunServiceError)) {
                        // Zero means the user has no running instance of this service, so a new
                        // one is started; any other value is the existing instance and is reused.
                        long runningServiceId = AdmSysHelper.getRunningServiceId(serviceToStart, wikiUser);
                        if (runningServiceId == 0L) {
                            // runService's result is cast to IRunningServiceInt to reach its
                            // backing inforesource, whose id later becomes $running-service-id.
                            IInforesourceInt receivedRunningService = ((IRunningServiceInt) SystemAgentToMasFacetImplBridge.
                                    runService(mfi, new ServiceImpl(serviceToStart), wikiUser, runningService))
                                    .getInforesource();
                            runningServiceId = receivedRunningService.getId();

                            String receivedRunningServiceName = receivedRunningService.getName();
                            L.trace("Запущенный сервис: " + receivedRunningServiceName);
                            L.trace("Идентификатор запущенного сервиса: " + receivedRunningService.getId());

                            // For a new instance, the solver is reached from the running service's
                            // "сервис" link and then by meta path "решатель". The already-running
                            // branch instead reads "решатель" straight from the service.
                            IConceptInt solver = receivedRunningService
                                    .getSingleLinkedSuccessorByPath("сервис")
                                    .getSingleLinkedSuccessorByMetaPath("решатель");
                            IConcept solverStartPage = solver.getDirectSuccessorByMeta("стартовая страница");
                            // Navigation happens only when the solver has both a start page and an
                            // interface controller. A started service lacking either is still
                            // reported as OK in JSON.
                            if (solverStartPage != null && solver.getSingleLinkedSuccessorByPath("интерфейсный контроллер") != null) {
                                resultMessage = ui.goToPage(runningService, (String) solverStartPage.getValue(),
                                        ui.params("$running-service-id", sf.switchCode(runningServiceId)));
                                sendMsgTypeIsJson = false;
                            } else {
                                L.trace("Запустился сервис с решателем без интерфейса");
                                AdmSysHelper.setJsonResultOK(jsonResult, null);
                            }
                        } else {
                            // Already running: the solver is read from the service itself, and the
                            // user is sent to the start page of the existing instance.
                            IConceptInt solver = serviceToStart.getSingleLinkedSuccessorByPath("решатель");
                            IConcept solverStartPage = solver.getDirectSuccessorByMeta("стартовая страница");
                            if (solverStartPage != null && solver.getSingleLinkedSuccessorByPath("интерфейсный контроллер") != null) {
                                resultMessage = ui.goToPage(runningService, (String) solverStartPage.getValue(),
                                        ui.params("$running-service-id", sf.switchCode(runningServiceId)));
                                sendMsgTypeIsJson = false;
                            } else {
                                // A running service without an interface cannot be reopened, so a
                                // second start request for it gets an error and no new instance is
                                // created.
                                AdmSysHelper.setJsonResultER(jsonResult, "Не удалось запустить выбранный сервис",
                                        "Сервис '" + serviceToStart.getName() + "' (без интерфейса) уже был запущен ранее");
                            }
                        }
                    } else {
                        // For example, a service that is not ready yields "Ошибка: сервис '<name>'
                        // не готов к использованию: <reason>", which is logged and returned as the
                        // details.
                        String errorMessageDetails = "Ошибка: сервис '" + serviceToStart.getName()
                                + "' не готов к использованию: " + cannotRunServiceError;
                        L.error(errorMessage + " - " + errorMessageDetails);
                        AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                    }
                } else {
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось запустить выбранный сервис",
                            "Не удалось получить идентификатор выбранного для запуска сервиса");
                }
            } catch (Exception ex) {
                // Catches parse, type, access and platform errors alike. The navigation flag is
                // still set, so the reply stays JSON.
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("resumeUserService".equals(action)) {
            errorMessage = "Не удалось перейти к запущенному сервису";
            try {
                String someRunningServiceCode;
                // Resuming needs "rsid", the code of a running-service inforesource. Without it,
                // the else branch answers with an error.
                if ((someRunningServiceCode = msg.getParam("rsid")) != null) {
                    long someRunningServiceId = sf.switchCode(Long.parseLong(someRunningServiceCode));
                    IInforesourceInt someRunningServiceIr = sf.getInforesource(someRunningServiceId);
                    if (!someRunningServiceIr.getMetaInforesource().is(mfi.getRunningServiceStructure())) {
                        throw new MasException("Соответствующий указанному коду инфоресурс не является работающим сервисом");
                    }
                    // The user's running services are looked up for the solver inforesource
                    // reached through "сервис" and "решатель". A null array is treated like an
                    // empty one.
                    IRunningService[] userRunningServices = mfi
                            .getRunningServices(someRunningServiceIr.getSingleLinkedSuccessorByPath("сервис")
                                    .getSingleLinkedSuccessorByPath("решатель").getInforesource(), wikiUser);
                    boolean userRunningServiceFound = false;
                    if (userRunningServices != null) {
                        for (IRunningService userRunningService : userRunningServices) {
                            // Membership is tested by inforesource identity through is(), so a
                            // running service missing from the list returned for this user is
                            // rejected even when its code is known.
                            if (someRunningServiceIr.is(((IRunningServiceInt) userRunningService).getInforesource())) {
                                userRunningServiceFound = true;
                                break;
                            }
                        }
                    }
                    if (!userRunningServiceFound) {
                        throw new MasException("Заданный сервис не найден среди работающих сервисов пользователя");
                    }
                    // Unlike runUserService, this reads the start page without a null check. A
                    // solver without one throws, and the generic catch below reports it.
                    resultMessage = ui.goToPage(runningService,
                            (String) someRunningServiceIr
                                    .getSingleLinkedSuccessorByPath("сервис")
                                    .getSingleLinkedSuccessorByPath("решатель")
                                    .getDirectSuccessorByMeta("стартовая страница").getValue(),
                            ui.params("$running-service-id", sf.switchCode(someRunningServiceId)));
                    sendMsgTypeIsJson = false;
                } else {
                    String errorMessageDetails = "Ошибка: не удалось в Фонде пользователя найти запущенный ранее сервис";
                    L.error(errorMessage + " - " + errorMessageDetails);
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                }
            } catch (WrongObjectTypeException ex) {
                // This catch must come before the one for Exception. It maps
                // WrongObjectTypeException to the message that the service was already stopped or
                // has finished.
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage,
                        "Заданный сервис не найден среди работающих (уже был остановлен или завершил работу)");
            } catch (Exception ex) {
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("stopUserService".equals(action)) {
            errorMessage = "Не удалось остановить выбранный сервис";
            try {
                // Both parameters are read, but "rsid" takes precedence: "id" is used only when
                // "rsid" is absent.
                String rsCode = msg.getParam("rsid");
                String sCode = msg.getParam("id");
                if (rsCode != null) {
                    long rserviceId = sf.switchCode(Long.parseLong(rsCode));
                    IInforesourceInt rsir;
                    try {
                        // Any StorageException from the lookup is replaced by one whose text says
                        // the service was already stopped or failed. The original exception is not
                        // attached as the cause.
                        rsir = sf.getInforesource(rserviceId);
                    } catch (StorageException ex) {
                        throw new StorageException("Сервис уже был остановлен или прекратил работу из-за ошибки.");
                    }
                    if (!rsir.getMetaInforesource().is(mfi.getRunningServiceStructure())) {
                        throw new MasException("Соответствующий указанному коду инфоресурс не является работающим сервисом");
                    }
                    IRunningService[] allRunningServices = mfi
                            .getRunningServices(rsir.getSingleLinkedSuccessorByPath("сервис")
                                    .getSingleLinkedSuccessorByPath("решатель").getInforesource(), wikiUser);
                    if (allRunningServices != null) {
                        boolean runningServiceFound = false;
                        // Inside this loop, the loop variable hides the inherited runningService
                        // field.
                        for (IRunningService runningService : allRunningServices) {
                            IInforesourceInt userRsIr = ((IRunningServiceInt) runningService).getInforesource();
                            if (rsir.is(userRsIr)) {
                                // The assert runs only when assertions are enabled. It expects the
                                // running service's root to have exactly one incoming relation.
                                assert userRsIr.getRoot().getIncomingRelations().length == 1;
                                runningServiceFound = true;
                                // Stops the instance by the id decoded from "rsid", then waits 100
                                // ms. An interrupt during the wait falls into the generic catch
                                // and becomes an error reply, even though the stop was already
                                // requested.
                                SystemAgentToMasFacetImplBridge.stopRunningService(mfi, rserviceId);
                                Thread.sleep(100L);
                                break;
                            }
                        }
                        if (runningServiceFound) {
                            AdmSysHelper.setJsonResultOK(jsonResult, null);
                        } else {
                            String errorMessageDetails = "Ошибка: не нашли среди работающих сервисов пользователя выбранный сервис";
                            L.error(errorMessage + " - " + errorMessageDetails);
                            AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                        }
                    } else {
                        String errorMessageDetails = "Ошибка: отсутствуют работающие сервисы";
                        L.error(errorMessage + " - " + errorMessageDetails);
                        AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                    }
                } else if (sCode != null) {
                    // With only "id", the service inforesource is resolved and checked for read
                    // access, but it is not checked to be a service.
                    long serviceId = sf.switchCode(Long.parseLong(sCode));
                    IInforesourceInt serviceIr;
                    try {
                        serviceIr = sf.getInforesource(serviceId);
                    } catch (StorageException ex) {
                        throw new StorageException("Инфоресурс сервиса с кодом " + sCode + " не найден.");
                    }
                    if (!ff.userHasReadAccessToIr(serviceIr, wikiUser)) {
                        throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
                    }
                    IRunningService[] allRunningServices = mfi
                            .getRunningServices(serviceIr.getSingleLinkedSuccessorByPath("решатель").getInforesource(), wikiUser);
                    if (allRunningServices != null) {
                        boolean runningServiceFound = false;
                        for (IRunningService runningService : allRunningServices) {
                            // Matching is by the service each instance runs. Only the first
                            // matching instance is stopped before the loop breaks.
                            IInforesourceInt userServiceIr = (IInforesourceInt) runningService.getService().getInforesource();
                            if (serviceIr.is(userServiceIr)) {
                                runningServiceFound = true;
                                SystemAgentToMasFacetImplBridge.stopRunningService(mfi, ((IRunningServiceInt) runningService).getId());
                                Thread.sleep(100L);
                                break;
                            }
                        }
                        if (runningServiceFound) {
                            AdmSysHelper.setJsonResultOK(jsonResult, null);
                        } else {
                            String errorMessageDetails = "Ошибка: не нашли среди работающих сервисов пользователя выбранный сервис";
                            L.error(errorMessage + " - " + errorMessageDetails);
                            AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                        }
                    } else {
                        String errorMessageDetails = "Ошибка: отсутствуют работающие сервисы";
                        L.error(errorMessage + " - " + errorMessageDetails);
                        AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                    }
                } else {
                    String errorMessageDetails = "Ошибка: недостаточно параметров для выполнения операции " +
                            "(требуется 'id' или 'rsid')";
                    L.error(errorMessage + " - " + errorMessageDetails);
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                }
            } catch (WrongObjectTypeException ex) {
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage,
                        "Заданный сервис не найден среди работающих (уже был остановлен или завершил работу)");
            } catch (Exception ex) {
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("stopUserServices".equals(action)) {
            errorMessage = "Не удалось остановить сервисы";
            // Stopping everything at once is refused for projectAdmin. Any other user has every
            // instance returned for them stopped.
            if (!wikiUser.is(projectAdmin)) {
                IRunningService[] allRunningServices = mfi.getRunningServices(wikiUser);
                if (allRunningServices != null) {
                    try {
                        // Each instance is stopped by its inforesource id, then a single 100 ms
                        // wait covers the whole batch before OK is reported.
                        for (IRunningService runningService : allRunningServices) {
                            IInforesourceInt rsIr = ((IRunningServiceInt) runningService).getInforesource();
                            assert rsIr.getRoot().getIncomingRelations().length == 1;
                            SystemAgentToMasFacetImplBridge.stopRunningService(mfi, rsIr.getId());
                        }
                        Thread.sleep(100L);
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                    } catch (InterruptedException ex) {
                        String errorMessageDetails = "Ошибка: получено прерывание при остановке сервисов";
                        L.error(errorMessage + " - " + errorMessageDetails);
                        AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                    }
                } else {
                    String errorMessageDetails = "Ошибка: отсутствуют работающие сервисы";
                    L.error(errorMessage + " - " + errorMessageDetails);
                    AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                }
            } else {
                String errorMessageDetails = "Ошибка: администратор платформы не должен останавливать все сервисы сразу";
                L.error(errorMessage + " - " + errorMessageDetails);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
            }
        } else if ("getUserRunningServices".equals(action)) {
            // Each entry holds service_name, id (the service code), service_path,
            // running_service_id (a switched code) and has_interface.
            Json rsArray = Json.array();
            try {
                IRunningService[] allRunningServices = mfi.getRunningServices(wikiUser);
                // A null list becomes an empty array, so the reply carries an empty "result" array
                // rather than an error.
                if (allRunningServices == null) {
                    allRunningServices = new IRunningService[0];
                }
                for (IRunningService runningService : allRunningServices) {
                    Json rs = Json.object();
                    rs.set("service_name", runningService.getService().getName());
                    IInforesourceInt serviceIr = (IInforesourceInt) runningService.getService().getInforesource();
                    rs.set("id", serviceIr.getCode());
                    IConceptInt shadowServicesRoot = wikiUser.getDirectSuccessor("сервисы");
                    String pathToService;
                    // Services directly under the user's "сервисы" concept get the short path
                    // "сервисы/<name>". Other services use their full inforesource name with its
                    // first segment removed.
                    if (shadowServicesRoot != null && shadowServicesRoot.hasDirectSuccessor(serviceIr.getRoot())) {
                        pathToService = Pathes.join("сервисы", serviceIr.getName());
                    } else {
                        pathToService = FundUtils.getInforesourceFullName(serviceIr);
                        // For example, a full name "a/b/svc" becomes "b/svc". With no slash,
                        // indexOf gives -1, so substring(0) keeps the whole name.
                        pathToService = pathToService.substring(pathToService.indexOf("/") + 1);
                    }
                    rs.set("service_path", pathToService);
                    rs.set("running_service_id", sf.switchCode(((IRunningServiceInt) runningService).getId()));
                    // has_interface follows meta paths "решатель" and then "интерфейсный
                    // контроллер" from the root. A failure anywhere in the loop turns the whole
                    // listing into an error reply rather than a partial list.
                    rs.set("has_interface", serviceIr.getRoot()
                            .getSingleLinkedSuccessorByMetaPath("решатель")
                            .getSingleLinkedSuccessorByMetaPath("интерфейсный контроллер") != null);
                    rsArray.add(rs);
                }
                jsonResult.set("result", rsArray);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                errorMessage = "Ошибка: не удалось сформировать список работающих сервисов пользователя";
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("getUserServices".equals(action)) {
            // The reply has the shape {"services": [...], "shadows": [...]}, and each entry has
            // the same five fields as the running-services list.
            Json serv2lists = Json.object();
            Json servRealArray = Json.array();
            Json servShadArray = Json.array();
            try {
                // Real services come from the fund walk. Each gets running_service_id from
                // getRunningServiceId, and switchCode is applied even when that id is 0 for a
                // service that is not running.
                for (IConceptInt serviceRoot : getMFServices(wikiUser, mfi)) {
                    Json srv = Json.object();
                    srv.set("service_name", serviceRoot.getName());
                    IInforesourceInt serviceIr = (IInforesourceInt) serviceRoot.getInforesource();
                    srv.set("id", serviceIr.getCode());
                    String pathToService = FundUtils.getInforesourcePathInUserFund(serviceIr, wikiUser);
                    // The text up to and including the first slash is dropped, the same way as in
                    // the running-services list.
                    pathToService = pathToService.substring(pathToService.indexOf("/") + 1);
                    srv.set("service_path", pathToService);
                    srv.set("running_service_id", sf.switchCode(AdmSysHelper.getRunningServiceId(serviceIr, wikiUser)));
                    srv.set("has_interface", serviceIr.getRoot()
                            .getSingleLinkedSuccessorByMetaPath("решатель")
                            .getSingleLinkedSuccessorByMetaPath("интерфейсный контроллер") != null);
                    servRealArray.add(srv);
                }
                // Shadow services under "сервисы" are listed only while running, so a stopped
                // shadow service disappears from the reply.
                IConceptInt shadowServicesRoot = wikiUser.getDirectSuccessor("сервисы");
                if (shadowServicesRoot != null) {
                    for (IConceptInt shadowService : shadowServicesRoot.getDirectSuccessors()) {
                        IInforesourceInt serviceIr = (IInforesourceInt) shadowService.getInforesource();
                        long runningServiceIrId = AdmSysHelper.getRunningServiceId(serviceIr, wikiUser);
                        if (runningServiceIrId != 0L) {
                            Json srv = Json.object();
                            srv.set("service_name", shadowService.getName());
                            srv.set("id", serviceIr.getCode());
                            srv.set("service_path", Pathes.join("сервисы", serviceIr.getName()));
                            srv.set("running_service_id", sf.switchCode(runningServiceIrId));
                            srv.set("has_interface", serviceIr.getRoot()
                                    .getSingleLinkedSuccessorByMetaPath("решатель")
                                    .getSingleLinkedSuccessorByMetaPath("интерфейсный контроллер") != null);
                            servShadArray.add(srv);
                        }
                    }
                }
                serv2lists.set("services", servRealArray);
                serv2lists.set("shadows", servShadArray);
                jsonResult.set("result", serv2lists);
                AdmSysHelper.setJsonResultOK(jsonResult, null);
            } catch (Exception ex) {
                errorMessage = "Ошибка: не удалось сформировать список сервисов пользователя";
                L.error(errorMessage, ex);
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else if ("isUserServiceRunning".equals(action)) {
            errorMessage = "Не удалось выяснить, работает ли сервис";
            try {
                // Same lookup, type and access checks as runUserService, but this branch only
                // reports state and never starts anything.
                String serviceStorageUnitCode = msg.getParam("id");
                if (serviceStorageUnitCode != null) {
                    long serviceId = sf.switchCode(Long.parseLong(serviceStorageUnitCode));
                    L.trace("Service IR id = " + serviceId);
                    IInforesourceInt serviceIr = sf.getInforesource(serviceId);
                    if (!serviceIr.getMetaInforesource().is(mfi.getServiceStructure())) {
                        throw new MasException("Соответствующий указанному коду инфоресурс не является сервисом");
                    }
                    if (!ff.userHasReadAccessToIr(serviceIr, wikiUser)) {
                        throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
                    }

                    String cannotRunServiceError = new ServiceImpl(serviceIr)
                            .getReadyToRunError(wikiUser, ff.getInforesourceOwner(serviceIr).is(wikiUser));
                    // A service that is not ready is reported as not running with an error status,
                    // without checking whether an instance exists.
                    if ("".equals(cannotRunServiceError)) {
                        long runningServiceId = AdmSysHelper.getRunningServiceId(serviceIr, wikiUser);
                        if (runningServiceId == 0L) {
                            L.trace("Сервис '" + serviceIr.getName() + "' не найден среди работающих у пользователя '" +
                                    wikiUser + "'");
                            // The flag is the string "true" or "false", not a JSON boolean. Every
                            // error path in this branch also sets "false".
                            jsonResult.set("service_is_running", "false");
                        } else {
                            jsonResult.set("service_is_running", "true");
                            L.trace("Идентификатор работающего сервиса: " + serviceId + ", код: " + serviceStorageUnitCode);
                            L.trace("Название работающего сервиса: " + serviceIr.getName());
                        }
                        AdmSysHelper.setJsonResultOK(jsonResult, null);
                    } else {
                        String errorMessageDetails = "Ошибка: сервис '" + serviceIr.getName()
                                + "' не готов к использованию: " + cannotRunServiceError;
                        L.error(errorMessage + " - " + errorMessageDetails);
                        jsonResult.set("service_is_running", "false");
                        AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
                    }
                } else {
                    jsonResult.set("service_is_running", "false");
                    AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выяснить, работает ли сервис",
                            "Не удалось получить идентификатор сервиса");
                }
            } catch (Exception ex) {
                L.error(errorMessage, ex);
                jsonResult.set("service_is_running", "false");
                AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
            }
        } else {
            // Reached when the action matches none of the names, including when prepareContext
            // succeeded but set an unexpected action.
            AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
            AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
        }
        // --- sending response message
        if (sendMsgTypeIsJson) { // sending JSON result
            // The reply goes to the request's sender with the same abstract model. The show-window
            // branch sends the resultMessage produced by goToPage.
            rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel())
                    .setResult(jsonResult);
        } else { // sending UI protocol command
            rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel())
                    .setInterface(resultMessage);
        }
    }

    /**
     * Collects the service roots found in the user's fund, walking through all nested folders.
     */
    private IConceptInt[] getMFServices(IConceptInt wikiUser, MasFacetImpl mfi) throws StorageException {
        // Services are recognised by their inforesource's meta-inforesource being this structure,
        // the same test runUserService applies.
        IInforesource serviceScructure = mfi.getServiceStructure();
        List<IConceptInt> services = new ArrayList<>();
        // A FIFO queue makes the walk breadth-first, so services in shallower folders come before
        // deeper ones in the result.
        Queue<IConceptInt> elemsInMf = new ArrayDeque<>();
        // The walk starts at the user's "Мой Фонд" concept.
        elemsInMf.add(wikiUser.getDirectSuccessor("Мой Фонд"));

        IConceptInt elemInMf;
        // poll returns null once the queue is empty, which ends the loop.
        while ((elemInMf = elemsInMf.poll()) != null) {
            // Only "папка" children are descended into; no other kind of child is ever expanded.
            elemsInMf.addAll(Arrays.asList(elemInMf.getDirectSuccessorsByMeta("папка")));
            // Among the "Язык ИРУО" children of each visited node, only roots whose inforesource
            // is a service are collected.
            for (IConceptInt irRootInMF : elemInMf.getDirectSuccessorsByMeta("Язык ИРУО")) {
                if (irRootInMF.getInforesource().getMetaInforesource().is(serviceScructure)) {
                    services.add(irRootInMF);
                }
            }
        }
        // Returns an array that is empty when no services were found, so the caller's for-each
        // loop simply adds nothing.
        return services.toArray(new IConceptInt[0]);
    }
}
