/*
 * Exercises the cache's concept operations. Each test hands createAndCheck an anonymous
 * CreateAndCheck whose create() builds objects through the cache and whose check() asserts on the
 * resulting state. Fields declared in the anonymous class, a single id or an array of ids, carry
 * what create() made over to check(), so check() only makes sense after create() has run. The
 * tests cover creating one root concept and a hundred ordinary ones, and deleting through both
 * deleteObject and deleteConcept. They also cover the rule of a single root per inforesource, and
 * creating a new root once the old one is gone.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.InforesourceHasRootCacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Тест кейсы работы с понятиями
 */
public class ConceptsTestCase extends CacheTestHelper {
    /**
     * Тест кейс создания понятия
     *
     * @throws StorageException
     */
    public void testConceptCreation() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // Holds the id made in create() so that check() can query the same concept.
            long cid;
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                // Kind 0 is the kind that getRootId reports back, and testOnlyOneRoot shows a
                // second kind-0 concept is refused, so this call creates the inforesource's root.
                cid = cache.createConcept(trid, irid, (byte) 0);
            }

            @Override
            protected void check() throws CacheException {
                // checkType with code 4, the code GeneralCheckTypeTestCase pairs with the concept
                // object, must return without throwing for the new id.
                cache.checkType(trid, cid, (byte) 4);
                TestCase.assertEquals((byte) 0, cache.getConceptType(trid, cid));
                // getRootId returning the created id confirms that a kind-0 concept became the
                // root of irid.
                TestCase.assertEquals(cid, cache.getRootId(trid, irid));
            }
        });
    }

    /**
     * Тест кейс создания понятий
     *
     * @throws StorageException
     */
    public void testSomeConceptCreation() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // A hundred kind-1 concepts; testOnlyOneRoot limits only kind 0, and here every one of
            // these calls must succeed.
            long[] cids = new long[100];
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                for (int i = 0; i < cids.length; i++) {
                    cids[i] = cache.createConcept(trid, irid, (byte) 1);
                }
            }

            @Override
            protected void check() throws CacheException {
                for (long cid : cids) {
                    cache.checkType(trid, cid, (byte) 4);
                }
                // assertArrayIdsEquals compares the created ids with the ids the inforesource
                // reports; the call is made twice, so a second read must give the same ids as the
                // first.
                IacpaasTestHelper.assertArrayIdsEquals(cids, cache.getInforesourceConceptsIds(trid, irid));
                IacpaasTestHelper.assertArrayIdsEquals(cids, cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    /**
     * Тест кейс удаления понятия
     *
     * @throws StorageException
     */
    public void testConceptDeletion() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                long cid = cache.createConcept(trid, irid, (byte) 0);
                // deleteObject is the generic removal; testConceptDeletion2 repeats these steps
                // with deleteConcept.
                cache.deleteObject(trid, cid);
                // A true result from exists or existsConcept raises an assertion error, which the
                // StorageException handler does not absorb. The only accepted path is checkType
                // throwing StorageException for the removed id; if it returns instead, fail() ends
                // the test.
                try {
                    TestCase.assertFalse(cache.exists(trid, cid));
                    TestCase.assertFalse(cache.existsConcept(trid, cid));
                    cache.checkType(trid, cid, (byte) 4);
                    TestCase.fail("Понятие должно быть удалено!");
                } catch (StorageException ignored) {
                }
            }

            @Override
            protected void check() throws CacheException {
                // After the deletion the inforesource must list no concepts at all.
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    /**
     * Тест кейс удаления понятия
     *
     * @throws StorageException
     */
    public void testConceptDeletion2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                long cid = cache.createConcept(trid, irid, (byte) 0);
                // Same scenario as testConceptDeletion, but removal goes through deleteConcept.
                cache.deleteConcept(trid, cid);
                try {
                    TestCase.assertFalse(cache.exists(trid, cid));
                    TestCase.assertFalse(cache.existsConcept(trid, cid));
                    cache.checkType(trid, cid, (byte) 4);
                    TestCase.fail("Понятие должно быть удалено!");
                } catch (StorageException ignored) {
                }
            }

            @Override
            protected void check() throws CacheException {
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    /**
     * Тест кейс контроля ограничения: в информационном ресурсе может быть только единственное начальное понятие
     *
     * @throws StorageException
     */
    public void testOnlyOneRoot() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                // The first kind-0 concept becomes the root. The second kind-0 call below has to
                // throw InforesourceHasRootCacheException; any other CacheException propagates and
                // fails the test.
                cache.createConcept(trid, irid, (byte) 0);
                try {
                    cache.createConcept(trid, irid, (byte) 0);
                    TestCase.fail("Нельзя создавать более одного начального понятия в инфоресурсе");
                } catch (InforesourceHasRootCacheException ignored) {
                }
            }

            @Override
            protected void check() throws CacheException {
                // Exactly one concept remains, so the refused call added nothing to the
                // inforesource.
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
            }
        });
    }

    /**
     * Тест кейс повторного создания единственного начального понятия после его удаления
     *
     * @throws StorageException
     */
    public void testCanCreateRootAfterDelete() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                long root_id = cache.createConcept(trid, irid, (byte) 0);
                cache.checkType(trid, root_id, (byte) 4);
                // Removing the root must free its place: the concept list becomes empty, and a
                // fresh kind-0 concept is then accepted without InforesourceHasRootCacheException.
                cache.deleteObject(trid, root_id);
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
                long new_root_id = cache.createConcept(trid, irid, (byte) 0);
                cache.checkType(trid, new_root_id, (byte) 4);
            }

            @Override
            protected void check() throws CacheException {
                // A count of 1 shows that the deleted root is not still listed next to the new
                // one.
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
            }
        });
    }

    /**
     * Тест кейс повторного создания единственного начального понятия после его удаления
     *
     * @throws StorageException
     */
    public void testCanCreateRootAfterDelete2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                long root_id = cache.createConcept(trid, irid, (byte) 0);
                cache.checkType(trid, root_id, (byte) 4);
                // Same sequence as testCanCreateRootAfterDelete, with the root removed by
                // deleteConcept instead of deleteObject.
                cache.deleteConcept(trid, root_id);
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
                long new_root_id = cache.createConcept(trid, irid, (byte) 0);
                cache.checkType(trid, new_root_id, (byte) 4);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
            }
        });
    }
}
