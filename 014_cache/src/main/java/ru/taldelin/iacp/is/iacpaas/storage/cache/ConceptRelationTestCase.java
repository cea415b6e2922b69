/*
 * Checks that the cache tracks relation direction. create() adds two relations from rootid to cid
 * and one from cid to rootid, and check() expects each concept's incoming and outgoing id lists to
 * split them that way.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptRelationTestCase extends CacheTestHelper {
    public void testGetRelationsFromConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // The relation ids are fields because check() is a separate method on the same
            // instance and needs the ids create() received.
            private long rid1;
            private long rid2;
            private long rid3;
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                rid1 = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
                rid2 = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
                rid3 = cache.createRelation(trid, cid, rootid, irid, 0, (byte) 0, false);
            }

            protected void check() throws CacheException {
                // rootid is the source of rid1 and rid2 and the target of rid3, so its incoming
                // list is {rid3} and its outgoing list is {rid1, rid2}. cid is the mirror image.
                IacpaasTestHelper.assertArrayIdsEquals(new long[]{rid3}, cache.getIncomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertArrayIdsEquals(new long[]{rid1, rid2}, cache.getIncomingRelationsIds(trid, cid));
                IacpaasTestHelper.assertArrayIdsEquals(new long[]{rid1, rid2}, cache.getOutcomingRelationsIds(trid, rootid));
                IacpaasTestHelper.assertArrayIdsEquals(new long[]{rid3}, cache.getOutcomingRelationsIds(trid, cid));
            }
        });
    }

}
