/*
 * Hands out inforesource and concept wrappers over cache ids, resolves inforesources by name,
 * generates new inforesources from a meta-concept and runs garbage collection. Lookups take the
 * read side of the shared Cache.lock, while generation and collection take the write side, so
 * lookups do not overlap them. Name resolution first maps two fixed name pairs to special
 * inforesources. It then scans cached inforesources for single-part names and finally asks the
 * fund registrator. Collection is gated by two static flags guarded by Cache.lockGCstatus.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Класс реализует интерфейс StorageFacet
 *
 */
public class StorageFacetImpl extends CacheObject implements StorageFacet
{
	/**
	 * May be null; then names not found in the cache end in StorageInforesourceNotFoundException
	 * instead of a fund lookup.
	 */
	private IFundInforesourcesRegistrator fundInforesourcesRegistrator;
	/**
	 * Milliseconds of the last collection pass; 0 until the first pass starts.
	 */
	private long lastFullGarbageCollecting = 0;
	public final static Logger L = LoggerFactory.getLogger(StorageFacetImpl.class);
	/**
	 * Both special concept ids use 0 as the not-yet-loaded marker; their getters fill them from
	 * the cache on first use.
	 */
	private long listElementConceptId;
	private long altVariantConceptId;
	/**
	 * Static, so disabling collection affects every instance.
	 */
	private static AtomicBoolean isGcEnabled = new AtomicBoolean(true);
	/**
	 * True only while collectGarbage is inside its locked pass; disableGC spins on it.
	 */
	private static AtomicBoolean isGcWorking = new AtomicBoolean(false);

	public StorageFacetImpl()
	{
		listElementConceptId = 0;
		altVariantConceptId = 0;
	}

	/**
	 * Non-zero ids given here skip the cache lookup in the getters; a 0 still triggers it.
	 */
	public StorageFacetImpl(final long listElementConceptId, final long altVariantConceptId)
	{
		this.listElementConceptId = listElementConceptId;
		this.altVariantConceptId = altVariantConceptId;
	}

	public void setFundInforesourceRegistrator(IFundInforesourcesRegistrator fundInforesourceRegistrator)
	{
		this.fundInforesourcesRegistrator = fundInforesourceRegistrator;
	}


	@Override
	public IInforesourceInt getInforesource(final long inforesourceId) throws StorageException
	{
	    // Builds a new wrapper on each call, so two calls with the same id give distinct objects.
	    return new InforesourceImpl(inforesourceId);
	}

	/**
	 * Resolves a name relative to folder. A name that splits into one part is joined with a
	 * non-empty folder first, so "A" in folder "F" is looked up by the parts of Pathes.join("F",
	 * "A"). Only a name that still has one part is searched in the cache, by exact match on the
	 * original name. Everything else goes to the fund registrator as split parts.
	 */
	private IInforesourceInt getInforesource(String inforesourceName, String folder) throws StorageException
	{
		// These two names resolve to the initial inforesource without any lookup.
		if ("инфоресурс".equals(inforesourceName) || "Язык ИРУО".equals(inforesourceName))
		{
			return getInitialInforesource();
		}
		else if (Names.FUND_META_STRUCTURE_FULL_NAME.equals(inforesourceName)
			|| "Метаструктура фонда".equals(inforesourceName))
		{
			return getFundMetaStructureInforesource();
		}
		else
		{
			String[] splittedIrName = Pathes.split(inforesourceName);

			if (splittedIrName.length <= 1)
			{
				if (folder != null && folder.length() > 0)
				{
					splittedIrName = Pathes.split(Pathes.join(folder, inforesourceName));
				}

				assert !(splittedIrName.length < 1);
			}

			// Holds only when no folder was given or the join still produced a single part.
			if (splittedIrName.length == 1)
			{
				// Ищем в кэше

				final Lock rl = Cache.lock.readLock();
				rl.lock();
				try
				{
					for (IInforesourceInt inforesource : getInforesources())
					{
						if (inforesource.getName().equals(inforesourceName))
						{
							return inforesource;
						}
					}
				}
				finally
				{
					rl.unlock();
				}
			}

			// Ищем в фонде

			if (fundInforesourcesRegistrator != null)
			{
				// Receives multi-part names and single-part names missing from the cache; the
				// registrator's result is returned as is.
				return fundInforesourcesRegistrator.getInforesource(splittedIrName);
			}

			throw new StorageInforesourceNotFoundException(inforesourceName);
		}
	}
	
	@Override
	public IInforesourceInt getInforesource(String inforesourceName) throws StorageException 
	{
		return getInforesource(inforesourceName, null);
	}

