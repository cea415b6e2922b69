/*
 * Base class that gives subclasses the shared Cache instance and a trid() that always returns 1.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;

public class CacheObject {
    protected Cache cache() {
        return Cache.getInstance();
    }

    protected long trid() {
        return 1;
    }
}
