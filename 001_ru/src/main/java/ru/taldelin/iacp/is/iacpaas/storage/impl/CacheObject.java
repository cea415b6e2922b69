/*
 * Base class for storage objects. It gives subclasses the shared Cache singleton and a trid()
 * value that is always 1, and checks whether an id exists while holding the cache read lock.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;

public class CacheObject {

	protected Cache cache()
	{
		return Cache.getInstance();
	}
	
	protected long trid() {
		return 1;
	}

	public static boolean exists(long id) throws CacheException {
		Cache cache = Cache.getInstance();
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return cache.exists(1, id);
		} finally {
			rl.unlock();
		}
	}
}
