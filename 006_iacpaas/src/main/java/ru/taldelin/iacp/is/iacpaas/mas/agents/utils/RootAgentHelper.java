/*
 * Runs periodic maintenance over the platform storage. It links agent and message-template
 * inforesources that have no fund path into their owner's trash and warns about repeated internal
 * names. It drops links from each user's shadow-service list to services that are not running. It
 * clears the persistent flag on pathless agents and templates and then collects garbage. It also
 * builds test resources and reports relations whose meta-relation no longer matches. All methods
 * share the static facets and cache, and the two scans that change agents and templates hold the
 * cache write lock for their whole pass.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.RequestUtils;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Вспомогательный класс для корневого агента платформы.
 * Выполняет периодические действия платформы
 */
public class RootAgentHelper {

	public static final Logger L=LoggerFactory.getLogger(RootAgentHelper.class);
	/**
	 * The storage and fund facets and the cache are fetched once, when the class is initialised,
	 * and every method uses the same ones.
	 */
	public static final StorageFacet sf = IacpaasToolboxImpl.get().storage();
	public static final FundFacet ff = IacpaasToolboxImpl.get().fund();
	public static final Cache cache = Cache.getInstance();
	
	
	
	
	/**
	 * Проверка внутренних имён в агентах и шаблонах.
	 * @throws StorageException
	 */
	public static void checkInternalNames() throws StorageException {
		L.trace("_Проверка внутренних имён");
        // Maps each internal name to the full name of the first inforesource that carried it; a
        // later resource with the same name only produces a warning, so the first one found keeps
        // the entry.
        Map<String, String> internalNames=new HashMap<>();
		MasFacetImpl masi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        IInforesource mtStructure = masi.getMessageTemplateStructure();
        IInforesource agStructure = masi.getAgentStructure();
        
        // The write lock spans both the agent scan and the template scan, so no other holder of
        // Cache.lock runs while links and folders are created; finally releases it even when a
        // StorageException escapes.
        Lock wl = Cache.lock.writeLock();  
        wl.lock();
        try {
			L.trace("__Проверка агентов");
			//Агенты
			for (IInforesourceInt agIr : sf.getGeneratedInforesources(agStructure) ) {
				try {
					// The full-name lookup serves only as a probe: a StorageException means the
					// agent has no path in the fund, and only then is it attached to the trash
					// found by the path owner, 'Мой Фонд', 'Корзина'.
					FundUtils.getInforesourceFullName(agIr);
				} catch (StorageException ex) {
					IConceptInt userOwn = ff.getInforesourceOwner(agIr);
					IConceptInt userOwnTrash = userOwn.getDirectSuccessor("Мой Фонд").getDirectSuccessor("Корзина");
					L.trace("___Нашёл агент "+agIr.getName());
					L.trace("___Владелец  - "+ff.getInforesourceOwner(agIr));
					L.trace("___Подвешен ли в корзину - "+userOwnTrash.hasDirectSuccessor(agIr.getRoot()));
					L.trace("___Есть ли одноименный в корзине - "+userOwnTrash.hasDirectSuccessorWithNameOrValue(agIr.getName()));
					
					// Nothing is done if the resource root already hangs directly under the trash.
					// If the trash already holds an entry with the same name, a folder with a
					// random name is made and used instead. If that random name is also taken, the
					// link goes into the trash itself.
					if (!userOwnTrash.hasDirectSuccessor(agIr.getRoot())) 
						{
						if (userOwnTrash.hasDirectSuccessorWithNameOrValue(agIr.getName()))
							{
							String newSF=RequestUtils.getRandomNameForRequest();
							if (!userOwnTrash.hasDirectSuccessorWithNameOrValue(newSF))
								{
								L.trace("Сделаю подпапку "+newSF);
								userOwnTrash = (IConceptInt)userOwnTrash.getGenerator().generateWithName("папка", newSF);
								}
							else L.trace("Плохой рэндом "+newSF);
							}
						userOwnTrash.getGenerator().generateLink("Язык ИРУО", agIr);
						L.trace("_____прицепил в Корзину "+userOwn.getName());
						}
					else L.trace("_____ не сделал прицепление");
					    	
				}
				// The internal-name check runs for every agent, whether or not it was just linked
				// into the trash.
				IConcept inName = agIr.getSuccessorByMeta("внутреннее имя");
				if (inName!=null) {
					String currentInternalName = (String) inName.getValue();
					if (internalNames.containsKey(currentInternalName)) {
						L.warn("_____повтор!: "+FundUtils.getInforesourceFullName(agIr)+" с имеющимся ИР "+internalNames.get(currentInternalName));
					} else internalNames.put(currentInternalName, FundUtils.getInforesourceFullName(agIr));
				}
			}
			
			L.trace("__Проверка ШС ");
			//ШС
			for (IInforesourceInt mtIr : sf.getGeneratedInforesources(mtStructure) ) {
				try {
					FundUtils.getInforesourceFullName(mtIr);
				} catch (StorageException ex) {
					IConceptInt userOwn = ff.getInforesourceOwner(mtIr);
					IConceptInt userOwnTrash = userOwn.getDirectSuccessor("Мой Фонд").getDirectSuccessor("Корзина");
					L.trace("___Нашёл ШС "+mtIr.getName());
					if (mtIr.isPersistent()) {
						ff.setInforesourceIsInPersonalFund(mtIr,true);
						mtIr.resetPersistent();
						L.trace("_____raspersistil i v MF");
					}
					L.trace("___Владелец  - "+ff.getInforesourceOwner(mtIr));
					L.trace("___Подвешен ли в корзину - "+userOwnTrash.hasDirectSuccessor(mtIr.getRoot()));
					L.trace("___Есть ли одноименный в корзине - "+userOwnTrash.hasDirectSuccessorWithNameOrValue(mtIr.getName()));
					
					if (!userOwnTrash.hasDirectSuccessor(mtIr.getRoot())) 
						{
						if (userOwnTrash.hasDirectSuccessorWithNameOrValue(mtIr.getName()))
							{
							String newSF=RequestUtils.getRandomNameForRequest();
							if (!userOwnTrash.hasDirectSuccessorWithNameOrValue(newSF))
								{
								L.trace("Сделаю подпапку "+newSF);
								userOwnTrash = (IConceptInt)userOwnTrash.getGenerator().generateWithName("папка", newSF);
								}
							else L.trace("Плохой рэндом "+newSF);
							}
						userOwnTrash.getGenerator().generateLink("Язык ИРУО", mtIr);
						L.trace("_____прицепил в Корзину "+userOwn.getName());
						}
					else L.trace("_____ не сделал прицепление");
					    	
				}	
				IConcept inName = mtIr.getSuccessorByMeta("внутреннее имя");
				if (inName!=null) {
					String currentInternalName = (String) inName.getValue();
					if (internalNames.containsKey(currentInternalName)) {
						L.warn("_____повтор!: "+FundUtils.getInforesourceFullName(mtIr)+" с имеющимся ИР "+internalNames.get(currentInternalName));
					} else internalNames.put(currentInternalName, FundUtils.getInforesourceFullName(mtIr));
				}
			}
        } finally {
        		wl.unlock();
        }
		
	}

