package ru.taldelin.iacp.is.iacpaas.storage.cache.utils;

import java.io.File;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.ProxyCache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Вспомогательный класс для выполнения создания и проверки записанных данных над открытым кешем.
 */
public abstract class CreateAndCheck2 {

  protected static final String TEST_INFORESOURCE_NAME = "TEST_INFORESOURCE_NAME";

  protected ProxyCache cache;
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
   * {@link CreateAndCheck2#create()}
   * с последующей проверкой в перезагруженном кеше с помощью
   * {@link CreateAndCheck2#check()}.
   *
   * @param cacheFile файл или каталог с кешем
   * @throws StorageException при возникновении проблемы в выполнении каких-либо действий с хранилищем.
   */
  public void createAndCheck2(File cacheFile) throws StorageException {
    // This is the same two-session flow as CreateAndCheck, but over ProxyCache. create works in
    // the first session, and check works on a ProxyCache obtained again for the same path. The id
    // fields keep their values between the sessions.
    try {

      createCache( cacheFile );

      create();

    } finally {
      // This commits and frees even if create threw, so partial work is still written.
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
   * {@link CreateAndCheck2#create()}
   * с последующей проверкой в этой же сессии {@link CreateAndCheck2#check()}.
   *
   * @param cacheFile файл или каталог с кешем
   * @throws StorageException при возникновении проблемы в выполнении каких-либо действий с хранилищем.
   */
  void createAndCheckWithoutReopen(File cacheFile) throws StorageException {
    // create and check share one transaction here, so check sees uncommitted state.
    try {

      createCache( cacheFile );

      create();

      check();

    } finally {
      unloadCache();
    }
  }

  /**
   * Создание тестового информационного ресурса и установка идентификатора {@link CreateAndCheck2#irid}.
   *
   * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
   */
  protected void requireInforesource() throws CacheException {
    // Zero marks an absent resource. The call is idempotent, and the assert needs assertions
    // enabled.
    if (irid == 0) {
      irid = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
      if (!option_createTemporary) cache.markPersistent(trid, irid);
      assert irid != 0;
    }
  }

  /**
   * Создание второго тестового информационного ресурса.
   *
   * @throws CacheException при возникновении проблемы в выполнении каких-либо действий с кешем.
   */
  protected void requireSecondInforesource(boolean makePersistent) throws CacheException {
    if( irid2 == 0 ) {
      irid2 = cache.createInforesource( trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId() );
      // The second resource stays temporary unless makePersistent is true and
      // option_createTemporary is false.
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
    // requireInforesourceWithRoot also creates irid when needed. An existing cid is not replaced.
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
    requireInforesourceWithNonterminal();
    if( relid == 0 ) {
      // The relation uses rootid and cid, which the preceding call guarantees.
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
    // The delete result is ignored. A fresh path from CacheTestHelper.setUp normally does not
    // exist.
    if( cacheFile.exists() ) cacheFile.delete();
    createOrLoadCache( cacheFile );
  }

  protected void createOrLoadCache(File cacheFile) throws CacheException {
    cache = ProxyCache.getInstance(cacheFile.getPath());
    // This trid is passed to every cache call until unloadCache.
    trid = cache.startTransaction();
  }

  protected void unloadCache() throws CacheException {
    if( cache != null ) {
      // A zero trid skips the commit, but ProxyCache.free still runs. The field cache is left set.
      if( trid != 0 ) cache.commitTransaction(trid);
      ProxyCache.free();
    }
  }

  protected long getFreeInforesourceId() throws CacheException {
    // This yields the id of an inforesource deleted within the same transaction.
    long n = cache.createInforesource( trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId() );
    cache.deleteObject( trid, n );
    return n;
  }

  protected void markPersistent( IInforesource ir ) throws CacheException {
    // A non-IInforesourceInt argument fails with ClassCastException.
    cache.markPersistent( trid, ((IInforesourceInt)ir).getId() );
  }

}
