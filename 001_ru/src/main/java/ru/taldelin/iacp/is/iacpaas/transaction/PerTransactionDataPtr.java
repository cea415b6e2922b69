package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageThreadException;

/**
 * Указатель на данные, которые хранятся в хранилище текущей транзакции потока под общим индексом.
 *
 * @package ru.taldelin.iacp.is.iacpaas.transaction
 */
public class PerTransactionDataPtr<DATA extends Data> implements DataPtr<DATA> {
    /**
     * Index into the storage of whatever transaction is current in the calling thread. The same
     * index can resolve to different layers on different threads.
     */
    final int dataIndex;

    public PerTransactionDataPtr(DATA data) throws StorageOutsideStorageThreadException {
        // Requires a current transaction in this thread; without one the storage lookup throws
        // NullPointerException.
        dataIndex = getTransactedStorage().putData(new LeveledDataPtr<>(data));
    }

    /**
     * Получить данные.
     */
    @Override
    public DATA getData() throws StorageThreadException {
        return getCurrentTransactionDataPtr().getData();
    }

    /**
     * Добавить данные поверх текущих.
     *
     * @throws AssertionError если уровень новых данных меньше уровня данных, уже находящихся
     *                        в пределах транзакции.
     */
    @Override
    public void pushData(DATA data) throws StorageThreadException {
        getCurrentTransactionDataPtr().pushData(data);
    }

    /**
     * Снять верхний слой данных; если данных больше нет, они удаляются из хранилища транзакции.
     *
     * @return true, если данных больше нет, false - в остальных случаях.
     */
    @Override
    public boolean pop() throws StorageThreadException {
        boolean isEmpty = getCurrentTransactionDataPtr().pop();
        if (isEmpty) {
            // Once the last layer is gone the index is freed. Any later access through this
            // pointer fails the lookup assertion.
            getTransactedStorage().removeData(dataIndex);
        }
        return isEmpty;
    }

    /**
     * Подтвердить изменение данных при фиксации транзакции.
     */
    @Override
    public void commitModification() throws StorageOutsideStorageThreadException {
        getCurrentTransactionDataPtr().commitModification();
    }

    LeveledDataPtr<DATA> getCurrentTransactionDataPtr()
            throws StorageOutsideStorageThreadException {
        // Looked up on every call, not cached, so the pointer follows the thread's transaction
        // after a swap.
        LeveledDataPtr dataPtr = getTransactedStorage().getData(dataIndex);
        assert dataPtr != null;
        return (LeveledDataPtr<DATA>) dataPtr;
    }

    private TransactionStorage getTransactedStorage() {
        return LocalTransaction.getLocalThreadTransaction().getStorage();
    }
}
