/*
 * Tests cache.getInforesourceConceptsIds, which returns the ids of an inforesource's concepts as
 * an array. Each test gives createAndCheck an anonymous CreateAndCheck. Its create() sets up an
 * inforesource through a helper: bare, with a root, or with a root, a second concept cid and a
 * relation relid. Its check() reads the array. Two tests delete concepts inside check() and
 * re-read the array after each delete, expecting it to shrink in order. The rest expect
 * TransactionException for a wrong transaction, and CacheException for a missing or deleted
 * inforesource or an id that belongs to a concept or relation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.TransactionException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptGetConceptsTestCase extends CacheTestHelper {

    public void testGetConceptsFromEmptyInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesource();
            }

            protected void check() throws CacheException {
                // An inforesource without a root still answers, with an empty array rather than an
                // exception.
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    public void testGetConceptsFromInforesourceWithRoot() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            protected void check() throws CacheException {
                // The array is fetched again for each assertion instead of being kept in a local,
                // so each assert reflects the cache state at that moment.
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
                TestCase.assertEquals(rootid, cache.getInforesourceConceptsIds(trid, irid)[0]);
            }
        });
    }

    public void testGetConceptsFromInforesourceWithRootAndNonTerm() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            protected void check() throws CacheException {
                // Order is part of what is checked: the root must sit at index 0 and cid at index
                // 1.
                TestCase.assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
                TestCase.assertEquals(rootid, cache.getInforesourceConceptsIds(trid, irid)[0]);
                TestCase.assertEquals(cid, cache.getInforesourceConceptsIds(trid, irid)[1]);

                // The deletion happens inside check(), so the following reads see it. After cid is
                // removed only the root remains at index 0, and after the root is removed the
                // array is empty rather than an error.
                cache.deleteObject(trid, cid);

                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
                TestCase.assertEquals(rootid, cache.getInforesourceConceptsIds(trid, irid)[0]);

                cache.deleteObject(trid, rootid);

                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    public void testGetConceptsFromInforesourceWithRootAndNonTerm2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            protected void check() throws CacheException {
                TestCase.assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
                TestCase.assertEquals(rootid, cache.getInforesourceConceptsIds(trid, irid)[0]);
                TestCase.assertEquals(cid, cache.getInforesourceConceptsIds(trid, irid)[1]);

                // This repeats the previous test's sequence but deletes through deleteConcept
                // instead of deleteObject. Both routes are expected to drop the concept from the
                // list in the same way.
                cache.deleteConcept(trid, cid);

                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
                TestCase.assertEquals(rootid, cache.getInforesourceConceptsIds(trid, irid)[0]);

                cache.deleteConcept(trid, rootid);

                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
            }
        });
    }

    public void testGetConceptsErrorTransact() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesource();
            }

            protected void check() throws CacheException {
                try {
                    // irid exists, so the call must throw TransactionException purely because trid
                    // + 1 is expected not to be the open transaction.
                    cache.getInforesourceConceptsIds(trid + 1, irid);
                    TestCase.fail("А транзацкия-то не та!");
                } catch (TransactionException e) {}
            }
        });
    }

    public void testGetConceptsErrorInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() {
                // nothing
            }

            // check() declares no checked exceptions, so every cache call sits inside the try. Any
            // CacheException subtype counts as the expected outcome here.
            protected void check() {
                try {
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));

                    cache.getInforesourceConceptsIds(trid, id);
                    TestCase.fail("Нельзя получить понятия несуществующего инфоресурса!");
                } catch (CacheException e) {}
            }
        });
    }

    public void testGetConceptsDeletedInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesource();
            }

            protected void check() throws CacheException {
                // irid is copied to a local before deleting, so the checks below use the id
                // exactly as it was before deleteObject.
                long saved_irid = irid;
                cache.deleteObject(trid, irid);

                try {
                    TestCase.assertFalse(cache.exists(trid, saved_irid));
                    TestCase.assertFalse(cache.existsInforesource(trid, saved_irid));
                    cache.getInforesourceConceptsIds(trid, saved_irid);
                    TestCase.fail("А инфоресурс-то удален!");
                } catch (CacheException e) {}
            }
        });
    }

    public void testGetConceptsDeletedInforesource2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesource();
            }

            protected void check() throws CacheException {
                long saved_irid = irid;
                // This differs from the test above only in deleting through deleteInforesource,
                // which is expected to leave the id just as unknown as deleteObject does.
                cache.deleteInforesource(trid, irid);

                try {
                    TestCase.assertFalse(cache.exists(trid, saved_irid));
                    TestCase.assertFalse(cache.existsInforesource(trid, saved_irid));
                    cache.getInforesourceConceptsIds(trid, saved_irid);
                    TestCase.fail("А инфоресурс-то удален!");
                } catch (CacheException e) {}
            }
        });
    }

    public void testGetConceptsWrongObject() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            // rootid, cid and relid all exist, but none of them is an inforesource. Each call sits
            // in its own try, so the expected exception from one does not skip the calls after it.
            protected void check() {
                try {
                    cache.getInforesourceConceptsIds(trid, rootid);
                    TestCase.fail("Нельзя получить понятия у начального понятия!");
                } catch (CacheException e) {}

                try {
                    cache.getInforesourceConceptsIds(trid, cid);
                    TestCase.fail("Нельзя получить понятия у нетерминала!");
                } catch (CacheException e) {}

                try {
                    cache.getInforesourceConceptsIds(trid, relid);
                    TestCase.fail("Нельзя получить понятия у отношения!");
                } catch (CacheException e) {}
            }
        });
    }
}
