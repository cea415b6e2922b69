/*
 * Handles user interface requests about the current user's services: starting, resuming and
 * stopping them, listing them, and checking whether one is running. runProduction reads the action
 * and user context set up by prepareContext and branches on the action name. Each branch either
 * fills a JSON result or builds a page in the inherited resultMessage field, and sendMsgTypeIsJson
 * decides which reply is sent at the end. Request parameters carry external codes that switchCode
 * turns into internal ids, and ids put into replies are converted back the same way. getMFServices
 * feeds the service listing by walking the folders of the user's fund.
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

/**
 * Subcontroller whose work depends on inherited state: the action name, wikiUser, projectAdmin,
 * runningService and resultMessage fields.
 */
public final class UserServices2 extends AdmSysSubController {

	public static final Logger L = LoggerFactory.getLogger(UserServices2.class);

	/**
	 * Registers the seven action names that runProduction branches on, in the inherited actions
	 * list.
	 */
	public UserServices2(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
		actions.add("runUserService");
		actions.add("stopUserService");
		actions.add("stopUserServices");
		actions.add("resumeUserService");
		actions.add("getUserRunningServices");
		actions.add("getUserServices");
		actions.add("isUserServiceRunning");
	}

	/**
	 * Every path ends by sending exactly one reply: a JSON result, or a show-window message when a
	 * branch built a page. Failures inside a branch are caught and reported in the JSON result,
	 * except as noted for stopUserServices.
	 */
	@Override
	public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {

		UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
		// Stays true unless a branch stores a page in resultMessage. This picks the reply type at
		// the end, so any branch that navigates must also clear it.
		boolean sendMsgTypeIsJson = true;

		// A non-null result means the context could not be prepared. In that case no action branch
		// runs and only an error JSON is returned.
		String errorMessage = prepareContext(msg, false, true);

		StorageFacet sf = IacpaasToolboxImpl.get().storage();
		MasFacetImpl mfi = (MasFacetImpl)IacpaasToolboxImpl.get().mas();
		FundFacet ff = IacpaasToolboxImpl.get().fund();

		Json jsonResult = Json.object();

		if (errorMessage != null) {
			AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
		} else {
			if ("runUserService".equals(action)) {
				// Reused as the title of the error reported by the catch block below, whatever
				// step throws.
				errorMessage = "Не удалось запустить выбранный сервис";
				try {
					String serviceStorageUnitCode = msg.getParam("id");

					if (serviceStorageUnitCode != null) {
						// The "id" parameter is an external code. A non-numeric value makes
						// Long.parseLong throw NumberFormatException, which the catch below turns
						// into an error result.
						long serviceId = sf.switchCode(Long.parseLong(serviceStorageUnitCode));
						L.trace("Service IR id = " + serviceId);

						IInforesourceInt serviceToStart = sf.getInforesource(serviceId);

						// The inforesource must be built on the service structure. Otherwise
						// starting is refused before any access or readiness checks.
						if (!serviceToStart.getMetaInforesource().is(mfi.getServiceStructure())) {
							throw new MasException("Соответствующий указанному коду инфоресурс не является сервисом");
						} else {
							if (!ff.userHasReadAccessToIr(serviceToStart, wikiUser)) {
								throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
							};

							// The second argument tells the readiness check whether wikiUser owns
							// the service. An empty string means ready, and any other text is the
							// reason it cannot run.
							String cannotRunServiceError = new ServiceImpl(serviceToStart).getReadyToRunError(wikiUser, ff.getInforesourceOwner(serviceToStart).is(wikiUser));

							if ("".equals(cannotRunServiceError)) {

								// A result of 0 means the user has no running instance of this
								// service, so a new one is started. Any other value is reused, so
								// a second instance is not started.
								long runningServiceId = AdmSysHelper.getRunningServiceId(serviceToStart, wikiUser);

								if (runningServiceId == 0) {
									IInforesourceInt receivedRunningService = ( (IRunningServiceInt) SystemAgentToMasFacetImplBridge.runService(mfi,
											new ServiceImpl(serviceToStart), wikiUser, runningService)
											).getInforesource();

									runningServiceId = receivedRunningService.getId();
									String receivedRunningServiceName = receivedRunningService.getName();

									L.trace("Запущенный сервис: " + receivedRunningServiceName);
									L.trace("Идентификатор запущенного сервиса: " + receivedRunningService.getId());

									// The solver is reached from the new running-service
									// inforesource through its "сервис" link and then the
									// "решатель" meta path.
									IConceptInt solver = receivedRunningService.getSingleLinkedSuccessorByPath("сервис")
											.getSingleLinkedSuccessorByMetaPath("решатель");

									IConcept solverStartPage = solver.getDirectSuccessorByMeta("стартовая страница");
									// Navigation happens only when the solver has both a start
									// page and an interface controller. A solver without an
									// interface just gets an OK JSON once it is started.
									if (solverStartPage != null && ((IConcept) solver.getSingleLinkedSuccessorByPath("интерфейсный контроллер")) != null) {
										resultMessage = ui.goToPage(runningService,
												(String) solverStartPage.getValue(), ui.params("$running-service-id", sf.switchCode(runningServiceId))
												);
										// Selects the show-window reply carrying the start page of
										// the new instance.
										sendMsgTypeIsJson = false;
									} else {
										L.trace("Запустился сервис с решателем без интерфейса");
										AdmSysHelper.setJsonResultOK(jsonResult, null);
									}
								} else {
									// The service is already running, so the solver is read from
									// the service inforesource itself. The user is sent to the
									// existing instance's start page with its running-service id.
									IConceptInt solver = serviceToStart.getSingleLinkedSuccessorByPath("решатель");
									IConcept solverStartPage = solver.getDirectSuccessorByMeta("стартовая страница");

									if (solverStartPage != null && ((IConcept) solver.getSingleLinkedSuccessorByPath("интерфейсный контроллер")) != null) {

										resultMessage = ui.goToPage(runningService,
												(String) solverStartPage.getValue(), ui.params("$running-service-id", sf.switchCode(runningServiceId))
												);

										sendMsgTypeIsJson = false;
									} else {
										// A service without an interface that is already running
										// gives the user nothing to return to, so this is reported
										// as an error.
										AdmSysHelper.setJsonResultER(jsonResult, "Не удалось запустить выбранный сервис",
												"Сервис '" + serviceToStart.getName() + "' (без интерфейса) уже был запущен ранее"
												);
									}
								}
							} else {
								String errorMessageDetails = "Ошибка: сервис '" + serviceToStart.getName() +
										"' не готов к использованию: " + cannotRunServiceError;

								L.error(errorMessage + " - " + errorMessageDetails);
								AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
							}
						}
					} else {
						AdmSysHelper.setJsonResultER(jsonResult, "Не удалось запустить выбранный сервис", "Не удалось получить идентификатор выбранного для запуска сервиса");
					}
				} catch (Exception ex) {
					L.error(errorMessage, ex);
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
				};
			} else if ("resumeUserService".equals(action)) {
				errorMessage = "Не удалось перейти к запущенному сервису";
				try {
					String someRunningServiceCode;
					// Resuming needs the running-service code "rsid". The plain service "id" is
					// not used by this action.
					if ((someRunningServiceCode = msg.getParam("rsid")) != null) {
						long someRunningServiceId = sf.switchCode(Long.parseLong(someRunningServiceCode));
						IInforesourceInt someRunningServiceIr = sf.getInforesource(someRunningServiceId);
						if (!someRunningServiceIr.getMetaInforesource().is(mfi.getRunningServiceStructure())) {
							throw new MasException("Соответствующий указанному коду инфоресурс не является работающим сервисом");
						} else {
							// Lists the user's running services for the same solver inforesource.
							// The requested running service must be among them, or a MasException
							// is thrown.
							IRunningServiceInt[] userRunningServices = mfi.getRunningServices(
									( (IConceptInt)someRunningServiceIr.getSingleLinkedSuccessorByPath("сервис").getSingleLinkedSuccessorByPath("решатель")
											).getInforesource(),
											wikiUser
									);
							boolean userRunningServiceFound = false;
							if (userRunningServices != null) {
								for (IRunningServiceInt userRunningService : userRunningServices) {
									if (someRunningServiceIr.is(userRunningService.getInforesource())) {
										userRunningServiceFound = true;
										break;
									}
								}
							}
							if (!userRunningServiceFound) {
								throw new MasException("Заданный сервис не найден среди работающих сервисов пользователя");
							}
							// Opens the solver's start page and passes the running-service code,
							// so the UI attaches to the existing instance.
							resultMessage = ui.goToPage(runningService,
									(String) someRunningServiceIr.getSingleLinkedSuccessorByPath("сервис")
									.getSingleLinkedSuccessorByPath("решатель").getDirectSuccessorByMeta("стартовая страница").getValue(),
								ui.params("$running-service-id", sf.switchCode(someRunningServiceId))
							);
							sendMsgTypeIsJson = false;
						}
					} else {
						String errorMessageDetails = "Ошибка: не удалось в Фонде пользователя найти запущенный ранее сервис";

						L.error(errorMessage + " - " + errorMessageDetails);
						AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
					}
				} catch (WrongObjectTypeException ex) {
					L.error(errorMessage, ex);
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, "Заданный сервис не найден среди работающих (уже был остановлен или завершил работу)");
				} catch (Exception ex) {
					L.error(errorMessage, ex);
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
				}
			} else if ("stopUserService".equals(action)) {
				errorMessage = "Не удалось остановить выбранный сервис";
				try {
					// Both parameters are read, but "rsid" wins when present. In that case a
					// specific instance is stopped; otherwise "id" stops an instance of the
					// service.
					String rsCode = msg.getParam("rsid");
					String sCode = msg.getParam("id");

					if (rsCode != null) {
						long rserviceId = sf.switchCode(Long.parseLong(rsCode));
						IInforesourceInt rsir;
						// A failed lookup by running-service id is treated as the service having
						// already stopped or crashed, and is rethrown with that message.
						try {
							rsir = sf.getInforesource(rserviceId);
						} catch (StorageException ex) {
							throw new StorageException("Сервис уже был остановлен или прекратил работу из-за ошибки." );
						}

						if (!rsir.getMetaInforesource().is(mfi.getRunningServiceStructure())) {
							throw new MasException("Соответствующий указанному коду инфоресурс не является работающим сервисом");
						}

						// Only instances belonging to wikiUser for this solver are searched, so
						// the given id must be one of the user's own running services.
						IRunningServiceInt[] runningServices = mfi.getRunningServices(
								( (IConceptInt)rsir.getSingleLinkedSuccessorByPath("сервис").getSingleLinkedSuccessorByPath("решатель")
										).getInforesource(),
										wikiUser
								);
						if (runningServices != null) {
							boolean runningServiceFound = false;
							for (IRunningService runningService : runningServices) {
								IInforesourceInt userRsIr =((IRunningServiceInt)runningService).getInforesource();

								if (rsir.is(userRsIr)) {
									// Checked only when assertions are enabled. It expects the
									// running-service root to have exactly one incoming relation
									// before it is stopped.
									assert userRsIr.getRoot().getIncomingRelations().length == 1;
									runningServiceFound = true;
									SystemAgentToMasFacetImplBridge.stopRunningService(mfi, rserviceId);
									// Waits 100 ms after the stop request before replying. An
									// InterruptedException from the sleep reaches the general
									// catch below.
									Thread.sleep(100);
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
						long serviceId = sf.switchCode(Long.parseLong(sCode));

						IInforesourceInt serviceIr;
						try {
							serviceIr = sf.getInforesource(serviceId);
						} catch (StorageException ex) {
							throw new StorageException("Инфоресурс сервиса с кодом " + sCode + " не найден.");
						}

						if (!ff.userHasReadAccessToIr(serviceIr, wikiUser)) {
							throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
						};

						IRunningServiceInt[] runningServices = mfi.getRunningServices(
								serviceIr.getSingleLinkedSuccessorByPath("решатель").getInforesource(),
								wikiUser
								);
						if (runningServices != null) {
							boolean runningServiceFound = false;

							for (IRunningService runningService : runningServices) {
								// Each running instance is matched by the service inforesource it
								// was started from, not by its own inforesource.
								IInforesourceInt userServiceIr = (IInforesourceInt) runningService.getService().getInforesource();

								if (serviceIr.is(userServiceIr)) {
									runningServiceFound = true;
									SystemAgentToMasFacetImplBridge.stopRunningService(mfi, ((IRunningServiceInt) runningService).getId());
									Thread.sleep(100);
									// The loop breaks after the first match. If the user somehow
									// had several instances of one service, only one is stopped
									// per request.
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
						String errorMessageDetails = "Ошибка: недостаточно параметров для выполнения операции (требуется 'id' или 'rsid')";

						L.error(errorMessage + " - " + errorMessageDetails);
						AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
					}
				} catch (WrongObjectTypeException ex) {
					L.error(errorMessage, ex);
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, "Заданный сервис не найден среди работающих (уже был остановлен или завершил работу)");
				} catch (Exception ex) {
					L.error(errorMessage, ex);
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
				}
			} else if ("stopUserServices".equals(action)) {
				errorMessage = "Не удалось остановить сервисы";
				// Stopping everything at once is refused for projectAdmin. Every other user stops
				// all of their running services.
				if (!wikiUser.is(projectAdmin)) {
					IRunningService[] allRunningServices = mfi.getRunningServices(wikiUser);

					if (allRunningServices != null) {

						try {
							// Stops every running service of the user in turn, then waits 100 ms
							// once after the whole loop rather than after each stop.
							for (IRunningService runningService : allRunningServices) {
								IInforesourceInt rsIr = (IInforesourceInt) ((IRunningServiceInt) runningService).getInforesource();
								assert rsIr.getRoot().getIncomingRelations().length == 1;
								SystemAgentToMasFacetImplBridge.stopRunningService(mfi, rsIr.getId());
							}

							Thread.sleep(100);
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
				// Builds one object per running service with service_name, id (the service code),
				// service_path, running_service_id and has_interface.
				Json rsArray = Json.array();

				try {
					IRunningService[] allRunningServices = mfi.getRunningServices(wikiUser);

					// A null list from getRunningServices is treated as empty, so the result is an
					// empty array with an OK status.
					for (IRunningService runningService : allRunningServices != null ? allRunningServices : new IRunningService[0]) {
						Json rs = Json.object();

						rs.set("service_name", runningService.getService().getName());
						IInforesourceInt serviceIr = (IInforesourceInt) runningService.getService().getInforesource();
						rs.set("id", serviceIr.getCode());

						IConceptInt shadowServicesRoot = (IConceptInt) wikiUser.getDirectSuccessor("сервисы");
						String pathToService;

						// A service linked under the user's "сервисы" concept gets the path
						// "сервисы/<name>". Any other service gets its full name without the first
						// segment; for example, "a/b/c" becomes "b/c". A name with no "/" is kept
						// whole, because indexOf returns -1 and the substring starts at 0.
						if (shadowServicesRoot != null && shadowServicesRoot.hasDirectSuccessor(serviceIr.getRoot())) {
							pathToService = Pathes.join("сервисы", serviceIr.getName());
						} else {
							pathToService = FundUtils.getInforesourceFullName(serviceIr);
							pathToService = pathToService.substring(pathToService.indexOf("/") + 1);
						}

						rs.set("service_path", pathToService);

						// The internal running-service id is converted back into an external code
						// before it is sent to the UI.
						rs.set("running_service_id", sf.switchCode(((IRunningServiceInt)runningService).getId()));
						// A service has an interface when its solver links to an interface
						// controller. This is the same condition the start branch uses to decide
						// whether to navigate.
						rs.set("has_interface",
				                serviceIr.getRoot().getSingleLinkedSuccessorByMetaPath("решатель")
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

				// Returns two arrays. "services" holds every service found in the user's fund,
				// running or not. "shadows" holds only the running services linked under the
				// user's "сервисы" concept.
				Json serv2lists = Json.object();
				Json servRealArray = Json.array();
				Json servShadArray = Json.array();


				try {
					for (IConceptInt serviceRoot : getMFServices(wikiUser, mfi)) {
						Json srv = Json.object();
						srv.set("service_name", serviceRoot.getName());

						IInforesourceInt serviceIr = (IInforesourceInt) serviceRoot.getInforesource();
						srv.set("id", serviceIr.getCode());

						String pathToService = FundUtils.getInforesourcePathInUserFund(serviceIr, wikiUser);

						// Drops the first path segment the same way the running-services listing
						// does. A path without "/" is kept whole.
						pathToService = pathToService.substring(pathToService.indexOf("/") + 1);

						srv.set("service_path", pathToService);

						// For a service that is not running, getRunningServiceId gives 0, and that
						// 0 is still passed through switchCode.
						srv.set("running_service_id", sf.switchCode(AdmSysHelper.getRunningServiceId(serviceIr, wikiUser)));
						srv.set("has_interface", serviceIr.getRoot().getSingleLinkedSuccessorByMetaPath("решатель")
				                .getSingleLinkedSuccessorByMetaPath("интерфейсный контроллер") != null);

						servRealArray.add(srv);
					}

					IConceptInt shadowServicesRoot = (IConceptInt) wikiUser.getDirectSuccessor("сервисы");

					if (shadowServicesRoot != null) {
						for (IConceptInt shadowService : shadowServicesRoot.getDirectSuccessors()) {
							// A shadow entry is a concept whose link at the empty path points into
							// the real service inforesource, which is then resolved.
							IInforesourceInt serviceIr = (IInforesourceInt) ((IConceptInt) shadowService.getSingleLinkedSuccessorByPath("")).getInforesource();
							long runningServiceIrId = AdmSysHelper.getRunningServiceId(serviceIr, wikiUser);
							// Shadows that are not running are left out, so the shadows list only
							// ever shows running instances.
							if (runningServiceIrId != 0) {
								Json srv = Json.object();
								srv.set("service_name", shadowService.getName());
								srv.set("id", serviceIr.getCode());
								srv.set("service_path", Pathes.join("сервисы", serviceIr.getName()));
								srv.set("running_service_id", sf.switchCode(runningServiceIrId));
								srv.set("has_interface", serviceIr.getRoot().getSingleLinkedSuccessorByMetaPath("решатель")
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
				// Reports service_is_running as the string "true" or "false", not as a JSON
				// boolean. Every error path also sets "false" before setting the error.
				errorMessage = "Не удалось выяснить, работает ли сервис";
				try {
					String serviceStorageUnitCode = msg.getParam("id");

					if (serviceStorageUnitCode != null) {
						long serviceId = sf.switchCode(Long.parseLong(serviceStorageUnitCode));
						L.trace("Service IR id = " + serviceId);

						IInforesourceInt serviceIr = sf.getInforesource(serviceId);

						// Applies the same service-structure, read-access and readiness checks as
						// runUserService. A service that is not ready is therefore reported as an
						// error, even if it is running.
						if (!serviceIr.getMetaInforesource().is(mfi.getServiceStructure())) {
							throw new MasException("Соответствующий указанному коду инфоресурс не является сервисом");
						} else {
							if (!ff.userHasReadAccessToIr(serviceIr, wikiUser)) {
								throw new StorageException("Отсутствует доступ к указанному инфоресурсу сервиса");
							};

							String cannotRunServiceError = new ServiceImpl(serviceIr).getReadyToRunError(wikiUser, ff.getInforesourceOwner(serviceIr).is(wikiUser));

							if ("".equals(cannotRunServiceError)) {
								// The answer depends only on whether getRunningServiceId finds a
								// non-zero id for this user.
								long runningServiceId = AdmSysHelper.getRunningServiceId(serviceIr, wikiUser);

								if (runningServiceId == 0) {
									L.trace("Сервис '" + serviceIr.getName() + "' не найден среди работающих у пользователя '" + wikiUser + "'");
									jsonResult.set("service_is_running", "false");
								} else {
									jsonResult.set("service_is_running", "true");
									L.trace("Идентификатор работающего сервиса: " + serviceId + ", код: " + serviceStorageUnitCode);
									L.trace("Название работающего сервиса: " + serviceIr.getName());
								}

								AdmSysHelper.setJsonResultOK(jsonResult, null);
							} else {
								String errorMessageDetails = "Ошибка: сервис '" + serviceIr.getName() +
										"' не готов к использованию: " + cannotRunServiceError;

								L.error(errorMessage + " - " + errorMessageDetails);
								jsonResult.set("service_is_running", "false");
								AdmSysHelper.setJsonResultER(jsonResult, errorMessage, errorMessageDetails);
							}
						}
					} else {
						jsonResult.set("service_is_running", "false");
						AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выяснить, работает ли сервис", "Не удалось получить идентификатор сервиса");
					}
				} catch (Exception ex) {
					L.error(errorMessage, ex);
					jsonResult.set("service_is_running", "false");
					AdmSysHelper.setJsonResultER(jsonResult, errorMessage, ex);
				}
			} else {
				// The action name matched none of the branches. The client gets an error JSON, and
				// the error is also logged with this controller as the context.
				AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
				AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
			}
		}

		// Sends a show-window message with resultMessage when a branch built a page, and the JSON
		// result otherwise, including every error case.
		if (sendMsgTypeIsJson) {
			rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).
				setResult(jsonResult);
		} else {
			rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).
				setInterface(resultMessage);
		}

	}

	// Breadth-first walk over the folders of the user's fund, collecting roots of service inforesources
	private IConceptInt[] getMFServices(IConceptInt wikiUser, final MasFacetImpl mfi) throws StorageException {

		// Compared against each inforesource's meta-inforesource to decide whether it is a
		// service.
		final IInforesource serviceScructure = mfi.getServiceStructure();

		List<IConceptInt> services = new ArrayList<>();
		Queue<IConceptInt> elemsInMf = new ArrayDeque<>();
		// The walk starts at the user's "Мой Фонд" concept. ArrayDeque rejects null elements, so
		// if the concept is missing this throws NullPointerException, which the caller's catch
		// reports.
		elemsInMf.add(wikiUser.getDirectSuccessor("Мой Фонд"));
		IConceptInt elemInMf;

		while ((elemInMf = elemsInMf.poll()) != null) {
			// Folders of the current node are queued before its items are checked. The queue makes
			// the walk breadth-first and reaches nested folders at any depth.
			elemsInMf.addAll(Arrays.asList(elemInMf.getDirectSuccessorsByMeta("папка")));
			// Only direct successors with meta "Язык ИРУО" are examined. Such an item is kept when
			// its inforesource is built on the service structure, and other items are ignored.
			for (IConceptInt irRootInMF : elemInMf.getDirectSuccessorsByMeta("Язык ИРУО")) {
				if (irRootInMF.getInforesource().getMetaInforesource().is(serviceScructure)) {
					services.add(irRootInMF);
				}
			}
		}

		// Returns an empty array, not null, when no services are found, so the caller's loop needs
		// no null check.
		return services.toArray(new IConceptInt[0]);
	}
}
