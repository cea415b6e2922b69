/*
 * Declares one transaction test case on the cache test helper; its only test method has an empty
 * body and makes no cache calls.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class TransactionsTestCase extends CacheTestHelper {
    /**
     * Simple test with single transaction
     * @throws StorageException
     */
    public void testSimpleCommit() throws StorageException {
    }


}
