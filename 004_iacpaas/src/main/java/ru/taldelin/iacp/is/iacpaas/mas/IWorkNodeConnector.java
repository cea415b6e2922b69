/*
 * A work node gets its id, waits for production block info, and reports back either the
 * ResultCreator or a Throwable with the sender pointer id. test_ping and test_waitPong exercise
 * the link.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IWorkNodeConnector {
    long getNodeId() throws StorageException;

    // вернет информацию о стартующем производстве
    ProductionBlockInfo waitRunProductionBlock() throws StorageException;

    void returnResult(ResultCreator resultCreator) throws StorageException;

    void returnResult(Throwable throwable, ResultCreator resultCreator, long senderPtrId) throws StorageException;

    // ping-pong

    void test_ping() throws StorageException;

    void test_waitPong() throws StorageException;
}
