/*
 * A final CacheException subtype whose only behaviour is inherited. Its four constructors forward
 * an optional message and optional cause, and a catch clause for it must come before any catch of
 * CacheException in the same try.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * У инфоресурса уже есть аксиома.
 */
public final class InforesourceHasAxiomCacheException extends CacheException {

    public InforesourceHasAxiomCacheException() {
        super();
    }

    public InforesourceHasAxiomCacheException(String message) {
        super(message);
    }

    public InforesourceHasAxiomCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public InforesourceHasAxiomCacheException(Throwable cause) {
        super(cause);
    }
}
