/*
 * Exercises the cache's relation begin/end lookups, the way deletions spread to relations, and the
 * relation end-sp setter, in JUnit 3 tests built on CacheTestHelper. Each test passes
 * createAndCheck an anonymous CreateAndCheck. Its create() builds concepts and relations through
 * cache and stores their ids in fields, and its check() reads those fields back, so check()
 * depends on create() having run first. The shared cache, trid, rootid, cid and irid come from the
 * helper and are filled by its require... methods. Failure cases wrap a lookup in try and pass
 * only when NoObjectWithThisIdException is thrown.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Every test follows the same create/check split, so a new case only needs another anonymous
 * CreateAndCheck with the setup in create() and the assertions in check().
 */
public class RelationBeginEndTestCase extends CacheTestHelper {

    /**
     * A relation whose begin (rootid) and end (cid) both come from the helper's inforesource irid
     * must report exactly those endpoints.
     */
    public void testRelationBeginEndInSameInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            // Holds the relation id made in create() so that check() can query it later.
            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                // The second argument becomes the begin and the third the end, as check()
                // confirms. The sixth, (byte) 10, is the end-sp value that testSetRelationEndSp
                // reads back through getRelationData and getRelationEndSp.
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
            }

            @Override
            protected void check() throws CacheException {
                // Begin and end are checked separately, so a cache that swapped the two ends fails
                // here.
                TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, myrid));
                TestCase.assertEquals(cid, cache.getRelationEndId(trid, myrid));
            }

        });
    }

    /**
     * Ten concepts each get one relation from rootid and one back to rootid, which tests the
     * outgoing and incoming lists of a single concept holding several entries.
     */
    public void testManyRelations() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            // The three arrays are parallel: index i of orelations and irelations holds the two
            // relations made for concepts[i].
            private final int count = 10;
            long[] concepts = new long[count];
            long[] orelations = new long[count];
            long[] irelations = new long[count];

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                for (int i = 0; i < concepts.length; ++i) {
                    // Concepts are created with type code 1 in inforesource irid; check() later
                    // calls checkType with code 4 on the same ids.
                    concepts[i] = cache.createConcept(trid, irid, (byte) 1);
                }
                for (int i = 0; i < concepts.length; ++i) {
                    // orelations[i] runs rootid -> concepts[i] and irelations[i] runs concepts[i]
                    // -> rootid, so rootid is the begin of one set and the end of the other.
                    orelations[i] = cache.createRelation(trid, rootid, concepts[i], 0, 0, (byte) 0, false);
                    irelations[i] = cache.createRelation(trid, concepts[i], rootid, 0, 0, (byte) 0, false);
                }
            }

            @Override
            protected void check() throws CacheException {
                for (long cid : concepts) {
                    // check() declares CacheException and lets it propagate, so any exception
                    // checkType throws for these ids fails the test.
                    cache.checkType(trid, cid, (byte) 4);
                }
                // Checks three of the four endpoints per pair: the begin of each outgoing relation
                // and the end of each incoming one should be rootid, and the begin of each
                // incoming one should be its concept.
                for (int i = 0; i < orelations.length; ++i) {
                    TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, orelations[i]));
                    TestCase.assertEquals(rootid, cache.getRelationEndId(trid, irelations[i]));
                    TestCase.assertEquals(concepts[i], cache.getRelationBeginId(trid, irelations[i]));
                }
                // The outgoing list of rootid must hold exactly the ten orelations ids and the
                // incoming list exactly the ten irelations ids.
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), orelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getIncomingRelationsIds(trid, rootid), irelations);
            }

        });
    }

    /**
     * Builds 1000 concepts, a relation rootid -> concept for each (aRelations), a relation concept
     * -> endCid for each (bRelations) and a self-loop endCid -> endCid (endRid). It then deletes
     * objects in stages with deleteObject and checks after each stage that relations touching a
     * deleted concept vanish from every list.
     */
    public void testManyRelationsAndSomeDeleted() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            private final int count = 1000;

            Vector<Long> concepts = new Vector<Long>(count);
            Vector<Long> aRelations = new Vector<Long>(count);
            Vector<Long> bRelations = new Vector<Long>(count);
            long endCid, endRid;
            // The capacity 2 * 1000 + 1 = 2001 matches the total number of relations: 1000
            // a-relations, 1000 b-relations and endRid.
            Set<Long> allRelations = new HashSet<Long>(count * 2 + 1);

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                for (int i = 0; i < count; ++i) {
                    concepts.add(cache.createConcept(trid, irid, (byte) 1));
                }
                for (long concept : concepts) {
                    aRelations.add(cache.createRelation(trid, rootid, concept, 0, 0, (byte) 0, false));
                }
                allRelations.addAll(aRelations);
                // endCid is created only after all a-relations exist, so it appears in no
                // a-relation and only gains incoming b-relations and its own loop.
                endCid = cache.createConcept(trid, irid, (byte) 1);
                for (long concept : concepts) {
                    bRelations.add(cache.createRelation(trid, concept, endCid, 0, 0, (byte) 0, false));
                }
                allRelations.addAll(bRelations);
                // A relation with the same concept at both ends; it must be listed once among
                // endCid's incoming relations and must go away when endCid is deleted.
                endRid = cache.createRelation(trid, endCid, endCid, 0, 0, (byte) 0, false);
                allRelations.add(endRid);
                // This baseline assertion runs in create(), so the full set of 2001 relations is
                // confirmed before any deletion happens in check().
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
            }

            @Override
            protected void check() throws CacheException {
                // Walks i = 999, 996, ..., 0, which is 334 indices, and removes them from the
                // highest down. Removing at the highest index first leaves the lower indices
                // unchanged, so the three parallel vectors stay aligned and 666 concepts remain
                // afterwards.
                for (int i = count - 1; i >= 0; i -= 3) {
                    // Deleting concept i is expected to take its a-relation (it is the end) and
                    // its b-relation (it is the begin) with it. The expected set is trimmed to
                    // match.
                    cache.deleteObject(trid, concepts.remove(i));
                    allRelations.remove(aRelations.remove(i));
                    allRelations.remove(bRelations.remove(i));
                }
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                Vector<Long> br = new Vector<Long>(bRelations);
                // endRid ends at endCid as well, so the expected incoming list of endCid is the
                // surviving 666 b-relations plus the loop.
                br.add(endRid);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getIncomingRelationsIds(trid, endCid), br);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                // Deleting endCid should remove every remaining b-relation and endRid, because
                // endCid is the end of all of them. After this only a-relations are left in irid.
                cache.deleteObject(trid, endCid);
                allRelations.remove(endRid);
                allRelations.removeAll(bRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                // At this point allRelations and aRelations must hold the same ids, so both are
                // compared with the inforesource relation list.
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), aRelations);
                // sz = 666 / 2 = 333. Each pass deletes the concept at the front and drops the
                // matching a-relation at the front, so the two vectors stay index-aligned.
                int sz = concepts.size() / 2;
                for (int i = 0; i < sz; ++i) {
                    cache.deleteObject(trid, concepts.remove(0));
                    allRelations.remove(aRelations.remove(0));
                }
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                // The remaining 333 a-relations are deleted directly while their end concepts
                // stay, which tests relation deletion on its own, without a concept cascade.
                for (Long rid : aRelations) {
                    cache.deleteObject(trid, rid);
                }
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
                // The remaining concepts no longer have relations, so deleting them must leave
                // both relation lists still empty.
                for (Long cid : concepts) {
                    cache.deleteObject(trid, cid);
                }
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
                // Every other concept in irid has been deleted by now, so removing rootid must
                // leave the inforesource with no concepts and no relations.
                cache.deleteObject(trid, rootid);
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
            }

        });
    }

    /**
     * The same scenario and expectations as the previous test, but deletions go through the
     * type-specific deleteConcept and deleteRelation instead of deleteObject, so both paths must
     * spread to relations in the same way.
     */
    public void testManyRelationsAndSomeDeleted2() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            private final int count = 1000;

            Vector<Long> concepts = new Vector<Long>(count);
            Vector<Long> aRelations = new Vector<Long>(count);
            Vector<Long> bRelations = new Vector<Long>(count);
            long endCid, endRid;
            Set<Long> allRelations = new HashSet<Long>(count * 2 + 1);

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
                for (int i = 0; i < count; ++i) {
                    concepts.add(cache.createConcept(trid, irid, (byte) 1));
                }
                for (long concept : concepts) {
                    aRelations.add(cache.createRelation(trid, rootid, concept, 0, 0, (byte) 0, false));
                }
                allRelations.addAll(aRelations);
                endCid = cache.createConcept(trid, irid, (byte) 1);
                for (long concept : concepts) {
                    bRelations.add(cache.createRelation(trid, concept, endCid, 0, 0, (byte) 0, false));
                }
                allRelations.addAll(bRelations);
                endRid = cache.createRelation(trid, endCid, endCid, 0, 0, (byte) 0, false);
                allRelations.add(endRid);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
            }

            @Override
            protected void check() throws CacheException {
                for (int i = count - 1; i >= 0; i -= 3) {
                    // As in the deleteObject variant, deleting concept i through deleteConcept
                    // must remove its a-relation and its b-relation.
                    cache.deleteConcept(trid, concepts.remove(i));
                    allRelations.remove(aRelations.remove(i));
                    allRelations.remove(bRelations.remove(i));
                }
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                Vector<Long> br = new Vector<Long>(bRelations);
                br.add(endRid);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getIncomingRelationsIds(trid, endCid), br);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                // deleteConcept on endCid must remove the 666 remaining b-relations and the endRid
                // loop.
                cache.deleteConcept(trid, endCid);
                allRelations.remove(endRid);
                allRelations.removeAll(bRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), aRelations);
                int sz = concepts.size() / 2;
                for (int i = 0; i < sz; ++i) {
                    cache.deleteConcept(trid, concepts.remove(0));
                    allRelations.remove(aRelations.remove(0));
                }
                IacpaasTestHelper.assertArrayIdsEquals(cache.getOutcomingRelationsIds(trid, rootid), aRelations);
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), allRelations);
                for (Long rid : aRelations) {
                    // These relations are removed with deleteRelation while their end concepts
                    // still exist.
                    cache.deleteRelation(trid, rid);
                }
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
                for (Long cid : concepts) {
                    cache.deleteConcept(trid, cid);
                }
                IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
                // rootid is the last concept left, so both inforesource lists must be empty
                // afterwards.
                cache.deleteConcept(trid, rootid);
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
            }

        });
    }

    /**
     * A relation may link concepts of two inforesources: its begin cid is in irid and its end cid2
     * is in a second inforesource made here, and the endpoints must still be reported correctly.
     */
    public void testRelationBeginEndInDifferentInforesource() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;
            // infrid2 is the second inforesource; rtid2 and cid2 are concepts created in it.
            long infrid2, rtid2, cid2; //new structures

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                //create another structures
                infrid2 = cache.createInforesource(trid, 0, 0);
                // rtid2 is created with type code 0 before cid2 with code 2, matching the order in
                // which the helper sets up rootid and cid in irid.
                rtid2 = cache.createConcept(trid, infrid2, (byte) 0);
                cid2 = cache.createConcept(trid, infrid2, (byte) 2);
                //creating relation
                myrid = cache.createRelation(trid, cid, cid2, irid, 0, (byte) 10, false);
            }

            @Override
            protected void check() throws CacheException {
                // Besides the endpoints, each end concept must still report the inforesource it
                // was created in; getInforesourceId takes no trid.
                TestCase.assertEquals(cid, cache.getRelationBeginId(trid, myrid));
                TestCase.assertEquals(cid2, cache.getRelationEndId(trid, myrid));
                // Confirms the two ends of the relation really sit in different inforesources,
                // which is the point of the test.
                TestCase.assertEquals(irid, cache.getInforesourceId(cid));
                TestCase.assertEquals(infrid2, cache.getInforesourceId(cid2));
            }

        });
    }

    /**
     * Deleting the begin concept of a relation must delete the relation too.
     */
    public void testRelationBeginEndWithDeletedBegin() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, myrid));
                TestCase.assertEquals(cid, cache.getRelationEndId(trid, myrid));
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), new long[]{myrid});
                // The deletion runs inside create(), after the relation is confirmed present, so
                // check() only sees the state after the cascade.
                cache.deleteObject(trid, rootid);
            }

            @Override
            protected void check() throws CacheException {
                // Both the generic exists and the type-specific existsRelation and existsConcept
                // must report the deleted relation and concept as gone.
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.exists(trid, rootid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                TestCase.assertFalse(cache.existsConcept(trid, rootid));
                // TestCase.fail raises an assertion error that is not a
                // NoObjectWithThisIdException, so it passes the catch and fails the test. Only the
                // expected exception from the lookup is swallowed.
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                // With the relation gone, irid must list no relations at all, since it was the
                // only one.
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
            }

        });
    }

    /**
     * The same as the previous test, but the begin concept is removed with deleteConcept instead
     * of deleteObject.
     */
    public void testRelationBeginEndWithDeletedBegin2() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, myrid));
                TestCase.assertEquals(cid, cache.getRelationEndId(trid, myrid));
                IacpaasTestHelper.assertArrayIdsEquals(cache.getInforesourceRelationsIds(trid, irid), new long[]{myrid});
                cache.deleteConcept(trid, rootid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.exists(trid, rootid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                TestCase.assertFalse(cache.existsConcept(trid, rootid));
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
            }

        });
    }

    /**
     * Deleting the end concept of a relation must delete the relation as well, the mirror case of
     * deleting its begin.
     */
    public void testRelationBeginEndWithDeletedEnd() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(cid, cache.getRelationEndId(trid, myrid));
                // cid is the end of myrid, so the cascade has to work from the end side of the
                // relation.
                cache.deleteObject(trid, cid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * The end-concept deletion case repeated with deleteConcept.
     */
    public void testRelationBeginEndWithDeletedEnd2() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(cid, cache.getRelationEndId(trid, myrid));
                cache.deleteConcept(trid, cid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.exists(trid, cid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                TestCase.assertFalse(cache.existsConcept(trid, cid));
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * Deleting only the relation must make its begin and end lookups throw. rootid and cid are not
     * deleted here.
     */
    public void testRelationBeginEndWithDeletedRel() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, myrid));
                cache.deleteObject(trid, myrid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * The relation deletion case repeated with deleteRelation instead of deleteObject.
     */
    public void testRelationBeginEndWithDeletedRel2() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(rootid, cache.getRelationBeginId(trid, myrid));
                cache.deleteRelation(trid, myrid);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertFalse(cache.exists(trid, myrid));
                TestCase.assertFalse(cache.existsRelation(trid, myrid));
                try {
                    cache.getRelationBeginId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-начало отношения, поскольку оно не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, myrid);
                    TestCase.fail("Нельзя получить понятие-конец отношения, поскольку отношение не существует!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * getRelationBeginId on ids of objects that exist but are not relations (root concept,
     * nonterminal, inforesource) must throw the same NoObjectWithThisIdException as a missing id,
     * so a wrong-type id is treated like an absent one.
     */
    public void testRelationBeginWithWrongObject() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws CacheException {
                // Each call has its own try, so every object kind is checked even when an earlier
                // call throws as expected.
                try {
                    cache.getRelationBeginId(trid, rootid);
                    TestCase.fail("Нельзя получить понятие-начало отношения у начального понятия!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationBeginId(trid, cid);
                    TestCase.fail("Нельзя получить понятие-начало отношения у нетерминала!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationBeginId(trid, irid);
                    TestCase.fail("Нельзя получить понятие-начало отношения у инфоресурса!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * Asking for the begin of an id that belongs to no object must throw
     * NoObjectWithThisIdException.
     */
    public void testRelationBeginNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws CacheException {
                try {
                    // The id is first confirmed absent from the cache, so the expected exception
                    // cannot come from an existing object of another type. Assertion failures here
                    // are errors, not NoObjectWithThisIdException, so the catch below does not
                    // hide them.
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getRelationBeginId(trid, id);
                    TestCase.fail("Нельзя получить понятие-начало отношения по несуществующему идентификатору!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * The end-lookup counterpart of testRelationBeginWithWrongObject: the root concept, the
     * nonterminal and the inforesource must all be rejected.
     */
    public void testRelationEndWithWrongObject() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws CacheException {
                try {
                    cache.getRelationEndId(trid, rootid);
                    TestCase.fail("Нельзя получить понятие-конец отношения у начального понятия!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, cid);
                    TestCase.fail("Нельзя получить понятие-конец отношения у нетерминала!");
                } catch (NoObjectWithThisIdException ignored) {
                }
                try {
                    cache.getRelationEndId(trid, irid);
                    TestCase.fail("Нельзя получить понятие-конец отношения у инфоресурса!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * The end-lookup counterpart of testRelationBeginNonExist, on an id already confirmed absent.
     */
    public void testRelationEndNonExist() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws CacheException {
                try {
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.getRelationEndId(trid, id);
                    TestCase.fail("Нельзя получить понятие-конец отношения по несуществующему идентификатору!");
                } catch (NoObjectWithThisIdException ignored) {
                }
            }

        });
    }

    /**
     * End sp is readable through two paths, the endSp field of getRelationData and
     * getRelationEndSp. Both must show the creation value 10 and then the new value 0 after
     * setRelationEndSp.
     */
    public void testSetRelationEndSp() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                // 10 is the sixth argument passed to createRelation just above.
                TestCase.assertEquals(cache.getRelationData(trid, myrid).endSp, (byte) 10);
                TestCase.assertEquals(cache.getRelationEndSp(trid, myrid), (byte) 10);
                // The change is made in create(), so check() tests that the new value persists
                // rather than only the immediate read.
                cache.setRelationEndSp(trid, myrid, (byte) 0);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(cache.getRelationData(trid, myrid).endSp, (byte) 0);
                TestCase.assertEquals(cache.getRelationEndSp(trid, myrid), (byte) 0);
            }

        });
    }

    /**
     * Changing end sp must not clear the create-link-when-generate mark on the same relation.
     */
    public void testSetRelationEndSpAndSaveMarks() throws StorageException {
        createAndCheck(new CreateAndCheck() {

            long myrid;

            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
                TestCase.assertEquals(cache.getRelationData(trid, myrid).endSp, (byte) 10);
                TestCase.assertEquals(cache.getRelationEndSp(trid, myrid), (byte) 10);
                // The relation starts unmarked, so a mark seen in check() can only come from
                // markCreateLinkWhenGenerate below.
                TestCase.assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, myrid));
                cache.markCreateLinkWhenGenerate(trid, myrid);
                // The mark is set before end sp changes, so check() tests that setRelationEndSp
                // keeps the mark instead of overwriting it.
                cache.setRelationEndSp(trid, myrid, (byte) 0);
            }

            @Override
            protected void check() throws CacheException {
                // Both the mark and the new end sp value 0 must be present together after the
                // update.
                TestCase.assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, myrid));
                TestCase.assertEquals(cache.getRelationEndSp(trid, myrid), (byte) 0);
            }

        });
    }

}
