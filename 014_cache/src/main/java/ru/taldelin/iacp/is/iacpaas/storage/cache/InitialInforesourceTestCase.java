/*
 * Checks the initial inforesource that the cache already holds before any test creates anything.
 * The first test records the initial ids in the create step and compares them in the check step,
 * so these ids must stay the same across both steps. Both tests expect it to be the only
 * inforesource and to be first in the id list. Its first concept must be its root, and
 * getInforesourceId must map that root back to it. The second test also checks its root name, its
 * single concept and the root's lack of outgoing relations.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InitialInforesourceTestCase extends CacheTestHelper
{
    public void testURGENT() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            // Fields of the anonymous object, so the check step can compare against the values
            // seen in the create step.
            long initialInforesourceId, initialInforesourceRootId;

            @Override
            protected void create() throws CacheException
            {
                // Only the initial inforesource exists at this point, so the list has length 1.
                TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);

                initialInforesourceId = cache.getInitialInforesourceId();
                initialInforesourceRootId = cache.getInitialInforesourceRootId();
		        TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getInforesourcesIds(trid)[0]);
		        TestCase.assertEquals(cache.getInitialInforesourceRootId(),
		        		cache.getRootId(trid, cache.getInforesourcesIds(trid)[0]));
		        // Element 0 of the concept list must be the root concept, not just any concept of
		        // the inforesource.
		        TestCase.assertEquals(cache.getInitialInforesourceRootId(),
		        		cache.getInforesourceConceptsIds(trid, cache.getInforesourcesIds(trid)[0])[0]);
            }

            @Override
            protected void check() throws CacheException
            {
                TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);

                // The initial ids read in the create step must come back unchanged in the check
                // step.
                TestCase.assertEquals(initialInforesourceId, cache.getInitialInforesourceId());
                TestCase.assertEquals(initialInforesourceRootId, cache.getInitialInforesourceRootId());
		        TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getInforesourcesIds(trid)[0]);
		        TestCase.assertEquals(cache.getInitialInforesourceRootId(),
		        		cache.getRootId(trid, cache.getInforesourcesIds(trid)[0]));
		        TestCase.assertEquals(cache.getInitialInforesourceRootId(),
		        		cache.getInforesourceConceptsIds(trid, cache.getInforesourcesIds(trid)[0])[0]);
            }
        });
    }

    public void testFullInitialInforesourceInfo() throws StorageException
    {
        createAndCheck(new CreateAndCheck()
        {
            @Override
            protected void create() throws CacheException
            {
                //first created
                TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);

                //it's name
                TestCase.assertEquals("Язык ИРУО", String.valueOf((Object) cache.getConceptName(trid,
                        cache.getRootId(trid, cache.getInitialInforesourceId()))));

                //concepts quant
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid,
                        cache.getInitialInforesourceId()).length);

                //its root has no outgoing relations
                TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid,
                        cache.getInitialInforesourceRootId()).length);
            }

            // Repeats the identity checks and also requires getInforesourceId, which takes no
            // transaction, to map the initial root back to the initial inforesource.
            @Override
            protected void check() throws CacheException
            {
                TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getInforesourcesIds(trid)[0]);
                TestCase.assertEquals(cache.getInitialInforesourceId(), cache.getInforesourceId(cache.getInitialInforesourceRootId()));
                // The initial inforesource still holds exactly one concept, its root.
                TestCase.assertEquals(1, cache.getInforesourceConceptsIds(trid, cache.getInitialInforesourceId()).length);
            }
        });
    }
}
