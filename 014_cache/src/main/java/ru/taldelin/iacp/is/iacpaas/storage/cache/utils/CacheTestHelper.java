/*
 * Gives each cache test a fresh, unused cache path and passes it to CreateAndCheck or
 * CreateAndCheck2 helpers, which run their create and check steps against it. setUp must run
 * before any createAndCheck call, since CACHE_FILE stays null until then.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.utils;

import java.io.File;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public abstract class CacheTestHelper extends IacpaasTestHelper {

	protected File CACHE_FILE;

	protected void createAndCheck(CreateAndCheck cac) throws StorageException {
		cac.createAndCheck( CACHE_FILE );
	}

	protected void createAndCheck2(CreateAndCheck2 cac) throws StorageException {
		cac.createAndCheck2( CACHE_FILE );
	}

	protected void createAndCheckWithoutReopen(CreateAndCheck cac) throws StorageException {
		cac.createAndCheckWithoutReopen( CACHE_FILE );
	}

	@Override
	protected void setUp() throws Exception {
		File place = new File( System.getProperty("java.io.tmpdir") + File.separator + "iacpaas" );
		if (!place.exists()) {
			place.mkdirs();
		}
		// createTempFile only reserves a unique name; deleting it next leaves the path free, so
		// the cache can create its own file or directory there.
		CACHE_FILE = File.createTempFile("fondcache", "", place);
		deleteDirectory(CACHE_FILE);
	}

	@Override
	protected void tearDown() throws Exception {
		deleteDirectory(CACHE_FILE);
	}

	// удаление каталога с файлами кеша
	void deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						file.delete();
					}
				}
			}
		}
		path.delete();
	}

}
