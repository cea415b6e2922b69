/*
 * Exercises the cache's outgoing-relation queries on a concept: the full id list, the count, and
 * the ranged id list, whose third argument acts as a start position and fourth as a count (see
 * testGetOutRelsRanges). Each test hands createAndCheck an anonymous CreateAndCheck. Its create()
 * builds fixtures through the inherited require* helpers and cache mutators, and its check()
 * queries cache with the same trid and ids, so values stored in create() (secondRel, rel2, rel3)
 * are read back in check(). Later tests cover deleted targets and relations, plus failure cases
 * where the call must throw: a deleted root, a wrong transaction id, non-concept ids and unused
 * ids.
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

public class ConceptGetOutcomingRelationsTestCase extends CacheTestHelper {

    /**
     * A root with nothing attached must yield an empty array, not null or an exception, and a
     * count of 0, so the list and the count agree.
     */
    public void testGetOutRelsEmpty() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
                TestCase.assertEquals(0L, cache.getOutcomingRelationsAmount(trid, rootid));
            }
        });
    }

    /**
     * Every start/count pair here must return an empty array rather than throwing, so the ranged
     * query is expected to clamp out-of-bounds arguments instead of rejecting them. This includes
     * a start of 100, far past the end, and a count of 100, larger than the list.
     */
    public void testGetOutRelsRangeEmpty() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 0).length);
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 1).length);
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 1, 0).length);
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 1, 1).length);

                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 100, 0).length);
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 100, 1).length);

                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 100).length);
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 1, 100).length);
            }
        });
    }

    /**
     * requireFullInforesourceWithRel already leaves one relation (relid) going out of the root, as
     * the deletion tests below show. The extra relation here runs from cid to rootid, so it is
     * incoming to the root and must not be counted, which keeps the total at 1.
     */
    public void testGetOutRelsSingle() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                // The second argument is the source, so this relation points into rootid.
                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
                TestCase.assertEquals(1, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 1).length);
                TestCase.assertEquals(1L, cache.getOutcomingRelationsAmount(trid, rootid));
            }
        });
    }

    /**
     * Adds one incoming relation (cid to rootid) and one outgoing relation (rootid to cid), so the
     * root's outgoing total is relid plus secondRel, which makes 2.
     */
    public void testGetOutRelsDouble() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // Stored by create() but never asserted; check() only counts.
            long secondRel = 0;

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
                secondRel = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(2, cache.getOutcomingRelationsIds(trid, rootid).length);
                TestCase.assertEquals(2, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 2).length);

                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 0).length);

                TestCase.assertEquals(1, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 1).length);

                // Start 1 with count 1 picks the second of the two relations.
                TestCase.assertEquals(1, cache.getOutcomingRelationsRangeIds(trid, rootid, 1, 1).length);

                // Start 3 lies past the end of a size-2 list, giving an empty array rather than an
                // error.
                TestCase.assertEquals(0, cache.getOutcomingRelationsRangeIds(trid, rootid, 3, 1).length);

                TestCase.assertEquals(2L, cache.getOutcomingRelationsAmount(trid, rootid));
            }
        });
    }

    /**
     * Deleting the concept that relid points to must also drop relid from the root's outgoing
     * list. The generic deleteObject here and the typed deleteConcept in the next test are
     * expected to behave the same.
     */
    public void testGetOutRelsDeletedChild() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                cache.deleteObject(trid, cid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetOutRelsDeletedChild2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                cache.deleteConcept(trid, cid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
            }
        });
    }

    /**
     * Removing the root's only outgoing relation, by deleteObject here or by deleteRelation in the
     * next test, must leave its list empty.
     */
    public void testGetOutRelsDeletedRel() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                cache.deleteObject(trid, relid);
            }

            @Override
            protected void check() throws CacheException {
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
            }
        });
    }

    public void testGetOutRelsDeletedRel2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                cache.deleteRelation(trid, relid);
            }

            @Override
            protected void check() throws CacheException {
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
            }
        });
    }

    /**
     * Once the root itself is gone, the query must throw NoObjectWithThisIdException specifically.
     * A failing assertFalse is not swallowed, because the catch accepts only that exception type.
     */
    public void testGetOutRelsDelConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteObject(trid, rootid);
            }

            @Override
            protected void check() throws CacheException {
                try {
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getOutcomingRelationsIds(trid, rootid);
                    // Reached only if the call returned normally.
                    TestCase.fail("Начального понятиея нет! Надо вылететь!");
                } catch (NoObjectWithThisIdException e) {} //ok
            }
        });
    }

    public void testGetOutRelsDelConcept2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                cache.deleteConcept(trid, rootid);
            }

            @Override
            protected void check() throws CacheException {
                try {
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getOutcomingRelationsIds(trid, rootid);
                    TestCase.fail("Начального понятиея нет! Надо вылететь!");
                } catch (NoObjectWithThisIdException e) {} //ok
            }
        });
    }

    /**
     * trid + 1 names a transaction other than the one that built the data, and the query must
     * reject it with TransactionException.
     */
    public void testGetOutRelsWrongTransaction() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            @Override
            protected void check() throws CacheException {
                try {
                    cache.getOutcomingRelationsIds(trid + 1, rootid);
                    TestCase.fail("А транзакция не та");
                } catch (TransactionException e) {} //ok
            }
        });
    }

    /**
     * irid is an inforesource and relid a relation, and the query accepts only concept ids, so
     * each call must throw some CacheException. The two calls sit in separate try blocks so the
     * second still runs after the first throws.
     */
    public void testGetOutRelsNonConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() {
                try {
                    cache.getOutcomingRelationsIds(trid, irid);
                    TestCase.fail("Нельзя взять исходящее отношение у инфоресурса!");
                } catch (CacheException e) {} //ok
                try {
                    cache.getOutcomingRelationsIds(trid, relid);
                    TestCase.fail("Нельзя взять исходящее отношение у инфоресурса!");
                } catch (CacheException e) {} //ok
            }
        });
    }

    /**
     * create() adds nothing. getFreeInforesourceId supplies an id that the two assertions confirm
     * is absent, and the query on that id must throw.
     */
    public void testGetOutRelsNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() {}

            @Override
            protected void check() {
                try {
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getOutcomingRelationsIds(trid, id);
                    TestCase.fail("Нельзя взять исходящее отношение у несуществующего объекта!");
                } catch (CacheException e) {} //ok
            }
        });
    }

    /**
     * The ranged query must return relations in creation order: position 0 is relid from the
     * helper, 1 is rel2 and 2 is rel3. Each is fetched with count 1, so index [0] is the relation
     * at that position.
     */
    public void testGetOutRelsRanges() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long rel2, rel3;

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                rel2 = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 2, false);
                rel3 = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 2, false);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(relid, cache.getOutcomingRelationsRangeIds(trid, rootid, 0, 1)[0]);
                TestCase.assertEquals(rel2, cache.getOutcomingRelationsRangeIds(trid, rootid, 1, 1)[0]);
                TestCase.assertEquals(rel3, cache.getOutcomingRelationsRangeIds(trid, rootid, 2, 1)[0]);
            }
        });
    }

    /**
     * Benchmark only, with no assertion. The root gets 10001 outgoing relations (relid plus
     * 10000), then the full list and a 100-element window starting at position 100 are each timed
     * with System.nanoTime.
     */
    public void testGetOutRelsRangesSpeeds() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                for (int i = 0; i < 10000; i++) {
                    cache.createRelation(trid, rootid, cid, irid, 0, (byte) 2, false);
                }
            }

            @Override
            protected void check() throws CacheException {
                long timeStart = System.nanoTime();
                cache.getOutcomingRelationsIds(trid, rootid);
                long timeFull;
                System.out.println("1: " + (timeFull = System.nanoTime() - timeStart));

                timeStart = System.nanoTime();
                cache.getOutcomingRelationsRangeIds(trid, rootid, 100, 100);
                long timeRange;
                System.out.println("2: " + (timeRange = System.nanoTime() - timeStart));

                // Prints the ratio of full time to ranged time; for example, 5,000,000 ns over
                // 50,000 ns prints 100.0. The cast makes this float division, so a zero timeRange
                // prints Infinity or NaN instead of throwing.
                System.out.println("times: " + (float) timeFull / timeRange);
            }
        });
    }
}