	/**
	 * Удаление теневых сервисов
	 * @throws StorageException
	 */
	public static void cleanShadowServices() throws StorageException {
		L.trace("Чистка теневых...");

		// Users without a 'сервисы' node are skipped; for the rest, each outgoing relation is
		// checked against the running-service registry.
		for (IConceptInt user : UserUtils.getAllUsers()) {
			IConceptInt userShadowServices = user.getDirectSuccessor("сервисы");    
			if (userShadowServices==null) continue;
			IRelationInt[] relsToShadowServices = null;
			int index = 0; // отношения к запущенным сервисам остаются и пропускаются
			// The relation array is re-read on every pass because deletions shrink it, and index
			// moves only past running services, so after a deletion the same index names the next
			// relation. Example: [A running, B stopped] → A kept, index 1; B deleted, length 1,
			// loop ends.
			while ((relsToShadowServices = userShadowServices.getOutcomingRelations()).length>index) {
				IConceptInt shadowServiceRoot =(IConceptInt) relsToShadowServices[index].getEnd();
				long runningServiceId = AdmSysHelper.getRunningServiceId(shadowServiceRoot.getInforesource(), user);
				// A zero id from getRunningServiceId means this user has no running instance of
				// the service.
				if (runningServiceId==0) {
					try {
						// If the service still has a fund path, only this user's relation is
						// deleted. If the lookup fails, every incoming relation to the service
						// root is deleted, including the one at index, so the next pass sees a
						// shorter array.
						FundUtils.getInforesourceFullName(shadowServiceRoot.getInforesource());
						relsToShadowServices[index].delete();
					} catch (StorageException ex) {
						IRelationInt[] allInRelsToShadowService;
						while((allInRelsToShadowService=shadowServiceRoot.getIncomingRelations()).length>0) allInRelsToShadowService[0].delete();
					}
				} else index++;
			
			}
		}    
		L.trace("... закончена");
	}

	
	/**
	 * Снятие флага постоянности с опубликованных агентов и шаблонов сообщений, не имеющих пути в фонде
	 */
	public static void cleanOldPersistentMsgsAndPtrsAndIfs(MasFacetImpl mfi) throws StorageException {
		
		Lock wl = Cache.lock.writeLock();  
		wl.lock();
		try {
			IInforesourceInt[] irs = sf.getInforesources(); //по идее дорого, но раз плохо, что его не убрали, то надо во всём пространстве искать
			L.trace("Число ИР до убирания флага персистентности: "+irs.length);
			for (IInforesourceInt ir:irs) {
				if (ir.isPersistent()) { //ошибочно оставшаяся опубликованность
					// Only inforesources two meta levels below the agent or message-template
					// structure are selected, that is, those whose meta-inforesource was itself
					// generated from one of those structures.
					IInforesource meta1 = ir.getMetaInforesource();
					IInforesource meta2 = meta1.getMetaInforesource();
					if (meta2.is(mfi.getAgentStructure()) || meta2.is(mfi.getMessageTemplateStructure())) 
					{
						try {
							// The full-name lookup is the path test; only a StorageException leads
							// to resetPersistent.
							InforesourcePathes.getInforesourceFullName(ir);
							
						} catch (StorageException ex) {
								{
								L.trace("Убираю постоянность с ИР без пути: "+ir.getName());
								L.trace("__мета у ИР: "+ir.getMetaInforesource().getName());
								L.trace("__мета2 у ИР: "+meta2.getName());
								ir.resetPersistent();
								}
							
						}
					}
				}
			}
		} finally { wl.unlock();}
		// Garbage collection runs after all flags are reset and the lock is released; the count
		// logged next can be compared with the count logged before the scan.
		sf.collectGarbage(true);
		L.trace("Число ИР после убирания флага персистентности: "+sf.getInforesources().length);
	}
	
