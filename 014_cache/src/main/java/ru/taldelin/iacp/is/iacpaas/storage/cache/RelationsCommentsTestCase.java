/*
 * Checks that a relation comment is stored and returned by the cache, and what it reads as when it
 * was never set or has been overwritten. Each test passes create() and check() to createAndCheck.
 * The helper's requireFullInforesourceWithRel and requireInforesource supply relid and irid, and
 * check() reads the comments back using the ids that create() left behind.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class RelationsCommentsTestCase extends CacheTestHelper {
    /**
     * test getting/setting comments
     * @throws StorageException
     */
    public void testSimple() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                // relid is filled in by requireFullInforesourceWithRel, so that call must come
                // before this one.
                cache.setRelationComment(trid, relid, "Test Comment");
            }

            @Override
            protected void check() throws CacheException {
                assertEquals(cache.getRelationComment(trid, relid), "Test Comment");
            }
        });
    }
    /**
     * test getting/setting initial comment (must be = "")
     * @throws StorageException
     */
    public void testInitialEmptyComment() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
                // do nothing
            }

            @Override
            protected void check() throws CacheException {
                // A relation that was never given a comment reads back as the empty string, not
                // null.
                assertEquals(cache.getRelationComment(trid, relid), "");
            }
        });
    }

    /**
     * Overwrites the comment of each of five relations once and expects only the second value
     * back, covering changes to empty, to null, to a shorter string, and from a long string to a
     * shorter one.
     */
    public void testReset() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long cid1, cid2;
            long rid1, rid2, rid3, rid4, rid5;
            @Override
            protected void create() throws CacheException {
                requireInforesource();
                cid1 = cache.createConcept(trid, irid, (byte) 1);
                cid2 = cache.createConcept(trid, irid, (byte) 1);
                // Five parallel relations link the same two concepts with identical other
                // arguments, so only their comments tell them apart.
                rid1 = cache.createRelation(trid, cid1, cid2, 0, 0, (byte) 0, false);
                rid2 = cache.createRelation(trid, cid1, cid2, 0, 0, (byte) 0, false);
                rid3 = cache.createRelation(trid, cid1, cid2, 0, 0, (byte) 0, false);
                rid4 = cache.createRelation(trid, cid1, cid2, 0, 0, (byte) 0, false);
                rid5 = cache.createRelation(trid, cid1, cid2, 0, 0, (byte) 0, false);

                cache.setRelationComment(trid, rid1, "a");
                cache.setRelationComment(trid, rid1, "");
                cache.setRelationComment(trid, rid2, "bb");
                // Setting null reads back in check() as the empty string, as asserted for rid2.
                cache.setRelationComment(trid, rid2, null);
                cache.setRelationComment(trid, rid3, "ccc");
                cache.setRelationComment(trid, rid3, "k");
                // A 56-character comment replaced by a 3-character one must leave no part of the
                // old tail behind.
                cache.setRelationComment(trid, rid4, "abcdef12345678901234567890123456789012345678901234567890");
                cache.setRelationComment(trid, rid4, "abc");
                cache.setRelationComment(trid, rid5, "asdfghjklqwertyuiopzxcvbnm asdfghjklqwertyuiopzxcvbnm");
                cache.setRelationComment(trid, rid5, "qqaazzwwssxxeeddccrrffvvttggbb");
            }

            @Override
            protected void check() throws CacheException {
                assertEquals(cache.getRelationComment(trid, rid1), "");
                assertEquals(cache.getRelationComment(trid, rid2), "");
                assertEquals(cache.getRelationComment(trid, rid3), "k");
                assertEquals(cache.getRelationComment(trid, rid4), "abc");
                assertEquals(cache.getRelationComment(trid, rid5), "qqaazzwwssxxeeddccrrffvvttggbb");
            }
        });
    }
}
