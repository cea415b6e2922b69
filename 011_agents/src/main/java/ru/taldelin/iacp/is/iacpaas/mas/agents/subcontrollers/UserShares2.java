/*
 * Answers UI requests about users sharing access to storage units (inforesources). It lists the
 * users the current user shares with, lists the units shared with one user in both directions,
 * grants, changes, removes or hands over access, and lists the read and write users of one unit.
 * runProduction calls prepareContext, then picks a branch by the string in this.action. Each
 * branch fills one Json result, which is sent back through the result creator at the end. The
 * listing branches get their candidate inforesources from getAccessibleIrs, which walks the user's
 * own fund and then the common fund structure. Failures inside a branch are caught, written into
 * the result as an error and logged.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Контроллер для взаимного доступа пользователей к единицам хранения (ЕХ).
 */

public final class UserShares2 extends AdmSysSubController {
	/**
	 * Logger handed to AdmSysHelper.logError by every error path in this class.
	 */
	public static final Logger L = LoggerFactory.getLogger(UserShares2.class);

	/**
	 * Registers the six action names in the inherited actions collection; runProduction compares
	 * this.action against these same strings.
	 */
	public UserShares2(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
		this.actions.add("getSharedUsers");
		this.actions.add("getSharesForUser");
		this.actions.add("shareUserItem");
		this.actions.add("getUsersForShare");
		this.actions.add("getRequestsForPrivateSU");
		this.actions.add("processRequestForPrivateSU");
	}


