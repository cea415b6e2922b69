/*
 * Stress-tests the cache with a long random mix of inforesource and concept creations and
 * deletions. It keeps a list of what should still exist, then checks that every survivor still has
 * its expected type, comment and name. Each test hands an anonymous CreateAndCheck2 to
 * createAndCheck2. Its create() performs the changes and fills the list, and its check() walks
 * that same list, so check() must run after create() on the same instance. The two tests differ
 * only in their delete calls: one uses deleteObject for both kinds, the other uses
 * deleteInforesource and deleteConcept.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck2;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptMassiveAddRemove2TestCase extends CacheTestHelper {
    /**
     * Number of random steps per test. With the odds below, about two thirds of the steps take the
     * create branch and one third the delete branch.
     */
    private final int COUNT = 40000;

    /**
     * Expected state of one inforesource: its id plus the ids of concepts made in it and not yet
     * deleted. Dropping an Infores from the list also drops all of its concepts from checking.
     */
    private static class Infores {
        public long id;
        List<Long> conceptIds = new ArrayList<Long>();
        Infores(long id) { this.id = id; }
    }

    public void testMassiveAddRemoveObject2() throws Exception {
        createAndCheck2(new CreateAndCheck2() {
            // Model of what the cache should hold after create(). Each cache change below is
            // copied here so that check() checks exactly the survivors.
            List<Infores> ids = new ArrayList<Infores>();
            protected void create() throws CacheException {
                Random r = new Random();
                requireInforesource();
                // The first entry is the inforesource set up by requireInforesource(), read from
                // irid, so the model is never empty when the loop starts.
                ids.add(new Infores(irid));
                // r.nextInt() may be negative, but the remainder is 0 exactly for multiples of 3
                // of either sign. So about one step in three takes the delete branch.
                for (int i = 0; i < COUNT; i++)
                {
                    // проделываем операции
                    if (r.nextInt() % 3 == 0) {
                        // If every inforesource has been deleted, deletes do nothing and concept
                        // creation is skipped until the create branch adds a new inforesource.
                        if (!ids.isEmpty()) {
                            int xirid = r.nextInt(ids.size());
                            // About one delete in 300 removes a whole inforesource. Its concepts
                            // leave the model with it, so check() never looks them up.
                            if (r.nextInt() % 300 == 0) {
                                // deleteObject gets an inforesource id here and a concept id
                                // below, so this test covers the generic delete for both kinds.
                                cache.deleteObject(trid, ids.get(xirid).id);
                                ids.remove(xirid);
                            } else {
                                List<Long> cids = ids.get(xirid).conceptIds;
                                if (!cids.isEmpty()) {
                                    int cind = r.nextInt(cids.size());
                                    cache.deleteObject(trid, cids.get(cind));
                                    cids.remove(cind);
                                }
                            }
                        }
                    } else {
                        // About one create in 300 makes a new inforesource. It is marked
                        // persistent and enters the model with no concepts.
                        if (r.nextInt() % 300 == 0) {
                            long ii;
                            ids.add(new Infores(ii = cache.createInforesource(trid, 0, 0)));
                            cache.markPersistent(trid, ii);
                        } else {
                            if (!ids.isEmpty()) {
                                Infores ir = ids.get(r.nextInt(ids.size()));
                                // The new id goes into the inherited cid field, and the comment
                                // and name embed it. check() can then rebuild each expected string
                                // from the id alone: for example, concept 17 expects "some
                                // comment:17".
                                cid = cache.createConcept(trid, ir.id, (byte) 1);
                                cache.setConceptComment(trid, cid, "some comment:" + cid);
                                cache.setConceptName(trid, cid, "some name:" + cid);
                                ir.conceptIds.add(cid);
                            }
                        }
                    }
                }

            }
            // Inforesource ids are checked against type 3 and concept ids against type 4.
            protected void check() throws StorageException {
                for (Infores ir : ids) {
                    cache.checkType(trid, ir.id, (byte) 3);
                    for (Long cid : ir.conceptIds) {
                        cache.checkType(trid, cid, (byte) 4);
                        TestCase.assertEquals("some comment:" + cid, cache.getConceptComment(trid, cid));
                        // The Object cast picks String.valueOf(Object), so a null name becomes the
                        // text "null" and fails the comparison instead of throwing.
                        TestCase.assertEquals("some name:" + cid, String.valueOf((Object) cache.getConceptName(trid, cid)));
                    }
                }
            }
        });
    }

    /**
     * Same random scenario as above, but removals go through deleteInforesource and deleteConcept.
     */
    public void testMassiveAddRemove2() throws Exception {
        createAndCheck2(new CreateAndCheck2() {
            List<Infores> ids = new ArrayList<Infores>();
            protected void create() throws CacheException {
                Random r = new Random();
                requireInforesource();
                ids.add(new Infores(irid));
                for (int i = 0; i < COUNT; i++)
                {
                    // проделываем операции
                    if (r.nextInt() % 3 == 0) {
                        if (!ids.isEmpty()) {
                            int xirid = r.nextInt(ids.size());
                            if (r.nextInt() % 300 == 0) {
                                cache.deleteInforesource(trid, ids.get(xirid).id);
                                ids.remove(xirid);
                            } else {
                                List<Long> cids = ids.get(xirid).conceptIds;
                                if (!cids.isEmpty()) {
                                    int cind = r.nextInt(cids.size());
                                    cache.deleteConcept(trid, cids.get(cind));
                                    cids.remove(cind);
                                }
                            }
                        }
                    } else {
                        if (r.nextInt() % 300 == 0) {
                            long ii;
                            ids.add(new Infores(ii = cache.createInforesource(trid, 0, 0)));
                            cache.markPersistent(trid, ii);
                        } else {
                            if (!ids.isEmpty()) {
                                Infores ir = ids.get(r.nextInt(ids.size()));
                                cid = cache.createConcept(trid, ir.id, (byte) 1);
                                cache.setConceptComment(trid, cid, "some comment:" + cid);
                                cache.setConceptName(trid, cid, "some name:" + cid);
                                ir.conceptIds.add(cid);
                            }
                        }
                    }
                }

            }
            protected void check() throws StorageException {
                for (Infores ir : ids) {
                    cache.checkType(trid, ir.id, (byte) 3);
                    for (Long cid : ir.conceptIds) {
                        cache.checkType(trid, cid, (byte) 4);
                        TestCase.assertEquals("some comment:" + cid, cache.getConceptComment(trid, cid));
                        TestCase.assertEquals("some name:" + cid, String.valueOf((Object) cache.getConceptName(trid, cid)));
                    }
                }
            }
        });
    }

}
