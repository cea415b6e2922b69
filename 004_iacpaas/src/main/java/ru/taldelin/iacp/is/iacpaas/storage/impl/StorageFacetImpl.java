/*
 * Resolves, lists, creates and generates inforesources and concepts by delegating to the cache
 * inherited from CacheObject, passing trid() on each cache call. Lookup by name tries built-in
 * names first, then the local inforesource list for single-segment paths, then the optional fund
 * registrator. Creation paths register new inforesources so later name lookups can find them.
 * Garbage collection is gated by two static flags guarded by gcLock and shared by every instance:
 * disableGC waits for a running pass to finish, and collectGarbage marks itself working only while
 * collection is enabled.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IInforesourceDirectGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class StorageFacetImpl extends CacheObject implements StorageFacet {
	/**
	 * Optional; while null, names that are not found locally fail as not-found, and
	 * createInforesourceDirect registers nothing.
	 */
	private IFundInforesourcesRegistrator fundInforesourcesRegistrator;
	/**
	 * Zero until the first pass; afterwards holds the time in milliseconds at which the last pass
	 * finished.
	 */
	private long lastFullGarbageCollecting = 0;
	public final static Logger L;
	/**
	 * Static, so enabling or disabling collection affects all instances; isGcWorking is true only
	 * between the start check and the finally block of collectGarbage.
	 */
	private static AtomicBoolean isGcEnabled, isGcWorking;
	private static final Object gcLock = new Object();
	
	static {
		L = LoggerFactory.getLogger(StorageFacetImpl.class);
		isGcEnabled = new AtomicBoolean(true);
		isGcWorking = new AtomicBoolean(false);
	}
	
	public void setFundInforesourceRegistrator(IFundInforesourcesRegistrator fundInforesourcesRegistrator) {
		this.fundInforesourcesRegistrator = fundInforesourcesRegistrator;
	}
	
	@Override
	public IInforesourceInt getInforesource(long id) throws StorageException {
		// Wraps the id directly; this method makes no cache call.
		return new InforesourceImpl(id);
	}
	
	/**
	 * Two reserved names give the initial inforesource and two spellings give the fund
	 * meta-structure; any other name is split into path segments.
	 */
	private IInforesourceInt getInforesource(String inforesourceName, String section) throws StorageException {
		if ("инфоресурс".equals(inforesourceName) ||
				"Язык ИРУО".equals(inforesourceName))
			return getInitialInforesource();
		
		if (Names.FUND_META_STRUCTURE_FULL_NAME.equals(inforesourceName) ||
				"Метаструктура фонда".equals(inforesourceName))
			return getFundMetaStructureInforesource();
		
		String[] ths = Pathes.split(inforesourceName);
		// A bare name is joined with the section when one is given, so it resolves relative to the
		// caller's domain and section.
		if (ths.length <= 1) {
			if (section != null && section.length() > 0)
				ths = Pathes.split(Pathes.join(section, inforesourceName));
			
			if (ths.length < 1)
				assert (ths.length > 1);
		}
		
		// Only a name that is still one segment is matched by exact name against local
		// inforesources, and the first match wins.
		if (ths.length == 1)
			for (IInforesourceInt inforesource: getInforesources())
				if (inforesource.getName().equals(inforesourceName))
					return inforesource;
		
		// Anything not matched locally goes to the registrator with the split path; without a
		// registrator the lookup fails.
		if (fundInforesourcesRegistrator != null)
			return fundInforesourcesRegistrator.getInforesource(ths);
		
		throw new StorageInforesourceNotFoundException(inforesourceName);
	}
	
	@Override
	public IInforesourceInt getInforesource(String inforesourceName) throws StorageException {
		return getInforesource(inforesourceName, null);
	}
	
	@Override
	public IInforesourceInt[] getInforesources() throws StorageException {
		long[] inforesources = cache().getInforesourcesIds(trid());
		
		// An empty id array gives a zero-length array, never null.
		if (ParamChecker.isArrayEmpty(inforesources))
			return new IInforesourceInt[0];
		
		Vector<IInforesourceInt> result = new Vector<>();
		for (long inforesourceId: inforesources)
			result.add(new InforesourceImpl(inforesourceId, false));
		
		return result.toArray(new IInforesourceInt[result.size()]);
	}
	
	@Override
	public IInforesourceDirectGenerator createInforesourceDirect(String inforesourceName, IInforesourceInt metaInforesource) throws StorageException {
		ParamChecker.checkObjectsAndStrings(inforesourceName);
		
		String[] tns = Pathes.split(inforesourceName);
		// The last path segment becomes the name of the first concept created in the new
		// inforesource.
		String inforesourceShortName = tns[tns.length - 1];
		
		// A null meta inforesource means the new one is described by the initial inforesource.
		long metaInforesourceId = (metaInforesource == null) ? cache().getInitialInforesourceId() : metaInforesource.getId();
		// The inforesource is created against its meta's axiom; a concept is then created in it
		// and given the short name.
		long thid = cache().createInforesource(trid(), metaInforesourceId, cache().getAxiomId(trid(), metaInforesourceId));
		long axid = cache().createConcept(trid(), thid, (byte) 0);
		cache().setConceptName(trid(), axid, inforesourceShortName);
		
		IInforesourceDirectGenerator t = new InforesourceGeneratorImpl(thid, false);
		// The full segment array is registered, matching what the registrator receives in
		// getInforesource.
		if (fundInforesourcesRegistrator != null)
			fundInforesourcesRegistrator.registerInforesource(tns, t);
		
		return t;
	}

	@Override
	public IInforesourceInt getInitialInforesource() throws StorageException {
		return new InforesourceImpl(cache().getInitialInforesourceId(), false);
	}
	
	private IInforesourceInt getFundMetaStructureInforesource() throws StorageException {
		try {
			// Any failure, unchecked ones included, is swallowed and reported as not-found for the
			// meta-structure.
			return new InforesourceImpl(cache().getMetaInforesourceId(trid(), cache().getFundStructureInforesourceId(trid())), true);
		} catch (Throwable t) {}
		
		throw new StorageInforesourceNotFoundException("Метаструктура фонда");
	}

	@Override
	public IInforesource[] getInforesourcesByMetaInfouresource(IInforesource metainforesource) throws StorageException {
		Vector<IInforesource> inforesources = new Vector<>();
		
		IInforesourceInt[] allInforesources = getInforesources();
		// Linear scan comparing ids; both sides are cast to IInforesourceInt, so the argument and
		// every meta must implement it.
		for (IInforesource ir: allInforesources)
			if (((IInforesourceInt) ir.getMetaInforesource()).getId() == ((IInforesourceInt) metainforesource).getId())
				inforesources.add(ir);
		
		return inforesources.toArray(new IInforesource[inforesources.size()]);
	}

	@Override
	public IConcept findConcept(IInforesource currentInforesource, String currentDomainAndSection, String pathToInforesource, String pathToConcept) throws StorageException {
		// A null path searches the current inforesource; otherwise the path resolves relative to
		// currentDomainAndSection.
		IInforesource inforesource = (pathToInforesource == null) ? currentInforesource : getInforesource(pathToInforesource, currentDomainAndSection);
		
		if (inforesource == null)
			throw new StorageException("не задан информационный ресурс, в котором необходимо искать понятие \"" + pathToConcept + "\"");
		
		if (pathToConcept == null) // Ссылаемся на аксиому указанного ресурса
			return inforesource.getAxiom();
		
		return inforesource.findConcept(pathToConcept);
	}

	@Override
	public IInforesourceInt getInforesourceByAxiom(IConcept inforesourceAxiom) throws StorageException {
		// Checked only when assertions are enabled; the cache maps the axiom's concept id to its
		// inforesource id.
		assert (inforesourceAxiom.getType() == ConceptType.AXIOM);
		
		long id = cache().getInforesourceId(trid(), ((IConceptInt) inforesourceAxiom).getId());		
		return new InforesourceImpl(id, false);
	}
	
	@Override
	public IInforesourceIntGenerator generateInforesourceFromMetaConcept(String generatedInforesourceName, IConcept metaConcept) throws StorageException {
		// Terminal sorts and values cannot seed an inforesource; every other type falls through.
		switch (metaConcept.getType()) {
		case TERMINAL_SORT:
		case TERMINAL_VALUE:
			throw new StorageGenerateException("От терминального понятия нельзя породить информационный ресурс");
		default:
		}	
		
		String[] sp = Pathes.split(generatedInforesourceName);
		// The new inforesource's meta is the meta concept's inforesource, and the meta concept is
		// passed to the cache as its root.
		InforesourceGeneratorImpl inforesource = new InforesourceGeneratorImpl(cache().createInforesource(trid(), ((IInforesourceInt) metaConcept.getInforesource()).getId(), ((IConceptInt) metaConcept).getId()));
		// A three-segment name gets an axiom with a null name and is registered through the
		// toolbox fund rather than the field; any other length names the axiom with the whole
		// given name.
		inforesource.createConcept(ConceptType.AXIOM, (sp.length == 3) ? null : generatedInforesourceName);
		
		if (sp.length == 3)
			((IFundInforesourcesRegistrator) IacpaasToolboxImpl.get().fund()).registerInforesource(Pathes.split(generatedInforesourceName), inforesource);
		
		return inforesource;	
	}
	
	@Override
	public IConceptInt getConcept(long id) throws StorageException {
		return new ConceptImpl(id, true);
	}
	
	@Override
	public IRelation[] getPotentialMetaRelations(IConcept concept, IInforesource inforesource, IConcept metaConcept) throws StorageException {
		// Builds a generator over the three ids only to ask it for the potential relations.
		return new ConceptGeneratorImpl(((IConceptInt) concept).getId(),
						((IInforesourceInt) inforesource).getId(),
						((IConceptInt) metaConcept).getId()).getPotentialMetaRelations();
	}
	
	public static void enableGC() {
		isGcEnabled.set(true);
	}
	
	public static void disableGC() {
		// Holding gcLock while spinning stops a new pass from starting between the wait and
		// clearing the flag, and a pass already started runs to completion first.
		synchronized (gcLock) {
			while (isGcWorking.get())
				Thread.yield();
			isGcEnabled.set(false);
		}
	}
	
	@Override
	public void collectGarbage(boolean isFull) throws StorageException {
		boolean isStarted;
		// Reading the flag and setting isGcWorking happen as one step with respect to disableGC.
		synchronized (gcLock) {
			isStarted = isGcEnabled.get();
			if (isStarted)
				isGcWorking.set(true);
		}
		if (isStarted) {
			try {
				int initialCount = cache().getInforesourcesIds(trid()).length;
				L.trace("Начинаю сборку мусора; в фонде инфоресурсов: {}", initialCount);
				
				if (lastFullGarbageCollecting == 0)
					lastFullGarbageCollecting = System.currentTimeMillis();
				
				// The cache pass is always called with true, whatever isFull is.
				cache().collectGarbage(trid(), true);
				lastFullGarbageCollecting = System.currentTimeMillis();
				
				int afterGcCount = cache().getInforesourcesIds(trid()).length;
				L.trace("Сборка мусора закончена; удалено инфоресурсов: {}, осталось: {}", initialCount - afterGcCount, afterGcCount);
			} finally {
				// Resetting in finally matters: if a failing pass left isGcWorking set, disableGC
				// would spin forever.
				assert (isGcEnabled.get());
				isGcWorking.set(false);
			}
		} else {
			L.trace("Сборка мусора временно запрещена");
		}
	}
	
	@SuppressWarnings("unused")
	private void _debug_printGcedInforesources(Map<Long, String> irs) throws StorageException {
		IInforesourceInt[] inforesources = IacpaasToolboxImpl.get().storage().getInforesources();
		
		Map<Long, String> exirs = new HashMap<>();
		for (IInforesourceInt inforesource: inforesources)
			exirs.put(inforesource.getId(), inforesource.getName());
		
		Collection lost = CollectionUtils.subtract(irs.keySet(), exirs.keySet());
		for (Object oid: lost) {
			long id = (Long) oid;
			System.out.println("   Удалён инфоресурс: #" + Long.toHexString(id) + ", " + irs.get(id));
		}
	}
	
	@SuppressWarnings("unused")
	private Map<Long, String> _debug_getInforesourcesBeforeGc() throws StorageException {
		// The id-to-name snapshot that _debug_printGcedInforesources compares against the current
		// list.
		Map<Long, String> irs = new HashMap<>();
		for (IInforesourceInt inforesource: IacpaasToolboxImpl.get().storage().getInforesources())
			irs.put(inforesource.getId(), inforesource.getName());
		return irs;
	}
}
