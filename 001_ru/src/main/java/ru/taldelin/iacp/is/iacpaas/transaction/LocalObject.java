package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.OutsideTransactionException;

/**
 * Объект, вся работа с которым должна производиться только внутри транзакции. Объект сам
 * управляет своим состоянием, сам проверяет валидность транзакции.
 *
 * @package ru.taldelin.iacp.is.iacpaas.transaction
 */
public abstract class LocalObject<DATA extends Data> extends TransactedObject {
    public DataPtr<DATA> dataPtr;

    protected LocalObject(DataPtr<DATA> dataPtr)
            throws OutsideTransactionException, StorageThreadException {
        this.dataPtr = dataPtr;
        // A fresh object starts unmodified. Registering puts its pointer in the current
        // transaction so rollback can pop it.
        dataPtr.getData().modified = false;
        getTransaction().registerObject(this.dataPtr);
    }

    /**
     * Получить системный ID объекта.
     *
     * @see Data#id
     */
    public long getId() throws StorageException {
        return getData().id;
    }

    /**
     * Пометка начала модификации. Если данные относятся к более низкому уровню транзакции,
     * создаётся их копия для текущего уровня, которая регистрируется в транзакции.
     */
    protected void startModification() throws StorageException {
        checkTransactConsistency();
        int currentTransactionLevel = getTransaction().getLevel();
        assert getData().transactionLevel <= currentTransactionLevel;
        // Only data from an outer level is copied. Data already on the current level is changed in
        // place, so repeated calls in one transaction add one layer. Example: data 1000,
        // transaction 1001 gives a clone at 1001.
        if (getData().transactionLevel < currentTransactionLevel) {
            @SuppressWarnings("unchecked") DATA data = (DATA) dataPtr.getData().cloneForNewLayer(currentTransactionLevel);
            data.modified = true;
            dataPtr.pushData(data);
            // A pointer whose id is already registered is not added again.
            getTransaction().registerObject(dataPtr);
        }
    }

    /**
     * Пометка конца модификации. Ничего не делает.
     */
    protected void endModification() throws StorageException {
    }

    /**
     * Получить данные, предварительно проверив согласованность с транзакцией.
     */
    protected DATA getData() throws StorageException {
        checkTransactConsistency();
        return dataPtr.getData();
    }

    @Deprecated
    protected DATA _debug_getDataWithoutTransactionCheck() throws StorageException {
        return dataPtr.getData();
    }
}
