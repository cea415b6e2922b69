/*
 * Adds the cache directory and a recreate flag to the base options, then settles the final cache
 * location. The in-memory system property wins over everything and leaves no directory. A testing
 * run without -d gets a fresh random temporary directory.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;
import java.security.SecureRandom;

import org.apache.commons.cli.CommandLine;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class CacheOptions extends BaseOptions {
	public static final String IS_INMEMORY_CACHE = "mas.inmemory";
	public String place;
	public boolean recreateCache;
	public boolean isInmemoryCache;

	public CacheOptions(final String toolname, final String[] args) {
		super(toolname, args);

		options.addOption("d", "place", true, "расположение директории с кэшем");
		options.addOption("r", "recreate-cache", false, "Пересоздать кэш");
	}

	@Override
	protected void extractOptions(CommandLine cmd) throws StorageException {
		super.extractOptions(cmd);
		// A trailing separator is added, so "/data/cache" becomes "/data/cache/".
		place = cmd.getOptionValue('d');
		if (place != null && !place.endsWith(File.separator)) {
			place = place + File.separator;
		}

		isInmemoryCache = "true".equalsIgnoreCase(System.getProperty(IS_INMEMORY_CACHE));

		recreateCache = (cmd.hasOption("recreate-cache"));

		// In-memory mode sets place to null even when -d was given.
		if (isInmemoryCache) {
			place = null;
		} else if (this.isTesting && this.place == null) {
			// This builds tmpdir/iacpaas/fondcache<random long>/. The long may be negative, which
			// gives a name such as "fondcache-42/", and separate test runs rarely share a
			// directory.
			place = System.getProperty("java.io.tmpdir") + File.separator + "iacpaas" + File.separator + "fondcache" +
					new SecureRandom().nextLong() + File.separator;
		}
	}
}
