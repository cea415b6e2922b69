/*
 * Export helpers share one cache read lock and one storage facet, both fixed at class load, plus a
 * pair type joining a relation with the concept at its end.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter;

import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;

public class InforesourceExporter {
	/**
	 * Read side of Cache.lock: holding it waits while an import holds the write side.
	 */
	static final Lock rl = Cache.lock.readLock();


	static final StorageFacet sf = IacpaasToolboxImpl.get().storage();

	// пара: отношение и концепт на его конце
	public class RelAndEndConc {
		public IRelationInt r;
		public IConceptInt c;
		/**
		 * Inner and non-static, so each pair needs an enclosing InforesourceExporter instance.
		 */
		RelAndEndConc(IRelationInt relation, IConceptInt concept) {
			this.r = relation;
			this.c = concept;
		}
	}

}
