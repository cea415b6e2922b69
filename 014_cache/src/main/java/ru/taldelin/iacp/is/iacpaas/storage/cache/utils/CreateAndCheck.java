package ru.taldelin.iacp.is.iacpaas.storage.cache.utils;

import java.io.File;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Вспомогательный класс для выполнения создания и проверки записанных данных над открытым кешем.
 */
public abstract class CreateAndCheck {

	protected static final String TEST_INFORESOURCE_NAME = "TEST_INFORESOURCE_NAME";

	protected Cache cache;
	protected long trid;
	protected long irid;
	protected long irid2;
	protected long rootid;
	protected long rootid2;
	protected long cid;
	protected long relid;
	protected long tvcid;

	/**
	 * При истинном значении создаваемые информационные ресурсы
	 * не помечаются как постоянные.
	 */
	protected boolean option_createTemporary = false;

	/**
	 * Создание в кеше структуры и наполнение таблиц.
	 */
	protected abstract void create() throws StorageException;

	/**
	 * Проверка, что все верно записалось при новой сессии работы.
	 */
	protected abstract void check() throws StorageException;

	/**
	 * Выполнение метода
	 * {@link CreateAndCheck#create()}
	 * с последующей проверкой в перезагруженном кеше
	 * с помощью
	 * {@link CreateAndCheck#check()}.
	 *
	 * @param cacheFile файл или каталог с кешем
	 * @throws StorageException при возникновении проблемы в выполнении каких-либо действий с хранилищем.
	 */
	public void createAndCheck(File cacheFile) throws StorageException {
		// There are two sessions. create runs in the first; the cache is then committed and freed,
		// and check runs on a cache obtained again for the same path. Id fields set by create stay
		// on this object, so check can read them.
		try {

			createCache( cacheFile );

			create();

		} finally {
			// This runs even when create throws, so the transaction's contents are committed
			// before the exception propagates.
			unloadCache();
		}

		try {

			createOrLoadCache( cacheFile );

			check();

		} finally {
			unloadCache();
		}
	}

	/**
	 * Выполнение метода
	 * {@link CreateAndCheck#create()}
	 * с последующей проверкой в этой же сессии с помощью
	 * {@link CreateAndCheck#check()}.
	 *
	 * @param cacheFile файл или каталог с кешем
	 * @throws StorageException при возникновении проблемы в выполнении каких-либо действий с хранилищем.
	 */
	void createAndCheckWithoutReopen(File cacheFile) throws StorageException {
		try {

			createCache( cacheFile );

			create();

			check();

		} finally {
			unloadCache();
		}
	}

	/**
	 * Создание тестового информационного ресурса и установка идентификатора {@link CreateAndCheck#irid}.
	 *
	 * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
	 */
	protected void requireInforesource() throws CacheException {
		// Zero means not created yet, so repeated calls reuse one inforesource. The assert is
		// checked only when assertions are enabled.
		if (irid == 0) {
			irid = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
			if (!option_createTemporary) cache.markPersistent(trid, irid);
			assert irid != 0;
		}
	}

	/**
	 * Создание второго тестового информационного ресурса.
	 * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
	 */
	protected void requireSecondInforesource(boolean makePersistent) throws CacheException {
		if( irid2 == 0 ) {
			irid2 = cache.createInforesource( trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId() );
			if (!option_createTemporary && makePersistent) cache.markPersistent( trid, irid2 );
			assert irid2 != 0;
		}
	}

	/**
	 * Создание тестового ресурса с корневым и нетерминальным понятиями.
	 *
	 * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
	 */
	protected void requireInforesourceWithNonterminal() throws CacheException {
		// The root concept is made before the second concept, both in irid. An already set rootid
		// or cid is kept as is.
		if( rootid == 0 || cid == 0 ) {
			requireInforesourceWithRoot();

			if (cid == 0) {
				cid = cache.createConcept(trid, irid, (byte) 1);
			}
		}
	}

	/**
	 * Создание полноценного тестового ресурса, с корневым, нетерминальным понятием и связью.
	 *
	 * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
	 */
	protected void requireFullInforesourceWithRel() throws CacheException {
		// The relation links rootid and cid, so they must exist before it is created.
		requireInforesourceWithNonterminal();
		if( relid == 0 ) {
			relid = cache.createRelation( trid, rootid, cid, irid, 0, (byte) 2, false );
		}
	}

	protected void requireInforesourceWithRoot() throws CacheException {
		if( rootid == 0 ) {
			requireInforesource();
			rootid = cache.createConcept( trid, irid, (byte) 0 );
		}
	}

	protected void requireInforesourceWithTerminalValueConcept() throws CacheException {
		if( tvcid == 0 ) {
			requireInforesource();
			tvcid = createTermValue();
		}
	}

	/**
	 * Создание в тестовом ресурсе понятия-значения терминала.
	 *
	 * @return идентификатор созданного понятия.
	 * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
	 */
	protected long createTermValue() throws CacheException {
		return cache.createConcept( trid, irid, (byte) 3 );
	}

	private void createCache(File cacheFile) throws CacheException {
		// The result of delete is ignored. The path from CacheTestHelper.setUp does not exist yet,
		// so normally nothing is removed here.
		if( cacheFile.exists() ) cacheFile.delete();
		createOrLoadCache( cacheFile );
	}

	protected void createOrLoadCache(File cacheFile) throws CacheException {
		cache = Cache.getInstance(cacheFile.getPath());
		// All require helpers work in this transaction. Each session opens a new one.
		trid = cache.startTransaction();
	}

	protected void unloadCache() throws CacheException {
		if( cache != null ) {
			// With trid zero the commit is skipped, but the cache is still released. cache itself
			// is not reset to null.
			if( trid != 0 ) cache.commitTransaction(trid);
			Cache.free();
		}
	}

	protected long getFreeInforesourceId() throws CacheException {
		// The returned id belongs to an inforesource already deleted in this same transaction.
		long n = cache.createInforesource( trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId() );
		cache.deleteObject( trid, n );
		return n;
	}

	protected void markPersistent( IInforesource ir ) throws CacheException {
		// This throws ClassCastException if ir does not implement IInforesourceInt.
		cache.markPersistent( trid, ((IInforesourceInt)ir).getId() );
	}

}
