/*
 * Static helpers for platform administration over a graph of concepts, relations and
 * inforesources. They remove a user from a section, delete items from the shared Fund and from a
 * user's "Мой Фонд", build JSON status replies, find editors and viewers, grant or revoke read
 * access to base tools, and check whether publishing a resource would expose someone else's
 * personal resource. All methods share two facets taken once from the toolbox singleton: the fund
 * facet `ff` and the storage facet `sf`. `deleteSomeItemInMyFund` is the core routine: it recurses
 * into itself, calls `deleteIrInFund` for published dependants and stops running services. It
 * destroys the inforesource only while holding the cache write lock.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

public final class AdmSysHelper {

	/**
	 * Joined with a section name, this prefix gives the name of the user's per-section services
	 * node; `deleteUserFromSection` and `getRunningServices` must build the same key.
	 */
	private static final String SERV_IN_SECTION_PREFIX = "сервисы в разделе ";
	
	private static final Logger L = LoggerFactory.getLogger(AdmSysHelper.class);
	
	/**
	 * Both facets are resolved once, when the class is initialised, and every static method uses
	 * them.
	 */
	private static final FundFacet ff = IacpaasToolboxImpl.get().fund();
	private static final StorageFacet sf = IacpaasToolboxImpl.get().storage();
	
	/**
	 * Detaches a user from a section in this order: the user's link in the section's users list;
	 * the user's running service roots; log links to the user's services; the per-section services
	 * node; and finally every request tied to this user and section at the section admin, the
	 * project admin and the user's own request list.
	 */
	public static void deleteUserFromSection(IConceptInt deletedUser, IConceptInt section, IConceptInt fundIrRoot) throws StorageException {
		
		String sectionName = section.getName();
		
		// Only the first link to the user is removed, so at most one link per user is expected.
		for (IRelationInt r : section.getDirectSuccessor("пользователи раздела").getOutcomingRelations()) {
			if (deletedUser.is(r.getEnd())) {
				r.delete();
				break;
			}
		}
		
		IConceptInt servsInSection;
		// The assignment inside the condition keeps `servsInSection` for the `null` test and for
		// the log-cleanup block below.
		if (null != (servsInSection = deletedUser.getDirectSuccessor(SERV_IN_SECTION_PREFIX + sectionName))) {
			for (IConceptInt runningServiceHead : getRunningServices(deletedUser, sectionName)) {
				IRelation[] inRels = runningServiceHead.getIncomingRelations();
				// Each running service root is expected to have exactly one parent; with
				// assertions disabled, only the first incoming relation is deleted whatever the
				// count.
				assert (inRels.length == 1);
				inRels[0].delete();
			}
		}
		if (servsInSection != null) {
			// Log references are removed before `servsInSection.delete()` runs, while the service
			// heads can still be reached through it.
			for (IConceptInt serviceHead : servsInSection.getDirectSuccessorsByMeta("Структура сервиса")) {
				// удалю все ссылки сервиса из логов запуска
				for (IConceptInt logIrRoot : serviceHead.getSingleLinkedSuccessorByPath("решатель")
					.getDirectSuccessor("логи").getDirectSuccessors())
				{
					IConcept servInLog = logIrRoot.getSingleLinkedSuccessorByPath("сервис");
					// For a log whose "сервис" link points to this service, the log's first
					// "сервис" and "пользователь" links are deleted and the log root is detached
					// from its single parent.
					if (servInLog != null && servInLog.is(serviceHead)) {
						logIrRoot.getDirectSuccessor("сервис").getOutcomingRelations()[0].delete();
						logIrRoot.getDirectSuccessor("пользователь").getOutcomingRelations()[0].delete();
						IRelation[] inRels = logIrRoot.getIncomingRelations();
						assert (inRels.length == 1);
						inRels[0].delete();
					}
				}
			}
			servsInSection.delete();
		}
		
		for (IRelationInt r : section.getDirectSuccessor("администратор раздела").getOutcomingRelations()) {
			// Only relations whose meta-relation end is named "заявка" are requests; a request's
			// owner is its successor with meta "Структура пользователей и сервисов".
			if ("заявка".equals(r.getMetaRelationEnd().getName())) {
				IConcept requestOwner = ((IConceptInt)r.getEnd()).getDirectSuccessorByMeta("Структура пользователей и сервисов");
				if (deletedUser.equals(requestOwner)) {
					r.delete();
				}
			}
		}
		
		for (IRelationInt r : fundIrRoot.getDirectSuccessor("администратор проекта").getOutcomingRelations()) {
			if ("заявка".equals(r.getMetaRelationEnd().getName())) {
				IConceptInt request = (IConceptInt)r.getEnd();
				// The request body is the first successor of "содержимое заявки"; a
				// fund-modification request nests its real body one level deeper, and that body
				// carries the "раздел" link compared below.
				IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки").getDirectSuccessors()[0]; 
				if ("заявка на модификацию фонда".equals(requestContents.getName())) {
					IConcept requestOwner = request.getDirectSuccessorByMeta("Структура пользователей и сервисов");
					requestContents = requestContents.getDirectSuccessors()[0];
					IConcept requestSection = requestContents.getDirectSuccessorByMeta("раздел");
					if (deletedUser.equals(requestOwner) && section.equals(requestSection)) {
						r.delete();
					}
				}
			}
		}
		
		// Requests for access to the section are kept; any other request of this user naming the
		// section loses both its link and its concept.
		for (IRelationInt r : deletedUser.getDirectSuccessorByMeta("заявки").getOutcomingRelations()) {
			IConceptInt request = (IConceptInt)r.getEnd();
			IConceptInt requestContents = request.getDirectSuccessor("содержимое заявки").getDirectSuccessors()[0]; 
			// Only fund-modification requests are unwrapped; every other body is searched directly
			// for its "раздел" successor.
			if (!"заявка на получение доступа к разделу".equals(requestContents.getName())) {
				if ("заявка на модификацию фонда".equals(requestContents.getName())) {
					requestContents = requestContents.getDirectSuccessors()[0];
				}
				IConcept requestSection = requestContents.getDirectSuccessorByMeta("раздел");
				if (section.equals(requestSection)) {
					r.delete();
					request.delete();
				}
			}
		}
	}
	/**
	 * Collects every match rather than stopping at the first one.
	 */
	private static IConceptInt[] getRunningServices(IConceptInt user, String sectionName) throws StorageException {
		return getRunningServices(user, false, sectionName);
	}
	
	/**
	 * For each service under the user's per-section node, it asks the MAS facet for the running
	 * instances of that service's solver for this user. It keeps each instance root whose "сервис"
	 * link is that service. The set drops duplicates; with `getOneOnly` the result has at most one
	 * element, and it is empty when the section node is missing.
	 */
	public static IConceptInt[] getRunningServices(IConceptInt user, boolean getOneOnly, String sectionName) throws StorageException {
		Set<IConceptInt> foundRunningServs = new HashSet<IConceptInt>(); 
		IConceptInt servsInSection;
		if (null != (servsInSection = user.getDirectSuccessor(SERV_IN_SECTION_PREFIX + sectionName))) {
			for (IConceptInt service : servsInSection.getDirectSuccessorsByMeta("Структура сервиса")) {
				IRunningServiceInt[] runningServices = ((MasFacetImpl)IacpaasToolboxImpl.get().mas())
					.getRunningServices(service.getSingleLinkedSuccessorByPath("решатель").getInforesource(), user);
				// The MAS facet may return `null` when nothing is running; that case is skipped.
				if (runningServices != null) {
					for (IRunningService runningService : runningServices) {
						IConceptInt runningServiceRoot = ((IRunningServiceInt)runningService).getInforesource().getRoot();
						if (service.is(runningServiceRoot.getSingleLinkedSuccessorByPath("сервис"))) {
							foundRunningServs.add(runningServiceRoot);
							if (getOneOnly) {
								return foundRunningServs.toArray(new IConceptInt[foundRunningServs.size()]);
							}
						}
					}
				}
			}
		}
		return foundRunningServs.toArray(new IConceptInt[foundRunningServs.size()]);
	}
	
	/**
	 * Takes a resource out of the shared Fund back into its owner's personal fund. First it makes
	 * sure the owner keeps a copy (Downloads), then it checks that there is a single Fund
	 * reference, unlinks the item from its container and sets the personal-fund flag.
	 */
	public static void deleteIrInFund(IConceptInt container, IConceptInt fundItem) throws StorageException {
		IInforesource fundItemIr = fundItem.getInforesource();
		// если у владельца нет этого ИР в МФ - перекинуть туда
		
		// определю, кто владелец i-ого ИР
		
		IConceptInt owner = ff.getInforesourceOwner(fundItemIr);
		
		// заполню Downloads, если это нужно
		UserUtils.putIrToDownloadsIfNotInMF((IInforesourceInt)fundItemIr, owner);
		
		// удалю i-ое ИР из фонда
		
		IRelationInt inRelFromContainer = container.getOutcomingRelation(fundItem);
				
		// Counts incoming relations whose begin lies in the Fund structure inforesource.
		int relsFromFundAmount = 0;
		
		IInforesource fund = ff.getFundStructureInforesource();
		for (IRelation inRootRel : fundItem.getIncomingRelations()) {
			if (inRootRel.getBegin().getInforesource().is(fund)) {
				relsFromFundAmount++;
			}
		}
		// Any count other than one, zero included, throws before the container link is deleted. By
		// then the Downloads step has already run.
		if (relsFromFundAmount != 1) {
			throw new StorageException("В Фонде присутствует более 1 ссылки на удаляемую единицу хранения");
		}
		
		inRelFromContainer.delete();
		
		// помечу ИР как находящийся в личном фонде
		ff.setInforesourceIsInPersonalFund(fundItemIr, true);
	}
	/**
	 * A folder (`NONTERMINAL`) is emptied recursively and then unlinked. A terminal item takes one
	 * of three paths, chosen by ownership and by the personal-fund flag. `userChanged` only picks
	 * which message the user gets when the resource is destroyed.
	 */
	public static void deleteSomeItemInMyFund(IConceptInt container, IConceptInt userItem, IConceptInt user, boolean userChanged)
		throws StorageException
	{
		IRelationInt inRelFromContainer = container.getOutcomingRelation(userItem);
		if (userItem.getType() == ConceptType.NONTERMINAL) {
			IConceptInt[] irRoots;
			// The successor list is queried again on each pass, because each recursive call
			// removes `irRoots[0]` from `userItem`; with roots A and B, the passes see [A, B],
			// then [B], then [] and stop.
			while ((irRoots = userItem.getDirectSuccessorsByMeta("Язык ИРУО")).length > 0) {
				deleteSomeItemInMyFund(userItem, irRoots[0], user, false);
			}
			
			IConceptInt[] subFolders;
			while ((subFolders = userItem.getDirectSuccessorsByMeta("папка")).length > 0) {
				deleteSomeItemInMyFund(userItem, subFolders[0], user, false);
			}
			
			// The folder's own link goes only after its contents are gone; the nested calls pass
			// `false`, so nested items send self-messages.
			inRelFromContainer.delete();
			// при удалении вышеперечисленных я и так создам сообщения 
			FundUtils.updateFolderDate(container, new Date());
		} else {
			// определить, сколько связей в Моем Фонде с ссылкой на удаляемый объект
			// если больше одной, прекратить
			IInforesourceInt userItemIr = (IInforesourceInt)userItem.getInforesource();
			
			IInforesource userIr = user.getInforesource();
			
			int linksToIrInUserMF = 0;
			
			// The user's "Мой Фонд" lives in the user's inforesource, so only incoming relations
			// from there count; exactly one is required.
			for (IRelation inRel : userItem.getIncomingRelations()) {
				if (inRel.getBegin().getInforesource().is(userIr)) {
					linksToIrInUserMF++;
				}
			}
			if (linksToIrInUserMF != 1) {
				throw new StorageException("Более одной ссылки в Моём Фонде на удаляемый ЕХ " + userItemIr.getName());
			}
			
			// Paths: a resource outside the personal fund is only unlinked, and access is revoked
			// only when the user is not the owner. A non-owner's item in a personal fund is
			// unlinked with access revoked. Only an owner's item in a personal fund is destroyed.
			boolean isOwner = user.is(ff.getInforesourceOwner(userItemIr));
			
			boolean isInPersFund = ff.isInforesourceInPersonalFund(userItemIr);
			if (!isInPersFund) {
				if (!isOwner) {
					// снять авторизацию у одного пользователя
					ff.removeInforesourceReadUser(userItemIr, user);
					ff.removeInforesourceWriteUser(userItemIr, user);
				} 
				// остановить запущенные сервисы, в работе которых
				// задействован этот ИР - отправить владельцам
				// сообщение + отправить email, если нужно
				stopRunningServicesWhichUsesIr(userItemIr, user);
				
				// удалить ссылки на ИР из Моего Фонда пользователя 
				inRelFromContainer.delete();
			} else if (!isOwner) {
				
				// снять авторизацию у одного пользователя
				ff.removeInforesourceReadUser(userItemIr, user);
				ff.removeInforesourceWriteUser(userItemIr, user);
				
				// остановить запущенные сервисы, в работе которых
				// задействован этот ИР - отправить владельцам
				// сообщение + отправить email, если нужно
				stopRunningServicesWhichUsesIr(userItemIr, user);
				
				// удалить ссылки на ИР из Моего Фонда пользователя 
				inRelFromContainer.delete();
			} else {	//остался только владелец
					
				IConceptInt[] users;
				// Удаление доступа пользователей с правами на запись и на чтение
				while ((users = ff.getInforesourceWriteUsers(userItemIr)).length > 0) {
					IRelationInt containerRel = UserUtils.getContainerToItemRelInUserFund(userItem, users[0]);
					UserUtils.createPersonalMessageAndEmail(
						"В связи с удалением владельцем своего инфоресурса - прекращается Ваш доступ к инфоресурсу "
							+ userItem.getName() +
							" (также удаляется ссылка на него из Мой Фонд и удаляются порождённые по нему инфоресурсы)",
						users[0]);
					// The begin of the container relation is the folder holding the item in that
					// user's "Мой Фонд".
					deleteSomeItemInMyFund((IConceptInt)containerRel.getBegin(), userItem, users[0], false);
				}
				// Readers are handled the same way as writers above; users who had both rights are
				// already gone after the writer loop.
				while ((users = ff.getInforesourceReadUsers(userItemIr)).length > 0) {
					IRelationInt containerRel = UserUtils.getContainerToItemRelInUserFund(userItem, users[0]);
					UserUtils.createPersonalMessageAndEmail(
						"В связи с удалением владельцем своего инфоресурса - прекращается Ваш доступ к инфоресурсу "
							+ userItem.getName() + " (также удаляется ссылка на него из Мой Фонд и удаляются порождённые по нему инфоресурсы)",
						users[0]);
					deleteSomeItemInMyFund((IConceptInt)containerRel.getBegin(), userItem, users[0], false);
				}
								
				// Удалить порожденные ИР:
				// если ИР не в личном фонде - сначала убрать его из Фонда,
				// затем удалить его из Моего Фонда владельца
				for(IInforesourceInt genIr : sf.getGeneratedInforesources(userItemIr)) {
					IConceptInt genIrOwner = ff.getInforesourceOwner(genIr);
					if (!ff.isInforesourceInPersonalFund(genIr)) {
						// убрать из Фонда
						IRelationInt fundRel =	FundUtils.getContainerToItemRelInFund(genIr.getRoot());
						deleteIrInFund((IConceptInt)fundRel.getBegin(), genIr.getRoot());
					}
					IRelationInt containerRel =
							UserUtils.getContainerToItemRelInUserFund(genIr.getRoot(), genIrOwner);
					// удалить из Моего Фонда владельца
					deleteSomeItemInMyFund(
						(IConceptInt)containerRel.getBegin(),
						genIr.getRoot(),
						genIrOwner,
						!user.is(genIrOwner) //владелец - другой пользователь
					);
				}
				
				// Удалить все связи с ИР, для которых данный ИР является контекстом
				IInforesourceInt[] contextedIrsByThisIr;
				// Each pass unlinks this resource as context from the first dependant, and the
				// list is fetched again until it is empty.
				while ((contextedIrsByThisIr = userItemIr.getInforesourceContextedIrs()).length > 0) {
					contextedIrsByThisIr[0].removeInforesourceContextIr(userItemIr);
				}
				// Удалить все связи с ИР возможных контекстов
				IInforesource[] contextIrsForThisIr;
				// Removes this resource's own context links, last one first, until none remain.
				while ((contextIrsForThisIr = userItemIr.getInforesourceContextIrs()).length > 0) {
					userItemIr.removeInforesourceContextIr(contextIrsForThisIr[contextIrsForThisIr.length - 1 ]);
				}
				// Удаляю ИР переводов и формул, если они есть
				IInforesourceInt translationsIr;
				// выбираю реальный ИР переводов
				if (
						!(userItemIr.getMetaInforesource()
							.is(sf.
								getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME)))
						&& null != (translationsIr = (IInforesourceInt)userItemIr.getLanguageResourcesIr())
					)
				{
					userItemIr.removeLanguageResourcesIr();
					IConceptInt transIrOwner = ff.getInforesourceOwner(translationsIr);
					if (!ff.isInforesourceInPersonalFund(translationsIr)) {
						// убрать из Фонда
						IRelationInt fundRel =	FundUtils.getContainerToItemRelInFund(translationsIr.getRoot());
						deleteIrInFund((IConceptInt)fundRel.getBegin(), translationsIr.getRoot());
					}
					IRelationInt containerRel =
							UserUtils.getContainerToItemRelInUserFund(translationsIr.getRoot(), transIrOwner);
					// удалить из Моего Фонда владельца
					deleteSomeItemInMyFund(
						(IConceptInt)containerRel.getBegin(),
						translationsIr.getRoot(),
						transIrOwner,
						!user.is(transIrOwner) //владелец - другой пользователь
					);
				}
				
				IInforesourceInt formulasIr;
				// выбираю реальный ИР формул
				if (!(userItemIr.getMetaInforesource()
						.is(sf
							.getInforesource(Names.CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME)))
						&& null != (formulasIr = (IInforesourceInt)userItemIr.getInforesourceFormulasIr()))
				{
					userItemIr.removeInforesourceFormulasIr();
					IConceptInt formulasIrOwner = ff.getInforesourceOwner(formulasIr);
					if (!ff.isInforesourceInPersonalFund(formulasIr)) {
						// убрать из Фонда
						IRelationInt fundRel =	FundUtils.getContainerToItemRelInFund(formulasIr.getRoot());
						deleteIrInFund((IConceptInt)fundRel.getBegin(), formulasIr.getRoot());
					}
					IRelationInt containerRel =
							UserUtils.getContainerToItemRelInUserFund(formulasIr.getRoot(), formulasIrOwner);
					// удалить из Моего Фонда владельца
					deleteSomeItemInMyFund(
						(IConceptInt)containerRel.getBegin(),
						formulasIr.getRoot(),
						formulasIrOwner,
						!user.is(formulasIrOwner) //владелец - другой пользователь
					);
				}
				
				// остановить запущенные сервисы, в работе которых
				// задействован этот ИР - отправить владельцам
				// сообщение + отправить email, если нужно
				stopRunningServicesWhichUsesIr(userItemIr, user);
				
				// The cache write lock covers unlinking and destruction; `finally` releases it
				// even when `destroy` or messaging throws.
				Lock wl = Cache.lock.writeLock();
				wl.lock();
				try {
					// удалить все связи на сам ИР из Моего Фонда
					for (IRelationInt r : userItem.getIncomingRelations()) {
						r.delete();
					}
					// The name is captured before `destroy()` so the messages after it can still
					// use it.
					String userItemIrName = userItem.getName();
					// Prints resource name and owner email without a newline; the elapsed destroy
					// time in ms is appended after destruction.
					System.out.print(
							"ИР " + userItemIr.getName() +
							"__ владелец: " +
							UserUtils.getUserEmailAsString(ff.getInforesourceOwner(userItemIr)) +
							"__ удаление (мс): "
					);
					// разрушить ИР
					long startDestroyTime = System.currentTimeMillis();
					userItemIr.destroy();
					System.out.println(System.currentTimeMillis() - startDestroyTime);
					
					if (userChanged) {
						UserUtils.createPersonalMessageAndEmail(
							"В связи с удалением владельцем некоторого своего инфоресурса - " +
							"удаляется Ваш инфоресурс '" + userItemIrName +
							"' (также удаляется ссылка на него из Мой Фонд)",
							user);
					} else {
						UserUtils.createPersonalMessageSelf(
							"Выполнено удаление инфоресурса '"+ userItemIrName + "'",
							user);
					}
				} finally {
					wl.unlock();
				}
			}
			// Updates the container folder's date with `null`, whereas the folder branch passes
			// the current date.
			FundUtils.updateFolderDate(container, null);
		}
	}
	
	public static void setJsonResultOK(Json json, Date date) {
		setJsonResultOK(json, date, null);
	}
	
	/**
	 * `success` is stored as the string "true", not a boolean; `date` and `explanation` are set
	 * only when they are non-null.
	 */
	public static void setJsonResultOK(Json json, Date date, String explanation) {
		json.set("success", "true");
		if (date != null) {
			json.set("date", DataConverter.date2str(date));
		}
		if (explanation != null) {
			json.set("explanation", explanation);
		}
	}
	
	/**
	 * Unlike the OK variant, both `error` and `explanation` are always set, even if null.
	 */
	public static void setJsonResultER(Json json, String error, String explanation) {
		json.set("success", "false");
		json.set("error", error);
		json.set("explanation", explanation);
	}
	
	/**
	 * `ex` must be non-null; its message, which may itself be null, becomes the explanation.
	 */
	public static void setJsonResultER(Json json, String error, Exception ex) {
		setJsonResultER(json, error, ex.getMessage());
	}
	
	/**
	 * Looks up the running instances of the service's solver for this user and returns the id of
	 * the first whose service is `service`; 0 means none was found.
	 */
	public static long getRunningServiceId(IInforesource service, IConcept user) throws StorageException {
		IRunningServiceInt[] runningServices =
			((MasFacetImpl)IacpaasToolboxImpl.get().mas()).getRunningServices(
				((IInforesourceInt)service).getSingleLinkedSuccessorByPath("решатель").getInforesource(), user);
		if (runningServices != null) {
			for (IRunningService runningService : runningServices) {
				if (service.is(runningService.getService().getInforesource())) {
					return ((IRunningServiceInt)runningService).getId();
				}
			}
		}
		return 0;
	}
	
	/**
	 * The `L` parameter shadows the class logger, so the entry goes to the caller's logger; a
	 * `null` exception gives an empty "Информация" part.
	 */
	public static void logError(String errorMessageText, String fundItemPath, Exception ex, Logger L, Agent agent) {
		L.error("Ошибка: " + errorMessageText + ". Объект: " + fundItemPath + ". Информация: " + (ex == null ? "" : ex.getMessage()) , ex);
	}
	
	/**
	 * Walks folders breadth-first from `fundItem`, collecting every resource whose meta is `meta`
	 * (any meta when `meta` is `null`), with duplicates removed by id. A terminal `fundItem`
	 * yields an empty array, and the order follows the hash map, not the walk.
	 */
	public static IInforesourceInt[] gatherSubIrs(IConceptInt fundItem, IInforesource meta) throws StorageException {
		Map<Long, IInforesourceInt> irs = new HashMap<Long, IInforesourceInt>();
		if (fundItem.getType() == ConceptType.NONTERMINAL) {
			Queue<IConceptInt> q = new ArrayDeque<IConceptInt>();
			q.offer(fundItem);
			IConceptInt currentFolder;
			while ((currentFolder = q.poll()) != null) {
				for (IConceptInt subFolder : currentFolder.getDirectSuccessorsByMeta("папка")) {
					q.offer(subFolder);
				}
				for (IConceptInt subIrRoot : currentFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
					IInforesourceInt subIr = (IInforesourceInt)subIrRoot.getInforesource();
					if ((null == meta || subIr.getMetaInforesource().is(meta))) {
						long irId = subIr.getId();
						if (!irs.containsKey(irId)) {
							irs.put(irId, subIr);
						}
					}
				}
			}
		}
		return irs.values().<IInforesourceInt>toArray(new IInforesourceInt[0]);
	}
	
	/**
	 * Returns the first resource `ir` depends on that sits in a personal fund and either belongs
	 * to another user or belongs to `user` but is outside `otherIrs`. Candidates are checked in
	 * this order: the meta, then relation ends, then the sources of original concepts. It returns
	 * `null` if none qualifies.
	 */
	public static IInforesource getRestrictedForPublicationIrUsedByIr(IInforesource ir, IInforesourceInt[] otherIrs, IConcept user)
		throws StorageException
	{
		
		List<Long> irsIds = new ArrayList<Long>();
		for (IInforesourceInt otherIr : otherIrs) {
			irsIds.add(otherIr.getId());
		}
		
		// в рамках данного диалога проверки ИР на ограничения
		// на использование при ПУБЛИКАЦИИ ИР
		
		IInforesource metaIr = ir.getMetaInforesource();
		long metaIrId = ((IInforesourceInt)metaIr).getId();
		// Example: if the meta is the user's own personal resource with id 7, it is allowed when
		// `otherIrs` holds id 7 and returned as restricted otherwise.
		if (ff.isInforesourceInPersonalFund(metaIr)) {
			if (!ff.getInforesourceOwner(metaIr).is(user)) {
				// чужой
				return metaIr;
			} else {
				// свой
				// но не в рамках данного диалога
				if (!irsIds.contains(metaIrId)) {
					return metaIr;
				}
			}
		}
		
		for (IRelationInt outRel : ((IInforesourceInt)ir).getAllRelations()) {
			IInforesource endConceptIr = outRel.getEnd().getInforesource();
			long endConceptIrId = ((IInforesourceInt)endConceptIr).getId();
			// References back into `ir` itself are ignored here and in the original-concept check
			// below.
			if (!endConceptIr.is(ir) && ff.isInforesourceInPersonalFund(endConceptIr)) {
				if (!ff.getInforesourceOwner(endConceptIr).is(user)) {
					// чужой
					return endConceptIr;
				} else {
					// свой
					// но не в рамках данного диалога
					if (!irsIds.contains(endConceptIrId)) {
						return endConceptIr;
					}
				}
			}
		}
		for (IConceptInt c : ((IInforesourceInt)ir).getAllConcepts()) {
			IConcept origConcept;
			if (null != (origConcept = c.getOriginalConcept())) {
				IInforesource origConceptIr = origConcept.getInforesource();
				long origConceptIrId = ((IInforesourceInt)origConceptIr).getId();
				if (!origConceptIr.is(ir) && ff.isInforesourceInPersonalFund(origConceptIr)) {
					if (!ff.getInforesourceOwner(origConceptIr).is(user)) {
						// чужой
						return origConceptIr;
					} else {
						// свой
						// но не в рамках данного диалога
						if (!irsIds.contains(origConceptIrId)) {
							return origConceptIr;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Fills the list depth-first, subfolders before the folder's own items; the `contains` check
	 * keeps each service root once.
	 */
	public static void fillUserRealServices(IConceptInt folder, List<IConceptInt> userServices, IInforesource serviceStructure)
		throws StorageException
	{
		for (IConceptInt subFolder : folder.getDirectSuccessorsByMeta("папка")) {
			fillUserRealServices(subFolder, userServices, serviceStructure);
		}
		for (IConceptInt storageUnit : folder.getDirectSuccessorsByMeta("Язык ИРУО")) {
			if (storageUnit.getInforesource().getMetaInforesource().is(serviceStructure)) {
				// добавляю сервис, только если его ещё нет в списке
				if (!userServices.contains(storageUnit)) {
					userServices.add(storageUnit);
				}
			}
		}
	}
	
	/**
	 * Each child of the platform editors registry root is a clone whose original lives in some
	 * meta resource, and its single successor's original lies in the editor's resource. The first
	 * child matching the meta of `ir` wins; otherwise the generic editor is chosen by `useJS`.
	 */
	public static IInforesourceInt getEditorIr(IInforesource ir, boolean useJS) throws StorageException {
		IInforesource metaIr = ir.getMetaInforesource();

		for (IConceptInt cloneOfCheckedMeta :
				sf.getInforesource(Pathes.join(
						"Платформа IACPaaS",
						"Административная система",
						"Платформенные редакторы")).
						getRoot().
						getDirectSuccessors())
		{
			if (cloneOfCheckedMeta.getOriginalConcept().getInforesource().is(metaIr)) {
				return (IInforesourceInt)cloneOfCheckedMeta.getSingleDirectSuccessor().getOriginalConcept().getInforesource();
			}
		}

		if (useJS) {
			return sf.getInforesource(
					Pathes.join(
							Names.EDIT_VIEW_FOLDER_FULL_NAME,
							"Расширяемый редактор инфоресурсов JavaScript"));
		}

		return sf.getInforesource(
				Pathes.join(
					Names.EDIT_VIEW_FOLDER_FULL_NAME,
					"Редактор инфоресурсов"));
	}

	/**
	 * Picks the JavaScript or the plain generic viewer; unlike `getEditorIr`, it does not depend
	 * on any particular resource.
	 */
	public static IInforesourceInt getViewerIr(boolean useJS) throws StorageException {
		if (useJS) {
			return sf.getInforesource(
					Pathes.join(
					Names.EDIT_VIEW_FOLDER_FULL_NAME,
					"Расширяемый просмотрщик инфоресурсов JavaScript"));
		}

		return sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Просмотрщик инфоресурсов"));
	}
	
	/**
	 * Collects service roots recursively, subfolders' results first; unlike `fillUserRealServices`
	 * it does not remove duplicates.
	 */
	private static List<IConceptInt> getAllUserServiceRootsInFolder(IConceptInt userFolder, IConceptInt user, IInforesourceInt serviceStructureIr)
		throws StorageException
	{
		List<IConceptInt> moreServiceRoots = new ArrayList<IConceptInt>();
		for (IConceptInt subFolder : userFolder.getDirectSuccessorsByMeta("папка")) {
			moreServiceRoots.addAll(getAllUserServiceRootsInFolder(subFolder, user, serviceStructureIr));
		}
		for (IConceptInt subIrRoot : userFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
			if (subIrRoot.getInforesource().getMetaInforesource().is(serviceStructureIr)) {
				moreServiceRoots.add(subIrRoot);
			}
		}
		return moreServiceRoots;
	}
	
	/**
	 * Each grant is guarded by `userHasReadAccessToIr`, so a second call adds no new read users
	 * for resources already readable.
	 */
	public static void grantAccessToBasicSolvers(IConcept userRoot) throws StorageException {
		L.trace("Выдаю пользователю " + userRoot.getName() + " права на базовые решатели платформы");
		IInforesource ir;
		// базовые платформенные редакторы
		for (IConceptInt cloneOfSpecMetaRoot : sf.getInforesource(Pathes.join(
				"Платформа IACPaaS",
				"Административная система",
				"Платформенные редакторы")).getRoot().getDirectSuccessors()) {
			// Takes the editor resource of each registry entry the same way as `getEditorIr`.
			ir = cloneOfSpecMetaRoot.getSingleDirectSuccessor().getOriginalConcept().getInforesource();
			if (!ff.userHasReadAccessToIr(ir, userRoot)) {
				ff.addInforesourceReadUser(ir, userRoot);
			}
		}
		// редакторы и просмотрщики ИР
		ir = sf.getInforesource(Pathes.join(
			Names.EDIT_VIEW_FOLDER_FULL_NAME,
			"Расширяемый редактор инфоресурсов JavaScript"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
		ir = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Редактор инфоресурсов"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
		ir = sf.getInforesource(Pathes.join(
			Names.EDIT_VIEW_FOLDER_FULL_NAME,
			"Просмотрщик инфоресурсов"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
		ir = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Расширяемый просмотрщик инфоресурсов JavaScript"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
		
		// Dummy CT
		ir = sf.getInforesource(Pathes.join(
			Names.EDIT_VIEW_FOLDER_FULL_NAME,
			"Dummy CT"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
		
		// тестировщик агентов
		ir = sf.getInforesource(Pathes.join(
			"Платформа IACPaaS",
			"Тестирование",
			"Тестировщик агентов"));
		if (!ff.userHasReadAccessToIr(ir, userRoot)) {
			ff.addInforesourceReadUser(ir, userRoot);
		}
	}

	// вернет null, если переданный ИР не находится в Моём Фонде
	// вернет "", если переданный ИР находится в корне Мой Фонд
	// в остальных случаях ИмяПапки1/ИмяПапки2/.../ИмяПапкиПоследней
	public static String getInforesourcePathInMyFundFolder(IConceptInt userFundItem, IConcept irRoot) throws StorageException {
		for (IConceptInt subIr : userFundItem.getDirectSuccessorsByMeta("Язык ИРУО")) {
			if (subIr.is(irRoot)) {
				return "";
			}
		}
		String tempString;
		for (IConceptInt subFolder : userFundItem.getDirectSuccessorsByMeta("папка")) {
			if (null != (tempString = getInforesourcePathInMyFundFolder(subFolder, irRoot))) {
				return subFolder.getName() + ("".equals(tempString) ? "" : ("/" + tempString));
			}
		}
		return null;
	}

	/**
	 * Removes read and write access without checking first, for a fixed list that includes several
	 * software editors not granted by `grantAccessToBasicSolvers` but leaves out the
	 * registry-based platform editors.
	 */
	public static void cleanAccessToBasicSolvers(IConcept userRoot) throws StorageException {
		L.trace("Чищу пользователей в правах на базовые решатели платформы");
		IInforesource accessIr;
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Расширенный редактор агентов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Редактор шаблонов сообщений")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Редактор решателей задач")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Редактор сервисов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Конструктор запросов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Расширяемый редактор инфоресурсов JavaScript")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Редактор инфоресурсов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Просмотрщик инфоресурсов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.EDIT_VIEW_FOLDER_FULL_NAME,
				"Расширяемый просмотрщик инфоресурсов JavaScript")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
			Names.EDIT_VIEW_FOLDER_FULL_NAME,
			"Dummy CT")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				"Платформа IACPaaS",
				"Тестирование",
				"Тестировщик агентов")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);

		ff.removeInforesourceReadUser(accessIr = sf.getInforesource(Pathes.join(
				Names.SOFTWARE_EDITORS_FOLDER_FULL_NAME,
				"Редактор библиотеки операций")), userRoot);
		ff.removeInforesourceWriteUser(accessIr, userRoot);
	}
	
	/**
	 * Asks the MAS facet to stop the service tied to this resource's root for `user`, and messages
	 * `user` only when something was stopped.
	 */
	private static void stopRunningServicesWhichUsesIr(IInforesourceInt ir, IConceptInt user) throws StorageException {
		if (((MasFacetImpl)IacpaasToolboxImpl.get().mas()).stopRunningServiceIfPresent(ir.getRoot(), user)) {
			UserUtils.createPersonalMessageAndEmail(
					"В связи с удалением инфоресурса '" + ir.getName() +
					"' (метаинформация - '" + ir.getMetaInforesource().getName() + "')" +
					" прекращена работа данного сервиса",
					user);
		}
	}


}
