/*
 * Exercises the cache with two kinds of scenarios run through CacheTestHelper. The first two tests
 * replay 40,000 random inforesource and concept creations and deletions under createAndCheck. Each
 * change is copied into a list of Infores records, and check() later walks that list to confirm
 * types, comments and names. The other two tests build a meta relation and ten relations from
 * rtid2 to new concepts in a second inforesource. They then time the removal of one of those
 * relations, printing the elapsed milliseconds rather than asserting on them.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheckWithSecondInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptMassiveAddRemoveTestCase extends CacheTestHelper {
    private final int COUNT = 40000;

    /**
     * Expected state of one inforesource: its id and the ids of its concepts still alive. Removing
     * a record removes its concepts from checking too.
     */
    private static class Infores {
        public long id;
        List<Long> conceptIds = new ArrayList<Long>();
        Infores(long id) { this.id = id; }
    }

    /**
     * Random scenario in which deleteObject removes both inforesources and concepts. ids holds the
     * expected survivors that check() reads after create().
     */
    public void testMassiveAddRemove() throws Exception {
        createAndCheck(new CreateAndCheck() {
            List<Infores> ids = new ArrayList<Infores>();
            protected void create() throws CacheException {
                Random r = new Random();
                requireInforesource();
                ids.add(new Infores(irid));
                for (int i = 0; i < COUNT; i++)
                {
                    // проделываем операции
                    if (r.nextInt() % 3 == 0) {
                        // Once every inforesource is gone, deletes are no-ops and concepts are not
                        // created until a new inforesource appears.
                        if (!ids.isEmpty()) {
                            int xirid = r.nextInt(ids.size());
                            // r.nextInt() % 300 is 0 for multiples of 300 of either sign, so about
                            // one delete in 300 drops a whole inforesource with all its concepts.
                            if (r.nextInt() % 300 == 0) {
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
                        // About one create in 300 adds a new inforesource, marked persistent, with
                        // an empty concept list.
                        if (r.nextInt() % 300 == 0) {
                            long ii;
                            ids.add(new Infores(ii = cache.createInforesource(trid, 0, 0)));
                            cache.markPersistent(trid, ii);
                        } else {
                            if (!ids.isEmpty()) {
                                Infores ir = ids.get(r.nextInt(ids.size()));
                                // The comment and name embed the id, so check() can rebuild them:
                                // concept 42 expects "some name:42".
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
                    // Inforesource ids must report type 3 and concept ids type 4.
                    cache.checkType(trid, ir.id, (byte) 3);
                    for (Long cid : ir.conceptIds) {
                        cache.checkType(trid, cid, (byte) 4);
                        TestCase.assertEquals("some comment:" + cid, cache.getConceptComment(trid, cid));
                        // Casting to Object selects String.valueOf(Object), so a null name yields
                        // "null" and fails the comparison rather than throwing.
                        TestCase.assertEquals("some name:" + cid, String.valueOf((Object) cache.getConceptName(trid, cid)));
                    }
                }
            }
        });
    }

    /**
     * Same scenario, but removals go through deleteInforesource and deleteConcept instead of
     * deleteObject.
     */
    public void testMassiveAddRemove2() throws Exception {
        createAndCheck(new CreateAndCheck() {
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

    /**
     * Prepares a meta relation and ten relations, then times deleteObject on one of them. With no
     * assertions, it fails only if a cache call throws.
     */
    public void testLargeIrDeleteFirstRel() throws StorageException {
        createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource() {
            protected void create() throws StorageException {
                requireInforesourceWithRoot();
                long metaSort;
                // metaRel runs from rootid to a new concept metaSort. The nested assignment keeps
                // metaSort's id so that its terminal sort type can be set next.
                long metaRel = cache.createRelation(1, rootid, metaSort = cache.createConcept(1, irid, (byte) 2), cache.getInitialInforesourceRootId(), 0, (byte) 4, false);
                cache.setConceptTerminalSortType(1, metaSort, (byte) 1);
                // The loop reads rtid2 and irid2, which are used only after this call.
                requireSecondInforesource();
                long targCid, startTime;
                startTime = System.currentTimeMillis();
                for (int i = 0; i < 10; i++) {
                    // Each pass creates a concept in irid2, links rtid2 to it under metaRel, and
                    // gives it a long string value prefixed with the current time in milliseconds.
                    cache.createRelation(1, rtid2, targCid = cache.createConcept(1, irid2, (byte) 3), irid, metaRel, (byte) 1, true);
                    cache.setConceptTerminalValueValue(1, targCid, System.currentTimeMillis() + "1234567890abcdefghijklmnopqrstuvwxyz09876543211234567890abcdefghijklmnopqrstuvwxyz0987654321");
                }
                // Only the setup time of the loop is printed. It starts after the meta structure
                // is built.
                System.out.println("Prep time = " + (System.currentTimeMillis() - startTime));
            }
            protected void check() throws StorageException {
                // Takes the first outgoing relation of rtid2. The [0] index throws if create()
                // left rtid2 with none.
                long rid = cache.getOutcomingRelationsIds(1, rtid2)[0];
                long startTime = System.currentTimeMillis();
                // Only this one deletion falls inside the printed time.
                cache.deleteObject(1, rid);
                System.out.println("Del time = " + (System.currentTimeMillis() - startTime));
            }
        });
    }

    /**
     * Same setup as the previous test, used to time deleteRelation instead of the generic
     * deleteObject.
     */
    public void testLargeIrDeleteFirstRel2() throws StorageException {
        createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource() {
            protected void create() throws StorageException {
                requireInforesourceWithRoot();
                long metaSort;
                long metaRel = cache.createRelation(1, rootid, metaSort = cache.createConcept(1, irid, (byte) 2), cache.getInitialInforesourceRootId(), 0, (byte) 4, false);
                cache.setConceptTerminalSortType(1, metaSort, (byte) 1);
                requireSecondInforesource();
                long targCid, startTime;
                startTime = System.currentTimeMillis();
                for (int i = 0; i < 10; i++) {
                    cache.createRelation(1, rtid2, targCid = cache.createConcept(1, irid2, (byte) 3), irid, metaRel, (byte) 1, true);
                    cache.setConceptTerminalValueValue(1, targCid, System.currentTimeMillis() + "1234567890abcdefghijklmnopqrstuvwxyz09876543211234567890abcdefghijklmnopqrstuvwxyz0987654321");
                }
                System.out.println("Prep time = " + (System.currentTimeMillis() - startTime));
            }
            protected void check() throws StorageException {
                // Picks the first outgoing relation of rtid2, exactly as the previous test does,
                // so the two timings cover the same kind of target.
                long rid = cache.getOutcomingRelationsIds(1, rtid2)[0];
                long startTime = System.currentTimeMillis();
                cache.deleteRelation(1, rid);
                System.out.println("Del time = " + (System.currentTimeMillis() - startTime));
            }
        });
    }

}