	@Override
	public IInforesourceInt[] getInforesources() throws StorageException
	{
        final Lock rl = Cache.lock.readLock();
        rl.lock();
        try
        {
  		    long[] inforesources = cache().getInforesourcesIds(trid());
  		    // An id array that ParamChecker reports as empty yields a zero-length array, not null.
  		    if (ParamChecker.isArrayEmpty(inforesources))
  		    {
  		    	return new IInforesourceInt[0];
            }

  		    Vector<IInforesourceInt> result = new Vector<IInforesourceInt>();
  		    for (long inforesourceId : inforesources)
  		    {
	            // Each id gets a fresh wrapper built with the flag false.
	            result.add(new InforesourceImpl(inforesourceId, false));
  		    }

  		    return result.toArray(new IInforesourceInt[result.size()]);
        }
        finally
        {
         	rl.unlock();
        }
	}
	
	

	@Override
	public IInforesourceInt getInitialInforesource() throws StorageException
	{
		// Reads the id from the cache on every call, unlike the concept ids held in fields.
		return new InforesourceImpl(cache().getInitialInforesourceId(), false);
	}



	private IInforesourceInt getFundMetaStructureInforesource() throws StorageException
	{
		try
		{
			// Looks up the fund structure inforesource first, then takes its meta inforesource.
			return new InforesourceImpl(
				cache().getMetaInforesourceId(trid(), cache().getFundStructureInforesourceId(trid())), true);
		}
		catch (Throwable t)
		{
			// Any failure, unchecked errors included, is reported as not-found under the fund
			// meta-structure display name.
			throw new StorageInforesourceNotFoundException("Метаструктура фонда");
		}
	}



	@Override
	public IInforesourceInt[] getInforesourcesByMetaInfouresource(IInforesource metainforesource) throws StorageException
	{
		Vector<IInforesourceInt> inforesources = new Vector<IInforesourceInt>();

		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try
		{
			for (IInforesourceInt ir : getInforesources())
			{
				// Matching is delegated to metainforesource.is, so the identity rule lives in that
				// implementation.
				if (metainforesource.is(ir.getMetaInforesource()))
				{
					inforesources.add(ir);
				}
			}
		}
		finally
		{
         	rl.unlock();
		}

		return inforesources.toArray(new IInforesourceInt[0]);
	}

	@Override
	public IConcept findConcept(final IInforesource currentInforesource, final String currentSectionAndFolder, final String /*InforesourcePathAndNameParts or null */ pathToInforesource, final String /* ConceptPathAndNameParts */ pathToConcept ) throws StorageException
    {
        final Lock rl = Cache.lock.readLock();
        rl.lock();
        try
        {
		    IInforesourceInt inforesource;
		    // A null path keeps the search in the caller's current inforesource; otherwise the
		    // path is resolved against currentSectionAndFolder.
		    if (pathToInforesource == null)
		    {
		    	inforesource = (IInforesourceInt) currentInforesource;
		    }
		    else
		    {
		    	inforesource = getInforesource(pathToInforesource, currentSectionAndFolder);
		    }
		    
		    if(inforesource == null)
		    {
		    	throw new StorageException("Не задан информационный ресурс, в котором необходимо искать понятие '" + pathToConcept + "'");
		    }

			// A null concept path asks for the inforesource's root concept.
			if (pathToConcept == null)
			{
				return inforesource.getRoot();
			}
			else 
			{
			    return inforesource.findConcept(pathToConcept);
			}
        }
        finally
        {
         	rl.unlock();
        }
    }

	@Override
	public IInforesourceIntGenerator generateInforesourceFromMetaConcept(final String generatedInforesourceName, final IConcept metaConcept) throws StorageException
	{
        // The write lock keeps readers out until the new inforesource exists and its first concept
        // has a name.
        final Lock wl = Cache.lock.writeLock();
        wl.lock();
        try
        {
			// Rejected before anything is created in the cache, so a terminal meta-concept leaves
			// no partial inforesource.
			if (metaConcept.isTerminal())
			{
				throw new StorageGenerateException("От терминального понятия нельзя породить информационный ресурс");
			}

			final String[] splittedIrName = Pathes.split(generatedInforesourceName);

			InforesourceGeneratorImpl inforesource = new InforesourceGeneratorImpl(
				cache().createInforesource(
						trid(), ((IInforesourceInt) metaConcept.getInforesource()).getId(), ((IConceptInt) metaConcept).getId()));

			// For a name that splits into three parts the third part names the concept; a one-part
			// name is used whole.
			cache().setConceptName(trid(),
				cache().createConcept(trid(), inforesource.getId(), (byte) 0),
				splittedIrName.length > 1 ? splittedIrName[splittedIrName.length - 1] : generatedInforesourceName);

			// One-part names are not registered in the fund.
			if (splittedIrName.length > 1)
			{
				((IFundInforesourcesRegistrator) IacpaasToolboxImpl.get().fund()).registerInforesource(splittedIrName, inforesource);
			}

			return inforesource;
        }
        finally
        {
         	wl.unlock();
        }
	}
	
	

