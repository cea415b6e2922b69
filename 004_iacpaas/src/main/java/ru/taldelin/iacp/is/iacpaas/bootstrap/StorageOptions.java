/*
 * Storage-stage options that add nothing beyond the cache options they extend.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

public class StorageOptions extends CacheOptions {
    public StorageOptions(final String toolname, final String[] args) {
        super(toolname, args);
    }
}
