package ru.taldelin.iacp.is.iacpaas.bootstrap;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.transaction.LocalTransactionFacet;

/**
 * Загрузчик хранилища ресурсов.
 * <p>
 * Загрузка хранилища осуществляется путём запуска метода {@link #bootstrap(String, String[])}.
 * </p><p>
 * Загрузка завершается созданием и сохранением в {@link IacpaasToolboxImpl} (возвращаемым
 * {@link IacpaasToolboxImpl#getImpl()}) экземпляра {@link StorageFacetImpl}, являющегося фасадом
 * для работы с хранилищем ресурсов, и экземпляра {@link LocalTransactionFacet}.
 * </p>
 */
public abstract class StorageBootstrapper extends CacheBootstrapper {

	/**
	 * Загрузка хранилища с опциями, разобранными из параметров командной строки.
	 */
	public static void bootstrap(String toolname, String[] args) throws StorageException {
		internalBootstrap(new StorageOptions(toolname, args));
	}

	/**
	 * Первоначальная загрузка экземпляра хранилища с опциями.
	 * <p>
	 * Загрузка завершается созданием и сохранением в {@link IacpaasToolboxImpl} (возвращаемым
	 * {@link IacpaasToolboxImpl#getImpl()}) экземпляра {@link StorageFacetImpl}, являющегося фасадом
	 * для работы с хранилищем ресурсов.
	 * </p>
	 */
	protected static void internalBootstrap(StorageOptions options) throws StorageException {
		// The cache bootstrap must finish first, because everything below goes through
		// Cache.getInstance().
		CacheBootstrapper.internalBootstrap(options);

		// The IDEA language is extended on a new cache, whose initial inforesource holds only its
		// root.
		if (Cache.getInstance().getInforesourceConceptsIds(1L, Cache.getInstance().getInitialInforesourceId()).length == 1) {
			extendIDEALanguage();
		}

		IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();

		// установка владельца начального информационного ресурса
		Cache cache = Cache.getInstance();
		// Set before the storage facet is created, so the facet starts with the owner already
		// recorded.
		cache.setInforesourceOwnerId(1L, cache.getInitialInforesourceId(), 1L);

		tb.setStorageFacet(new StorageFacetImpl(cache.getListElementConceptId(), cache.getAltVariantConceptId()));
		tb.setTransactionFacet(new LocalTransactionFacet());
	}

	public static void unBootstrap() throws StorageException {
		CacheBootstrapper.unBootstrap();
	}

	/**
	 * Добавление в язык ИДЕАЛ понятий для описания структур данных.
	 * <p>
	 * Добавляются следующие понятия:
	 *  -#-{@code описать элемент списка}
	 *  -#-описать вариант альтернативы
	 * и связи между ними, а также от корня начального информационного ресурса.
	 * </p>
	 *
	 * @throws StorageException
	 *             проблема работы с хранилищем
	 */
	private static void extendIDEALanguage() throws StorageException {
		Cache cache = Cache.getInstance();

		long initialInforesourceId = cache.getInitialInforesourceId();
		long initialInforesourceRootId = cache.getInitialInforesourceRootId();

		// All concepts and relations below are created in one transaction, so a CacheException
		// discards them together.
		long trid = cache.startTransaction();
		try {
			long cidList = cache.createConcept(trid, initialInforesourceId, (byte) 1);
			cache.setConceptName(trid, cidList, "описать элемент списка");
			long cidAlt = cache.createConcept(trid, initialInforesourceId, (byte) 1);
			cache.setConceptName(trid, cidAlt, "описать вариант альтернативы");

			long ridRootToAlt = cache.createRelation(trid, initialInforesourceRootId, cidAlt,
					initialInforesourceId, 0L, (byte) 7, true);
			cache.setAllMarks(trid, ridRootToAlt);
			// Unlike the first relation, this one passes ridRootToAlt where 0L was given. The move
			// that follows then reorders ridRootToAlt under the root.
			long ridRootToList = cache.createRelation(trid, initialInforesourceRootId, cidList,
					initialInforesourceId, ridRootToAlt, (byte) 4, true);
			cache.setAllMarks(trid, ridRootToList);

			cache.moveRelation(trid, initialInforesourceRootId, ridRootToAlt, true, false);

			// These four relations link the two new concepts to themselves and to each other. Each
			// one gets all marks, as the root relations do.
			long ridListToList = cache.createRelation(trid, cidList, cidList,
					initialInforesourceId, ridRootToAlt, (byte) 4, true);
			cache.setAllMarks(trid, ridListToList);
			long ridAltToAlt = cache.createRelation(trid, cidAlt, cidAlt,
					initialInforesourceId, ridRootToAlt, (byte) 7, true);
			cache.setAllMarks(trid, ridAltToAlt);
			long ridListToAlt = cache.createRelation(trid, cidList, cidAlt,
					initialInforesourceId, ridRootToAlt, (byte) 7, true);
			cache.setAllMarks(trid, ridListToAlt);
			long ridAltToList = cache.createRelation(trid, cidAlt, cidList,
					initialInforesourceId, ridRootToAlt, (byte) 4, true);
			cache.setAllMarks(trid, ridAltToList);

			// A zero transaction id skips the commit.
			if (trid != 0)
				cache.commitTransaction(trid);
		} catch (CacheException ex) {
			// The exception is rethrown, so bootstrap stops without the added concepts.
			cache.rollbackTransaction(trid);
			throw ex;
		}
	}
}
