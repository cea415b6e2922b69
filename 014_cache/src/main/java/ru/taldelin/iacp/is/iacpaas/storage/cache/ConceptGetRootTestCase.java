/*
 * Tests the cache's lookup of an inforesource's root concept, using the same createAndCheck
 * pattern. Each create() builds fixtures with the inherited require* helpers and deletions, and
 * each check() calls getRootId with trid and an id. One test checks that the root id and its type
 * are returned. The rest require getRootId to throw a CacheException in these cases: the root or
 * inforesource is deleted or was never created, the transaction id differs, or the id names a
 * concept or relation instead of an inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptGetRootTestCase extends CacheTestHelper {

    /**
     * The helper's rootid must come back for irid, and the root concept's type code must be 0.
     */
    public void testGetRoot_OK() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(rootid, cache.getRootId(trid, irid));
                TestCase.assertEquals((byte) 0, cache.getConceptType(trid, rootid));
            }
        });
    }

    /**
     * requireInforesource creates no root, so getRootId must throw instead of returning some
     * placeholder id.
     */
    public void testGetRoot_EmptyIr() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
            }

            @Override
            protected void check() {
                try {
                    cache.getRootId(trid, irid);
                    TestCase.fail("Начального понятия нет! Надо вылететь!");
                } catch (CacheException e) {} //ok
            }
        });
    }

    /**
     * Deleting the root, through deleteObject here or deleteConcept in the next test, must leave
     * the inforesource without a root. The exists checks first confirm that the deletion took
     * effect.
     */
    public void testGetRoot_DeletedRoot() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteObject(trid, rootid);
            }

            @Override
            protected void check() {
                try {
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getRootId(trid, irid);
                    TestCase.fail("Начального понятия нет! Надо вылететь!");
                } catch (CacheException e) {} //ok
            }
        });
    }

    public void testGetRoot_DeletedRoot2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteConcept(trid, rootid);
            }

            @Override
            protected void check() {
                try {
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getRootId(trid, irid);
                    TestCase.fail("Начального понятия нет! Надо вылететь!");
                } catch (CacheException e) { } //ok
            }
        });
    }

    /**
     * Deleting the inforesource itself, by deleteObject here or deleteInforesource in the next
     * test, makes irid unknown. The lookup must therefore fail, even though the root was never
     * deleted directly.
     */
    public void testGetRoot_DeletedInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteObject(trid, irid);
            }

            @Override
            protected void check() {
                try {
                    TestCase.assertFalse(cache.exists(trid, irid));
                    TestCase.assertFalse(cache.existsInforesource(trid, irid));
                    cache.getRootId(trid, irid);
                    TestCase.fail("А начального понятия-то нет так как нет инфоресурса! Надо вылететь!");
                } catch (CacheException e) { } //ok
            }
        });
    }

    public void testGetRoot_DeletedInforesource2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteInforesource(trid, irid);
            }

            @Override
            protected void check() {
                try {
                    TestCase.assertFalse(cache.exists(trid, irid));
                    TestCase.assertFalse(cache.existsInforesource(trid, irid));
                    cache.getRootId(trid, irid);
                    TestCase.fail("А начального понятия-то нет так как нет инфоресурса! Надо вылететь!");
                } catch (CacheException e) { } //ok
            }
        });
    }

    /**
     * Any CacheException is accepted for trid + 1 here, which is broader than the
     * TransactionException the outgoing-relations test requires.
     */
    public void testGetRoot_WrongTransaction() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            @Override
            protected void check() {
                try {
                    cache.getRootId(trid + 1, irid);
                    TestCase.fail("А транзакция не та");
                } catch (CacheException e) { }
            }
        });
    }

    /**
     * Only an inforesource id is valid, so the root, a non-root concept and a relation must each
     * be rejected. Each call sits in its own try block so all three run.
     */
    public void testGetRoot_NonInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() {
                try {
                    cache.getRootId(trid, rootid);
                    TestCase.fail("Нельзя получить начальное понятие у начального понятия!");
                } catch (CacheException e) { } //ok
                try {
                    cache.getRootId(trid, cid);
                    TestCase.fail("Нельзя получить начальное понятие у нетерминала!");
                } catch (CacheException e) { } //ok
                try {
                    cache.getRootId(trid, relid);
                    TestCase.fail("Нельзя получить начальное понятие у отношения!");
                } catch (CacheException e) { } //ok
            }
        });
    }

    /**
     * Nothing is created. The free id is confirmed absent by both the generic and the
     * inforesource-specific checks, and the lookup on it must then throw.
     */
    public void testGetRoot_NonExistInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() {}

            @Override
            protected void check() {
                try {
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getRootId(trid, id);
                    TestCase.fail("Нельзя получить начальное понятие у несуществующего объекта!");
                } catch (CacheException e) { } //ok
            }
        });
    }
}