	@Override
	public IInforesourceInt[] getGeneratedInforesources(IInforesource ir) throws StorageException
	{
		List<IInforesourceInt> irs = new ArrayList<IInforesourceInt>();
        final Lock rl = Cache.lock.readLock();
        rl.lock();
        try
        {
			// Each generated id is wrapped through getInforesource(long), giving fresh wrappers.
			for (long irId : cache().getGeneratedInforesourcesIds(trid(), ((IInforesourceInt)ir).getId()))
			{
				irs.add(getInforesource(irId));
			}
        }
        finally
        {
         	rl.unlock();
        }

		return irs.toArray(new IInforesourceInt[0]);
	}

	@Override
	public IConceptInt getConcept(long conceptId) throws StorageException 
	{
		return new ConceptImpl(conceptId, true);
	}

	/**
	 * Yields the thread until no pass is marked as running, then clears isGcEnabled while still
	 * holding Cache.lockGCstatus.
	 */
	public static void disableGC()
	{
		synchronized (Cache.lockGCstatus)
		{
			while (isGcWorking.get())
			{
				Thread.yield();
			}
			isGcEnabled.set(false);
		}
	}

	@Override
	public void collectGarbage(boolean isFull) throws StorageException
	{
		synchronized (Cache.lockGCstatus)
		{
			// When disabled, the call only logs at trace level and returns without error.
			if (isGcEnabled.get())
			{
				isGcWorking.set(true);
				try
				{
					final Lock wl = Cache.lock.writeLock();
					wl.lock();
					try
					{
						if (lastFullGarbageCollecting == 0)
						{
							lastFullGarbageCollecting = System.currentTimeMillis();
						}

						// Inconsistent inforesources are fetched after the cache collection, so
						// orphan concepts are removed from the state that collection left.
						cache().collectGarbage(trid(), true);
	
						final long[] inconsistentIrIds = cache().getInconsistentIrIds(trid());
	
						for (long irId : inconsistentIrIds)
						{
							getInforesource(irId).removeOrphanConcepts();
						}
	
						lastFullGarbageCollecting = System.currentTimeMillis();
					}
					finally
					{
						wl.unlock();
					}
				}
				finally
				{
					// Clears the working flag even when collection throws, so disableGC does not
					// wait on a failed pass.
					assert isGcEnabled.get();
					isGcWorking.set(false);
				}
			}
			else
			{
				L.trace("Сборка мусора временно запрещена");
			}
		}
	}

	@Override
	public long getListElementConceptId() throws StorageException
	{
		// Because 0 is the not-loaded marker, a cache value of 0 would be fetched again on every
		// call.
		if (listElementConceptId == 0)
		{
			listElementConceptId = cache().getListElementConceptId();
		}

		return listElementConceptId;
	}

	@Override
	public long getAltVariantConceptId() throws StorageException
	{
		if (altVariantConceptId == 0)
		{
			altVariantConceptId = cache().getAltVariantConceptId();
		}

		return altVariantConceptId;
	}

	/**
	 * Prints to standard output each id present in irs but absent from the current inforesource
	 * list, with its hex id and saved name. It is meant to be compared against a snapshot from
	 * _debug_getInforesourcesBeforeGc.
	 */
	@SuppressWarnings("unused")
	private void _debug_printGcedInforesources(final Map<Long, String> irs) throws StorageException
	{
		IInforesourceInt[] inforesources = IacpaasToolboxImpl.get().storage().getInforesources();

		Map<Long, String> exirs = new HashMap<Long, String>();
		for (IInforesourceInt inforesource : inforesources)
		{
			exirs.put(inforesource.getId(), inforesource.getName());
		}

		Collection lost = CollectionUtils.subtract(irs.keySet(), exirs.keySet());
		for (Object oid : lost)
		{
			long id = (Long) oid;
			System.out.println("   Удалён инфоресурс: #" + Long.toHexString(id) + ", " + irs.get(id));
		}
	}

	/**
	 * Snapshots the id-to-name pairs of all current inforesources.
	 */
	@SuppressWarnings("unused")
	private Map<Long, String> _debug_getInforesourcesBeforeGc() throws StorageException
	{
		Map<Long, String> irs = new HashMap<Long, String>();
		for (IInforesourceInt inforesource : IacpaasToolboxImpl.get().storage().getInforesources())
		{
			irs.put(inforesource.getId(), inforesource.getName());
		}
		return irs;
	}

	@Override
	public long switchCode(long id)
	{
		// XOR with a fixed 64-bit mask is its own inverse, so switchCode(switchCode(id)) returns
		// id.
		return id ^ 0x4065de839a6f89eeL;
	}
}
