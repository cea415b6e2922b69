/*
 * Prepares the on-disk cache once the base bootstrap has run, and takes its settings from
 * CacheOptions. The chosen directory is kept in the static `place`. That lets unBootstrap, called
 * after bootstrap, free the cache and, in testing mode, delete that directory.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;

import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public abstract class CacheBootstrapper extends BaseBootstrapper {
    /**
     * Written by internalBootstrap and read by unBootstrap, so it holds the directory of the last
     * cache this class created.
     */
    private static String place;

    public static void bootstrap(String toolname, String[] args) throws StorageException {
        internalBootstrap(new CacheOptions(toolname, args));
    }

    protected static void internalBootstrap(CacheOptions o) throws StorageException {
        BaseBootstrapper.internalBootstrap(o);
        // If a cache instance already exists, the options are ignored and `place` keeps its
        // earlier value.
        if (!Cache.alreadyCreated()) {
            place = o.place;
            if ((place == null) || "".equals(place)) {
                throw new CacheException("Не задано расположение кеша");
            }
            File cacheDir = new File(place);

            if (o.isTesting && !Cache.alreadyCreated()) {
                new File(place).mkdirs();
            }

            // Deletes an existing directory only when the recreate flag is set. If the deletion
            // fails, this throws instead of building a cache over stale files.
            if (o.recreateCache && cacheDir.exists() && !deleteDirectory(cacheDir)) {
                throw new CacheException("Не удалось удалить старый кеш!");
            }
            Cache.getInstance(place);
        }
    }

    public static void unBootstrap() throws StorageException {
        // The cache is freed before its directory is removed.
        Cache.free();
        if (options.isTesting) {
            deleteDirectory(new File(place));
        }
        BaseBootstrapper.unBootstrap();
    }

    protected static void printCacheContents() throws CacheException {
        assert false : "Переделать именование инфоресурсов";
    }

    /**
     * Deletes depth-first. The result reflects only the final delete of `path`: a file that stays
     * behind leaves the directory non-empty, so that delete returns false.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return (path.delete());
    }
}
