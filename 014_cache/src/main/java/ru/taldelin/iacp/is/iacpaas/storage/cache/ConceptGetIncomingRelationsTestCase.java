/*
 * Tests cache.getIncomingRelationsIds, which returns an array of relation ids for a concept. Each
 * test passes createAndCheck an anonymous CreateAndCheck. Its create() builds an inforesource with
 * helpers and may add relations through createRelation, sometimes deleting them again; its check()
 * asserts on the array length. Tests cover zero, one and two added relations, and the array
 * emptying once either the related concept or the relation is removed, by either deletion method.
 * They also cover the exceptions for a deleted concept, a wrong transaction, a non-concept id and
 * an unused id.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.TransactionException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptGetIncomingRelationsTestCase extends CacheTestHelper {

    /**
     * smoke-тест
     */
    public void testGetInRelsEmpty() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            protected void check() throws CacheException {
                // A root with no relations must yield a zero-length array; a null would make the
                // length read throw instead.
                TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid).length);
            }
        });
    }

    /**
     * smoke-тест
     */
    public void testGetInRelsSingle() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                // The relation is created with cid first and rootid second, inside inforesource
                // irid; the trailing 0, (byte) 0 and false are the same in every createRelation
                // call in this file. The counts checked below include whatever
                // requireFullInforesourceWithRel already set up as well as this relation.
                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
            }

            protected void check() throws CacheException {
                TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, cid).length);
                TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, rootid).length);
            }
        });
    }

    /**
     * smoke-тест
     */
    public void testGetInRelsDouble() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            private long secondRel = 0;

            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                // The second relation swaps the two concept arguments, and with it cid is expected
                // to have two incoming relations, one more than in the single-relation test.
                secondRel = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
            }

            protected void check() throws CacheException {
                TestCase.assertEquals(2, cache.getIncomingRelationsIds(trid, cid).length);
            }
        });
    }

    public void testGetInRelsDeletedChild() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                // Deleting cid, the concept on the other end of the new relation, must also take
                // that relation out of rootid's incoming list, leaving it empty. The exists checks
                // confirm that the concept itself is gone.
                cache.deleteObject(trid, cid);
            }

            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetInRelsDeletedChild2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                // This is the same case through deleteConcept; both deletion methods must also
                // drop relations attached to the deleted concept.
                cache.deleteConcept(trid, cid);
            }

            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetInRelsDeletedRel() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                // The relation id is kept only so it can be deleted at once. Removing it with
                // deleteObject must clear it from rootid's incoming list, just as deleteRelation
                // does in the next test.
                long rid2 = cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                cache.deleteObject(trid, rid2);
            }

            protected void check() throws CacheException {
                IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetInRelsDeletedRel2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();

                long rid2 = cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                cache.deleteRelation(trid, rid2);
            }

            protected void check() throws CacheException {
                IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetInRelsDelConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();

                // Once the root is deleted, asking for its incoming relations must raise
                // NoObjectWithThisIdException, not return the empty array that a live root without
                // relations gives.
                cache.deleteObject(trid, rootid);
            }

            protected void check() throws CacheException {
                try {
                    cache.getIncomingRelationsIds(trid, rootid);
                    TestCase.fail("Начального понятия нет! Надо вылететь!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }

    public void testGetInRelsDelConcept2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();

                cache.deleteConcept(trid, rootid);
            }

            protected void check() throws CacheException {
                try {
                    cache.getIncomingRelationsIds(trid, rootid);
                    TestCase.fail("Начального понятия нет! Надо вылететь!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }

    public void testGetInRelsWrongTransaction() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            protected void check() throws CacheException {
                try {
                    // rootid is valid here, so only trid + 1, which is expected to differ from the
                    // open transaction, can cause the TransactionException.
                    cache.getIncomingRelationsIds(trid + 1, rootid);
                    TestCase.fail("А транзакция не та!");
                } catch (TransactionException e) {}
            }
        });
    }

    public void testGetInRelsNonConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            // check() throws no checked exceptions, so each call is wrapped in its own try
            // catching CacheException. Separate try blocks let the irid case pass and still run
            // the relid case.
            protected void check() {
                try {
                    cache.getIncomingRelationsIds(trid, irid);
                    TestCase.fail("Нельзя взять входящее отношение у инфоресурса!");
                } catch (CacheException e) {}

                try {
                    cache.getIncomingRelationsIds(trid, relid);
                    TestCase.fail("Нельзя взять входящее отношение у отношения!");
                } catch (CacheException e) {}
            }
        });
    }

    public void testGetInRelsNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() {
                // nothing.
            }

            protected void check() {
                try {
                    // getFreeInforesourceId gives an id that the asserts show belongs to no
                    // object, so the lookup must fail because nothing is there, not because the
                    // object is of the wrong kind.
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));

                    cache.getIncomingRelationsIds(trid, id);
                    TestCase.fail("Нельзя взять входящее отношение у несуществующего объекта!");
                } catch (CacheException e) {}
            }
        });
    }
}
