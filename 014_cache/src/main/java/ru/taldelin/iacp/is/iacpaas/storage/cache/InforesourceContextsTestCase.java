/*
 * Tests the context link between inforesources. addInforesourceContextIrId records that one
 * inforesource has another as context, and the link is readable from both ends through
 * getInforesourceContextIrIds and getInforesourceContextedIrIds. removeInforesourceContextIrId
 * drops the link. Ids made in create() are kept in an array field so that check() can read them.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Тест кейсы работы с контекстами информационных ресурсов
 */
public class InforesourceContextsTestCase extends CacheTestHelper {
    /**
     * Простейший тест кейс: создание контекста одного информационного ресурс
     * @throws StorageException
     */
    public void testSingleInforesourceCreation() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long[] inforesourcesIds = new long[3];
            @Override
            protected void create() throws StorageException {
                // Slot 0 holds the initial inforesource, which already exists, so after two
                // creations the cache reports 3 inforesources.
                inforesourcesIds[0] = cache.getInitialInforesourceId();
                inforesourcesIds[1] = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[1]);
                inforesourcesIds[2] = cache.createInforesource(trid, cache.getInitialInforesourceId(),
                        cache.getInitialInforesourceRootId());
                cache.markPersistent(trid, inforesourcesIds[2]);
                TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
                // Links inforesource 2 to inforesource 1 as its context; the direction matters for
                // the checks below.
                cache.addInforesourceContextIrId(trid, inforesourcesIds[2], inforesourcesIds[1]);
            }

            @Override
            protected void check() throws StorageException {
                TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);

                // Inforesource 2 lists 1 as its only context and is context for none. Inforesource
                // 1 shows the mirror image: no contexts, and 2 as its single contexted one.
                TestCase.assertEquals(1, cache.getInforesourceContextIrIds(trid, inforesourcesIds[2]).length);
                TestCase.assertEquals(inforesourcesIds[1], cache.getInforesourceContextIrIds(trid, inforesourcesIds[2])[0]);
                TestCase.assertEquals(0, cache.getInforesourceContextedIrIds(trid, inforesourcesIds[2]).length);

                TestCase.assertEquals(0, cache.getInforesourceContextIrIds(trid, inforesourcesIds[1]).length);
                TestCase.assertEquals(1, cache.getInforesourceContextedIrIds(trid, inforesourcesIds[1]).length);
                TestCase.assertEquals(inforesourcesIds[2], cache.getInforesourceContextedIrIds(trid, inforesourcesIds[1])[0]);
                // The link is removed at the end of check(), after every assert on it has run.
                cache.removeInforesourceContextIrId(trid, inforesourcesIds[2], inforesourcesIds[1]);
            }
        });
    }
}