	@Override
	public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {

		// A non-null return is treated as failure: it becomes the error result and no action
		// branch runs.
		String errorMessage = prepareContext(msg, false, true);
		// Defaults to an empty string. It is used in log entries, and getUsersForShare derives the
		// unit's container folder from it.
		String pathToItem = msg.getParam("path", "");

		Json jsonResult = Json.object();
		final FundFacet ff = IacpaasToolboxImpl.get().fund();
		final StorageFacet sf = IacpaasToolboxImpl.get().storage();

		boolean sendMsgToUiAgent = true;

		if (errorMessage != null) {
			AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", errorMessage);
		} else {
			if ("getSharedUsers".equals(this.action)) {
				try {
					Json usersWithSharesJSON = Json.array();
					// Keyed by user concept id, so a user met in several inforesources, or in both
					// the read and write lists, is reported once; the first concept stored for an
					// id is kept.
					Map<Long, IConcept> usersWithShares = new HashMap<>();
					for (IInforesource ir : getAccessibleIrs()) {
						try {
							IConceptInt irOwner = ff.getInforesourceOwner(ir);
							// Inforesources with no owner contribute nothing.
							if (irOwner != null) {
								// If the current user owns the inforesource, every read and write
								// user is a sharing partner. Otherwise only the owner counts, and
								// only if the current user can read it.
								if (wikiUser.is(irOwner)) {
									for (IConceptInt irReadUser : ff.getInforesourceReadUsers(ir)) {
										long otherUserConceptId = irReadUser.getId();
										if (!usersWithShares.containsKey(otherUserConceptId)) {
											usersWithShares.put(otherUserConceptId, irReadUser);
										}
									}
									for (IConceptInt irWriteUser : ff.getInforesourceWriteUsers(ir)) {
										long otherUserConceptId = irWriteUser.getId();
										if (!usersWithShares.containsKey(otherUserConceptId)) {
											usersWithShares.put(otherUserConceptId, irWriteUser);
										}
									}
								} else {
									long otherUserConceptId;
									// Because of short-circuit evaluation, otherUserConceptId is
									// assigned and checked only after read access is confirmed.
									if (ff.userHasReadAccessToIr(ir, wikiUser) && !usersWithShares.containsKey(otherUserConceptId = irOwner.getId())) {
										usersWithShares.put(otherUserConceptId, irOwner);
									}
								}
							}
						} catch (NoObjectWithThisIdException ignored) {
						}
					}
					for (IConcept otherUser : usersWithShares.values()) {
						// user_id is the concept's numeric name passed through switchCode;
						// getSharesForUser sends the received other_user back through switchCode
						// to find the concept by name, so the two conversions must stay
						// consistent.
						usersWithSharesJSON.add(Json.object()
								.set("user_id", sf.switchCode(Long.parseLong(otherUser.getName())))
								.set("user_name", (Object) ((IConceptInt) otherUser).getDirectSuccessorByMeta("ФИО").getValue())
								.set("user_email", (Object) ((IConceptInt) otherUser).getDirectSuccessorByMeta("e-mail").getValue()));
					}
					AdmSysHelper.setJsonResultOK(jsonResult, null);
					jsonResult.set("result", usersWithSharesJSON);
				} catch (Exception ex) {
					String errorMessageText = "Не удалось извлечь информацию о пользователях, которым предоставлен доступ к ЕХ";
					AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
					AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
				}
			} else if ("getSharesForUser".equals(this.action)) {
				try {
					Json userSharesJSON = Json.array();
					// A missing or non-numeric other_user makes Long.parseLong throw, and the
					// outer catch reports that. An id with no matching concept under
					// usersAndServicesFolder yields null and the explicit error below.
					IConcept otherUserParam = usersAndServicesFolder.getDirectSuccessor(String.valueOf(sf.switchCode(Long.parseLong(msg.getParam("other_user")))));
					if (otherUserParam != null) {
						for (IInforesourceInt ir : getAccessibleIrs()) {
							try {
								// Units the current user owns produce "out" entries, one per
								// matching read or write grant. Units owned by the other user and
								// readable by the current user produce one "in" entry.
								if (wikiUser.is(ff.getInforesourceOwner(ir))) {
									for (IConceptInt irReadUser : ff.getInforesourceReadUsers(ir)) {
										if (irReadUser.is(otherUserParam)) {
											// Placeholder path kept when the unit cannot be
											// located in the current user's fund; the
											// StorageException from the lookup is deliberately
											// swallowed.
											String pathToIr = "ссылка на ИР отсутствует в Вашем фонде";
											try {
												pathToIr = FundUtils.getInforesourcePathInUserFund(ir, wikiUser);
											} catch (StorageException ex) {
											}
											// Units in a personal fund are opened with the
											// user-unit editor; all others are opened with the
											// fund-unit editor.
											userSharesJSON.add(Json.object().set("name", ir.getName())
													.set("path", pathToIr)
													.set("id", ir.getCode())
													.set("dir", "out")
													.set("mode", "read")
													.set("edit_action", ff.isInforesourceInPersonalFund(ir) ? "editUserStorageUnit" : "editFundStorageUnit"));
										}
									}
									for (IConcept irWriteUser : ff.getInforesourceWriteUsers(ir)) {
										if (irWriteUser.is(otherUserParam)) {
											String pathToIr = "ссылка на ИР отсутствует в Вашем фонде";
											try {
												pathToIr = FundUtils.getInforesourcePathInUserFund(ir, wikiUser);
											} catch (StorageException ex) {
											}
											userSharesJSON.add(Json.object().set("name", ir.getName())
													.set("path", pathToIr)
													.set("id", ir.getCode())
													.set("dir", "out")
													.set("mode", "write")
													.set("edit_action", ff.isInforesourceInPersonalFund(ir) ? "editUserStorageUnit" : "editFundStorageUnit"));
										}
									}
								} else if (otherUserParam.is(ff.getInforesourceOwner(ir)) && ff.userHasReadAccessToIr(ir, wikiUser)) {
									// Reached only for incoming shares, where the other user is
									// the owner and the current user has at least read access.
									String pathToIr = "ссылка на ИР отсутствует в Вашем фонде";
									try {
										pathToIr = FundUtils.getInforesourcePathInUserFund(ir, wikiUser);
									} catch (StorageException ex) {
									}
									// Membership in the read-user list means read-only. Otherwise
									// the entry is reported as write. Example: a read user of a
									// personal-fund unit gets mode "read" and edit_action
									// "viewUserStorageUnit".
									boolean canReadOnly;
									userSharesJSON.add(Json.object().set("name", ir.getName())
											.set("path", pathToIr)
											.set("id", ir.getCode())
											.set("dir", "in")
											.set("mode", (canReadOnly = ff.isInforesourceReadUser(ir, wikiUser)) ? "read" : "write")
											.set("edit_action", ff.isInforesourceInPersonalFund(ir) ? (canReadOnly ? "viewUserStorageUnit" : "editUserStorageUnit") : (canReadOnly ? "viewFundStorageUnit" : "editFundStorageUnit")));
								}
							} catch (NoObjectWithThisIdException ignored) {
							}
						}
						AdmSysHelper.setJsonResultOK(jsonResult, null);
						jsonResult.set("result", userSharesJSON);
					} else {
						String errorMessageText = "Не удалось извлечь информацию о выданных пользователю в доступ ЕХ";
						AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, "не задан пользователь");
						AdmSysHelper.logError(errorMessageText, pathToItem, null, L, this);
					}
				} catch (Exception ex) {
					String errorMessageText = "Не удалось извлечь информацию о выданных пользователю в доступ ЕХ";
					AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
					AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
				}
			} else if ("shareUserItem".equals(this.action)) {
				try {
					// Expected values are read, write, none and own. Any other mode changes no
					// access, yet a valid recipient is still reported as success.
					String mode = msg.getParam("mode");
					String otherUserEmailsStr = msg.getParam("other_user_email");
					if (otherUserEmailsStr != null) {
						String irCode = msg.getParam("id");
						// Long.parseLong fails on a missing or non-numeric id, and the catch below
						// reports the exception message.
						IInforesourceInt ir = sf.getInforesource(sf.switchCode(Long.parseLong(irCode)));
						if (wikiUser.is(ff.getInforesourceOwner(ir))) {
							// Pathes.split separates the list of recipients. Each address is
							// trimmed before the user lookup.
							String[] users = Pathes.split(otherUserEmailsStr);
							// Handing ownership to several users at once is rejected before any
							// access is changed.
							if (users.length > 1 && "own".equals(mode)) {
								throw new StorageException("Нельзя отдать ИР во владение нескольким пользователям");
							}
							// Recipients are handled one after another. Changes already made for
							// earlier addresses stay in place when a later address is unknown or
							// is the owner, and such addresses do not stop the loop. A thrown
							// exception does stop it.
							for (String otherUserEmail : users) {
								IConceptInt otherUser = UserUtils.getUserByEmail(DataConverter.trim(otherUserEmail));
								if (otherUser != null) {
									if (!wikiUser.is(otherUser)) {
										// Runs for every recipient other than the owner before its
										// access is changed.
										prepareUserItems(otherUser.getGenerator());
										if ("read".equals(mode)) {
											UserUtils.giveReadAccessToIrAndLinkToMFundNotify(ir, otherUser, true);
										} else if ("write".equals(mode)) {
											UserUtils.giveWriteAccessToIrAndLinkToMFundNotify(ir, otherUser, true);
										} else if ("none".equals(mode)) {
											UserUtils.removeAccessToIrAndLinkInMFundNotify(ir, otherUser);
										} else if ("own".equals(mode)) {
											UserUtils.ownIrAndLinkInMFundNotify(ir, otherUser);
										}
										AdmSysHelper.setJsonResultOK(jsonResult, null);
									} else {
										String errorMessageText = "Нельзя предоставить доступ к ЕХ самому себе (владельцу ЕХ)";
										AdmSysHelper.setJsonResultER(jsonResult, "Не удалось предоставить/изменить доступ к ЕХ", errorMessageText);
										AdmSysHelper.logError(errorMessageText, pathToItem, null, L, this);
									}
								} else {
									String errorMessageText = "Не удалось определить пользователя, которому следует предоставить доступ к ЕХ - получен неизвестный e-mail: " + otherUserEmail;
									AdmSysHelper.setJsonResultER(jsonResult, "Не удалось предоставить/изменить доступ к ЕХ", errorMessageText);
									AdmSysHelper.logError(errorMessageText, pathToItem, null, L, this);
								}
							}
						} else {
							// The catch below turns this exception's message into the text shown
							// to the user.
							throw new StorageException("Вы не являетесь владельцем указанной ЕХ");
						}
					} else {
						String errorMessageText = "Не удалось определить пользователя (пользователей), для предоставления доступа к ЕХ - не получены почтовые адреса";
						AdmSysHelper.setJsonResultER(jsonResult, "Не удалось предоставить доступ к ЕХ", errorMessageText);
						AdmSysHelper.logError(errorMessageText, pathToItem, null, L, this);
					}
				} catch (Exception ex) {
					String error = "Не удалось предоставить/изменть доступ к ЕХ";
					// The exception message, not a fixed text, is reported and logged.
					String errorMessageText = ex.getMessage();
					AdmSysHelper.setJsonResultER(jsonResult, error, errorMessageText);
					AdmSysHelper.logError(error + " " + errorMessageText, pathToItem, ex, L, this);
				}
			} else if ("getUsersForShare".equals(action)) {
				try {
					String irCode = msg.getParam("id");
					// Only the unit's owner may see its user lists, and only for the copy found at
					// the given path.
					IInforesourceInt ir = sf.getInforesource(sf.switchCode(Long.parseLong(irCode)));

					// Container of the unit taken from the path. Example: "A/B/unit" gives "A/B".
					// A path with no slash leaves containerPath as "" and passes it on as is.
					String containerPath = "";
					int slashPosition = pathToItem.lastIndexOf("/");
					if (slashPosition != -1) {
						containerPath = pathToItem.substring(0, slashPosition);
					}
					// Users are listed only to the owner, and only when the inforesource root sits
					// directly in that container of the current user's fund.
					if (wikiUser.is(ff.getInforesourceOwner(ir)) && wikiUser.getDirectSuccessor("Мой Фонд").getSuccessor(containerPath).hasDirectSuccessor(ir.getRoot())) {
						// Read and write users are collected into separate arrays, so a user
						// listed in both appears once in each.
						Json readUsers = Json.array();
						Json writeUsers = Json.array();

						for (IConceptInt u : ff.getInforesourceReadUsers(ir)) {
							readUsers.add(Json.object()
									.set("id", sf.switchCode(Long.parseLong(u.getName())))
									.set("FIO", (Object) u.getDirectSuccessorByMeta("ФИО").getValue())
									.set("e-mail", (Object) u.getDirectSuccessorByMeta("e-mail").getValue())
									.set("access", "read")
							);
						}
						for (IConceptInt u : ff.getInforesourceWriteUsers(ir)) {
							writeUsers.add(Json.object()
									.set("id", sf.switchCode(Long.parseLong(u.getName())))
									.set("FIO", (Object) u.getDirectSuccessorByMeta("ФИО").getValue())
									.set("e-mail", (Object) u.getDirectSuccessorByMeta("e-mail").getValue())
									.set("access", "write")
							);
						}
						// Unlike the other branches, these lists go at the top level of the result
						// rather than under "result".
						jsonResult.set("readUsers", readUsers);
						jsonResult.set("writeUsers", writeUsers);

						AdmSysHelper.setJsonResultOK(jsonResult, null);
					} else {
						String errorMessageText = "Не удалось определить список пользователей для предоставления доступа к ЕХ, так как ЕХ (id: " + irCode + ") не найдено у владельца (" + wikiUser + ") в заданном месте (" + pathToItem + ")";
						AdmSysHelper.setJsonResultER(jsonResult, "Не удалось получить список пользователей с доступом", errorMessageText);
						AdmSysHelper.logError(errorMessageText, pathToItem, null, L, this);
					}
				} catch (Exception ex) {
					String errorMessageText = "Не удалось извлечь информацию о пользователях, которым предоставлен доступ к ЕХ";
					AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
					AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
				}
			} else if ("getRequestsForPrivateSU".equals(action)) {
				try {
					AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "НЕ РЕАЛИЗОВАНО");
					// TODO: implement
				} catch (Exception ex) {
					String errorMessageText = "Не удалось извлечь информацию о запросах на доступ к приватным ЕХ пользователя";
					AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
					AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
				}
			} else if ("processRequestForPrivateSU".equals(action)) {
				try {
					AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "НЕ РЕАЛИЗОВАНО");
					// TODO: implement
				} catch (Exception ex) {
					String errorMessageText = "Не удалось обработать запрос на доступ к приватной ЕХ пользователя";
					AdmSysHelper.setJsonResultER(jsonResult, errorMessageText, ex);
					AdmSysHelper.logError(errorMessageText, pathToItem, ex, L, this);
				}
			} else {
				// Reached when this.action matches none of the registered names.
				AdmSysHelper.setJsonResultER(jsonResult, "Не удалось выполнить действие", "Получен неизвестный запрос");
				AdmSysHelper.logError("Не удалось выполнить действие", "Получен неизвестный запрос", null, L, this);
			}
		}

		// The reply goes to the message sender, carries the message's UI model and holds whatever
		// result the branch produced.
		if (sendMsgToUiAgent) {
			rc.uiReturnJsonResultMessage.create(rc.getSender(), msg.getUIAbstractModel()).setResult(jsonResult);
		}
	}

	/**
	 * Depth-first search for the relation that links a folder to an inforesource root. A direct
	 * outgoing relation from the folder wins. Otherwise each "папка" child is searched in order
	 * and the first relation found is returned. If there is none, the result is null.
	 */
	private IRelation findRelationToStorageUnitInSomeFund(IConcept irRoot, IConceptInt someFundFolder) throws StorageException {
		IRelation rel = someFundFolder.getOutcomingRelation(irRoot);
		if (rel != null) return rel;
		for (IConceptInt c : someFundFolder.getDirectSuccessorsByMeta("папка")) {
			if ((rel = findRelationToStorageUnitInSomeFund(irRoot, c)) != null) return rel;
		}
		return null;
	}

	/**
	 * Collects inforesources whose roots appear in folders of the current user's "Мой Фонд" and in
	 * the sections of the common fund structure, searching breadth-first through nested "папка"
	 * folders.
	 */
	private Collection<IInforesourceInt> getAccessibleIrs() throws StorageException {
		final FundFacet ff = IacpaasToolboxImpl.get().fund();
		// Keyed by inforesource id, so a unit linked from several folders or from both funds is
		// returned once.
		Map<Long, IInforesourceInt> accessibleIrs = new HashMap<>();
		Queue<IConceptInt> placesInFund = new ArrayDeque<>();

		placesInFund.add(wikiUser.getDirectSuccessor("Мой Фонд"));
		IConceptInt placeInFund;
		while ((placeInFund = placesInFund.poll()) != null) {
			// Subfolders join the back of the queue before this folder's roots are read, which
			// gives breadth-first order.
			placesInFund.addAll(List.of(placeInFund.getDirectSuccessorsByMeta("папка")));
			// Children with the "Язык ИРУО" meta are inforesource roots; the inforesource each
			// root belongs to is recorded.
			for (IConceptInt irRoot : placeInFund.getDirectSuccessorsByMeta("Язык ИРУО")) {
				IInforesourceInt ir;
				accessibleIrs.put((ir = ((IInforesourceInt) irRoot.getInforesource())).getId(), ir);
			}
		}

		// The first loop leaves the queue empty, so it is reused and seeded with the "раздел"
		// sections of the fund structure inforesource.
		Collections.addAll(placesInFund, ff.getFundStructureInforesource().getRoot().getDirectSuccessorsByMeta("раздел"));
		while ((placeInFund = placesInFund.poll()) != null) {
			placesInFund.addAll(List.of(placeInFund.getDirectSuccessorsByMeta("папка")));
			for (IConceptInt irRoot : placeInFund.getDirectSuccessorsByMeta("Язык ИРУО")) {
				IInforesourceInt ir;
				accessibleIrs.put((ir = ((IInforesourceInt) irRoot.getInforesource())).getId(), ir);
			}
		}

		// Returns the map's values view; callers only iterate over it.
		return accessibleIrs.values();
	}

}
