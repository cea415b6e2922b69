/*
 * Verifies the cache's two meta lookups, getMetaInforesourceId and getMetaRootId, which for an
 * inforesource give the inforesource and the concept it was created from. Each test passes an
 * anonymous CreateAndCheck to createAndCheck, with create() building objects and check() comparing
 * lookups against expected ids. irid maps to the cache's initial inforesource and initial root. An
 * inforesource created from irid and cid maps to irid and cid. Root concepts, other concepts,
 * relations and unused ids must make both lookups throw CacheException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Тест кейсы получения метаинформресурсов и мета-начальных понятий
 */
public class GetMetasTestCase extends CacheTestHelper {
    /**
     * Тест кейс получения идентификатоа метаинформресурса (понятия, отношения)
     * @throws StorageException
     */
    public void testGetMetaInforesourceId() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws StorageException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws StorageException {
                // The expected value is the initial inforesource id. Then root, concept and
                // relation ids are tried in turn; each must be refused with CacheException, and
                // fail() marks a lookup that returned instead.
                TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getMetaInforesourceId(trid, irid));
                try {
                    cache.getMetaInforesourceId(trid, rootid);
                    TestCase.fail("Нельзя получить идентификатор метаинфоресурса у начального понятия!");
                } catch (CacheException ignore) {
                }
                try {
                    cache.getMetaInforesourceId(trid, cid);
                    TestCase.fail("Нельзя получить идентификатор метаинфоресурса у нетерминала!");
                } catch (CacheException ignore) {
                }
                try {
                    cache.getMetaInforesourceId(trid, relid);
                    TestCase.fail("Нельзя получить идентификатор метаинфоресурса у отношения!");
                } catch (CacheException ignore) {
                }
            }
        });
    }

    /**
     * Тест кейс получения идентификатора метаинформресурса несуществующего объекта
     * @throws StorageException
     */
    public void testGetMetaInforesourceIdNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() { }
            @Override
            protected void check() {
                try {
                    // An id that the asserts confirm is unused must be refused, just like an
                    // object of the wrong kind.
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getMetaInforesourceId(trid, id);
                    TestCase.fail("Нельзя получить идентификатор метаинфоресурса у несуществующего объекта!");
                } catch (CacheException ignored) {
                }
            }
        });
    }

    /**
     * Тест кейс получения идентификатора мета-начального понятия
     * @throws StorageException
     */
    public void testGetMetaRoot() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws StorageException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws StorageException {
                // Mirrors testGetMetaInforesourceId for getMetaRootId: irid maps to the initial
                // root concept, and the root, concept and relation ids must throw.
                TestCase.assertEquals(cache.getInitialInforesourceRootId(), cache.getMetaRootId(trid, irid));
                try {
                    cache.getMetaRootId(trid, rootid);
                    TestCase.fail("Нельзя получить идентификатор мета-начального понятия у начального понятия!");
                } catch (CacheException ignore) {
                }
                try {
                    cache.getMetaRootId(trid, cid);
                    TestCase.fail("Нельзя получить идентификатор мета-начального понятия у нетерминала!");
                } catch (CacheException ignore) {
                }
                try {
                    cache.getMetaRootId(trid, relid);
                    TestCase.fail("Нельзя получить идентификатор мета-начального понятия у отношения!");
                } catch (CacheException ignore) {
                }
            }
        });
    }


    /**
     * Тест кейс получения идентификатора мета-начального понятия несуществующего ресурса
     * @throws StorageException
     */
    public void testGetMetaRootNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() { }
            @Override
            protected void check() {
                try {
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getMetaRootId(trid, id);
                    TestCase.fail("Нельзя получить идентификатор мета-начального понятия у несуществующего объекта!");
                } catch (CacheException ignored) {
                }
            }
        });
    }

    /**
     * Тест кейс получения метаинформесурса и мета-начального понятие у
     * нетерминалов, которые являются информационными ресурсами
     * @throws StorageException
     */
    public void testGetMetaRootAsNonterminal() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // Set in create() and read in check().
            long inforesourceId;
            @Override
            protected void create() throws StorageException {
                requireFullInforesourceWithRel();
                // Creates a new inforesource with irid as its meta inforesource and the ordinary
                // concept cid as its meta root. markPersistent follows straight after creation, as
                // in the other tests that create inforesources.
                inforesourceId = cache.createInforesource(trid, irid, cid);
                cache.markPersistent(trid, inforesourceId);
            }

            @Override
            protected void check() throws StorageException {
                TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getMetaInforesourceId(trid, irid));
                // Each object is looked up on its own. irid still maps to the initial pair, while
                // the new inforesource maps to irid and to cid, so a non-root concept can serve as
                // a meta root.
                TestCase.assertEquals(irid, cache.getMetaInforesourceId(trid, inforesourceId));
                TestCase.assertEquals(cache.getInitialInforesourceRootId(), cache.getMetaRootId(trid, irid));
                TestCase.assertEquals(cid, cache.getMetaRootId(trid, inforesourceId));
            }
        });
    }
}