	//TODO УБРАТЬ! отладка
	public static void createAndDelAndFindRelsByDeletedProxyRels() throws StorageException {
		// Builds metainforesource M1: metaNonterm1 holds a proxy element 'unite' with terminal
		// values 1 and 2, and metaNonterm2 points to the same 'unite' through a proxy link.
		IInforesource metaInforesource = sf.getInitialInforesource().getGeneratorByMeta().generate("M1");
		
		IConceptMetaGenerator unite = ((IInforesourceIntGenerator)metaInforesource).generateMetaFromRoot()
				.generateListElementNonterminal("metaNonterm1", "", "",  RelationSpecifierType.COPY_MM, RelationRestrictorType.NEW_ONLY)
				.generateListElementNonterminal("unite", "", "", RelationSpecifierType.PROXY, RelationRestrictorType.NONE);
	    IConcept meta1 = unite.generateListElementTerminalValue(1L, "", "", RelationRestrictorType.NEW_ONLY, true);
	    IConcept meta2 = unite.generateListElementTerminalValue(2L, "", "", RelationRestrictorType.NEW_ONLY, true);
	    
	    ((IInforesourceIntGenerator)metaInforesource).generateMetaFromRoot()
	    		.generateListElementNonterminal("metaNonterm2", "", "",  RelationSpecifierType.COPY_MM, RelationRestrictorType.NEW_ONLY)
	    		.generateListElementLink(unite, "", RelationSpecifierType.PROXY, RelationRestrictorType.NONE);
		
		
		// T1 is generated from M1, and both nonterminals get copies of values 1 and 2, so target
		// relations depend on the proxy meta-relations.
		IInforesourceGenerator irT = sf.getInforesource("M1").getGeneratorByMeta().generate("T1");
		IConceptGenerator t1 = irT.generateFromRoot().generateCopy("metaNonterm1");
		for (IRelation r : t1.getPotentialMetaRelations()) {
			System.out.println(r);
		}
		t1.generateCopy(meta1); 
		t1.generateCopy(meta2);
		
		IConceptGenerator t2 = irT.generateFromRoot().generateCopy("metaNonterm2");
		t2.generateCopy(meta1); 
		t2.generateCopy(meta2);
		
		((IInforesourceInt)metaInforesource).getRoot().getDirectSuccessor("metaNonterm1").getOutcomingRelations()[0].delete(); //удаление прокси-отношения в метаинформации
		// After the meta-relation is deleted, every inforesource not described directly by the
		// initial inforesource is scanned for relations left without a matching meta-relation.
		System.out.println("...checking lost target rels (after meta-proxy-rel-delete)...");
		//проверка отношений, потерявших соответствующее метаотношение
			for (IInforesourceInt ir : sf.getInforesources()) {
				if (ir.getMetaInforesource().is(cache.getInitialInforesourceId())) continue;
				String irName = ir.getName();
				// A relation counts as consistent only if the begin concept's metaconcept has an
				// outgoing non-proxy relation ending at the end concept's metaconcept; relations
				// whose meta-relation ends at the initial root are skipped.
				for (IRelationInt r : ir.getAllRelations()) { //перебираем отношение у всех ИР 
					try {
					IRelationInt mr = r.getMetaRelation(); //метаотношение
					IConceptInt relEndMeta = (IConceptInt) r.getEnd().getMetaConcept(); //метаконцепт конца отношения
					if (mr.getEnd().is(sf.getInitialInforesource().getRoot())) continue; //оставляем онтологию
					
					IConceptInt relBegMeta = (IConceptInt) r.getBegin().getMetaConcept(); //метаконцепт начала отношения
					boolean found=false;
					for (IRelationInt outMetaRel: relBegMeta.getOutcomingRelationsSkippingProxy()) { //перебираем исходящие из этого метаконцепта
						
						if (outMetaRel.getEnd().is(relEndMeta)) {
							found=true;
							break;
						}
					}
					
					if (!found) {System.out.println("Плохо: "+irName+", rel: "+r);
					
						String somePath  = "";
						// Each path is built as ' / name' segments from the root, for example ' /
						// a / b'.
						for (IConcept c :InforesourcePathes.getPathFromRoot((IConceptInt) r.getBegin())) somePath+=" / "+c.getName();
						System.out.println("       путь к началу отношения: "+somePath);
						somePath  = "";
						for (IConcept c :InforesourcePathes.getPathFromRoot((IConceptInt) r.getBegin().getMetaConcept())) somePath+=" / "+c.getName();
						System.out.println("       путь к мете начала отношения: "+somePath);
						System.out.println("       мета конца отношения: "+r.getEnd().getMetaConcept());
					}
					}catch (Throwable th) {
						System.out.println("Плохо: "+irName+", rel: "+r+", ошибка проверки: "+th);
						L.warn("Ошибка проверки отношения в ИР "+irName, th);
					};
				}
			
		    	
			}
	}
}
