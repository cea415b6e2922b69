/*
 * Keeps nested transactions per thread, each recording the data pointers it changed so they can be
 * committed into its parent or rolled back layer by layer. A constructor takes the thread's
 * current transaction as parent (or makes a root with a fresh TransactionStorage), registers
 * itself by id in a static map and becomes the thread's current transaction. Commit lowers each
 * registered pointer's level, hands it to the parent and marks sibling transactions as beaten by a
 * parallel commit; rollback pops the pointers instead. Both finish in close, which restores the
 * parent as the thread's current transaction. swapToTransaction lets a thread adopt another open
 * transaction by id.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.CantSwapToTransactionWithChildrenException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.NoTransactionWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionAlreadyCommitedException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionAlreadyRolledBackException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionCantCommitInOtherThreadException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionNonClosedChildTransactionsException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionParallelCommitException;

/**
 * Контекст транзакции содержит список изменяемых объектов в пределах транзакции и уровень
 * транзакции для обеспечения возможности отката на нужное количество изменений.
 *
 */
public final class LocalTransaction implements ITransaction {
    /**
     * Mutable holder for a thread's current transaction; each transaction keeps the holder of its
     * thread in trref, so close and swapToTransaction can update that thread's slot through the
     * holder.
     */
    private static class LocalTransactionRef {
        LocalTransaction tr;

        public LocalTransactionRef() {
        }

        public LocalTransactionRef(LocalTransaction tr) {
            this.tr = tr;
        }
    }

    /**
     * Each thread gets its own holder, initially empty, so getLocalThreadTransaction returns null
     * before any transaction starts.
     */
    private static final ThreadLocal<LocalTransactionRef> threadTlsStorage = new ThreadLocal<LocalTransactionRef>() {
        @Override
        protected LocalTransactionRef initialValue() {
            return new LocalTransactionRef();
        }
    };

    private static final int TRANSACTION_STATE_VALID = 0;
    private static final int TRANSACTION_STATE_COMMITED = 1;
    private static final int TRANSACTION_STATE_ROLLED_BACK = 2;
    private static final int TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE = 3;
    private static final int TRANSACTION_STATE_PARALLEL_COMMIT = 4;
    /**
     * Changes only from VALID to one final state via compareAndSet, except
     * PARALLEL_COMMIT_INCOMPLETE, which finishChildCommit moves on to PARALLEL_COMMIT.
     */
    private AtomicInteger validState = new AtomicInteger(TRANSACTION_STATE_VALID);
    private LocalTransaction parentTransaction;
    /**
     * Open nested transactions; while it is non-empty this transaction cannot be committed, rolled
     * back or swapped to.
     */
    private final Vector<LocalTransaction> childTransactions = new Vector<>();
    private final int level;
    private TransactionStorage storage;
    /**
     * Registered pointers in registration order; rollback pops them from last to first.
     */
    private Vector<DataPtr> modifiedObjects = new Vector<>();
    /**
     * Index by data id so each object is registered once.
     */
    private HashMap<Long, DataPtr> modifiedObjectsIds = new HashMap<>();
    long threadId;
    /**
     * Shared counter: ids are handed out upward from 3000, one per transaction.
     */
    private static AtomicInteger lastTransactionId = new AtomicInteger(3000);
    private final int transactionId;
    /**
     * Registry of open transactions by id, guarded by synchronizing on the map itself; entries
     * leave it in close.
     */
    private static final Map<Integer, LocalTransaction> transactions = new HashMap<>();
    private LocalTransactionRef trref;

    LocalTransaction() throws StorageTransactionException {
        transactionId = lastTransactionId.getAndIncrement();
        synchronized (transactions) {
            transactions.put(transactionId, this);
        }
        threadId = Thread.currentThread().getId();
        // The thread's current transaction, if any, becomes the parent, so transactions started in
        // a row on one thread nest.
        parentTransaction = threadTlsStorage.get().tr;
        if (parentTransaction != null) {
            parentTransaction.checkIsValidTransaction();
            parentTransaction.addChildTransaction(this);
            // Children on the same thread share their root's storage; levels count up from it,
            // e.g. root 1000, child 1001, grandchild 1002.
            storage = parentTransaction.getStorage();
            level = parentTransaction.getLevel() + 1;
        } else {
            // Создаем хранилище данных для транзакций
            storage = new TransactionStorage();
            level = 1000;
        }
        trref = threadTlsStorage.get();
        setLocalThreadTransaction(this);
    }

    public LocalTransaction(LocalTransaction siblingTransaction) throws StorageTransactionException {
        // Locks the sibling on the same monitor as checkIsValidTransaction, so its state cannot be
        // read midway through that check.
        synchronized (siblingTransaction) {
            siblingTransaction.checkIsValidTransaction();
            transactionId = lastTransactionId.getAndIncrement();
            synchronized (transactions) {
                transactions.put(transactionId, this);
            }
            threadId = Thread.currentThread().getId();
            parentTransaction = siblingTransaction.getParent();
            level = parentTransaction.getLevel() + 1;
            storage = siblingTransaction.getStorage().prepareStorageForOtherLayer();
            // Shallow copies: the new transaction starts with the sibling's registered pointers,
            // while later registrations in either one do not affect the other.
            modifiedObjects = (Vector) siblingTransaction.modifiedObjects.clone();
            modifiedObjectsIds = (HashMap) siblingTransaction.modifiedObjectsIds.clone();
            parentTransaction.addChildTransaction(this);
            trref = threadTlsStorage.get();
            setLocalThreadTransaction(this);
        }
    }

    private void addChildTransaction(LocalTransaction childTransaction) {
        synchronized (childTransactions) {
            childTransactions.add(childTransaction);
        }
    }

    private void removeChildTransaction(LocalTransaction childTransaction) {
        synchronized (childTransactions) {
            childTransactions.remove(childTransaction);
        }
    }

    /**
     * Откатить все изменения.
     */
    @Override
    public final void rollback() throws StorageTransactionException {
        // Lets a sibling's commit in progress finish marking this transaction before its state is
        // read.
        waitFullInvalidate();
        checkCanCloseTransaction();
        // Layers are popped only if the transaction is still VALID; after a sibling's parallel
        // commit it is closed without touching its data.
        if (validState.get() == TRANSACTION_STATE_VALID) {
            for (int i = modifiedObjects.size(); --i >= 0; ) {
                try {
                    modifiedObjects.get(i).pop();
                } catch (StorageThreadException e) {
                    // ошибка отката отдельного объекта игнорируется
                }
            }
            modifiedObjects.clear();
        }
        close(TRANSACTION_STATE_ROLLED_BACK);
    }

    private void checkCanCloseTransaction() throws StorageTransactionException {
        // Children have to be closed before their parent, and only the owning thread may close a
        // transaction.
        if (childTransactions.size() > 0) {
            throw new StorageTransactionNonClosedChildTransactionsException();
        }
        if (threadId != Thread.currentThread().getId()) {
            throw new StorageTransactionCantCommitInOtherThreadException();
        }
    }

    /**
     * Подтвердить все изменения.
     */
    @Override
    public final void commit() throws StorageTransactionException {
        waitFullInvalidate();
        try {
            checkIsValidTransaction();
            checkCanCloseTransaction();
            // Before any data moves up, the parent marks every other child (and their descendants)
            // PARALLEL_COMMIT_INCOMPLETE, so they cannot commit the same data concurrently.
            if (parentTransaction != null) {
                parentTransaction.startChildCommit(this);
            }
            try {
                for (DataPtr dataPtr : modifiedObjects) {
                    try {
                        // Lowers the data's level by one so it belongs to the parent's level, then
                        // registers it with the parent.
                        dataPtr.commitModification();
                        if (parentTransaction != null) {
                            moveModifiedObjectToParentTransaction(parentTransaction, dataPtr);
                        }
                    } catch (StorageThreadException storageThreadException) {
                        // Такого быть не может
                        assert false;
                    }
                }
                modifiedObjects.clear();
                close(TRANSACTION_STATE_COMMITED);
            } finally {
                // Runs even if commit fails, so marked siblings move on to PARALLEL_COMMIT and
                // stop spinning in waitFullInvalidate.
                if (parentTransaction != null) {
                    parentTransaction.finishChildCommit(this);
                }
            }
        } catch (StorageTransactionAlreadyCommitedException
                | StorageTransactionAlreadyRolledBackException t) {
            // не нужно закрывать транзакцию, уже все сделано
            throw t;
        } catch (StorageTransactionException t) {
            // Any other failure rolls the transaction back before the exception is passed on;
            // already closed transactions are rethrown as they are.
            rollback();
            throw t;
        }
    }

    private void waitFullInvalidate() {
        // Busy-waits with yields while another child is committing; afterwards the state is
        // settled and checkIsValidTransaction can report it.
        while (validState.get() == TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE) {
            Thread.yield();
        }
    }

    synchronized void checkIsValidTransaction() throws StorageTransactionException {
        switch (validState.get()) {
            case TRANSACTION_STATE_COMMITED:
                throw new StorageTransactionAlreadyCommitedException();
            case TRANSACTION_STATE_ROLLED_BACK:
                throw new StorageTransactionAlreadyRolledBackException();
            case TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE:
            case TRANSACTION_STATE_PARALLEL_COMMIT:
                throw new StorageTransactionParallelCommitException();
        }
    }

    private void startChildCommit(LocalTransaction child) throws StorageTransactionException {
        synchronized (childTransactions) {
            child.checkIsValidTransaction();
            for (LocalTransaction childTransaction : childTransactions) {
                if (childTransaction != child) {
                    // Siblings are marked from inside the parent's childTransactions lock, so the
                    // set of siblings cannot change while they are marked.
                    childTransaction.preinvalidate(TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE);
                }
            }
        }
    }

    private void finishChildCommit(LocalTransaction child) throws StorageTransactionException {
        synchronized (childTransactions) {
            for (LocalTransaction childTransaction : childTransactions) {
                if (childTransaction != child) {
                    assert childTransaction.validState.get() ==
                            TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE;
                    childTransaction.validState.compareAndSet(TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE,
                            TRANSACTION_STATE_PARALLEL_COMMIT);
                }
            }
        }
    }

    /**
     * Marks descendants first, then this transaction; compareAndSet leaves a transaction that is
     * already closed in its final state.
     */
    private void preinvalidate(int reason) throws StorageTransactionException {
        assert reason != TRANSACTION_STATE_VALID;
        synchronized (childTransactions) {
            for (LocalTransaction childTransaction : childTransactions) {
                childTransaction.preinvalidate(reason);
            }
        }
        validState.compareAndSet(TRANSACTION_STATE_VALID, reason);
    }

    @Override
    public boolean isClosed() {
        return validState.get() != TRANSACTION_STATE_VALID;
    }

    @Override
    public long getId() {
        return transactionId;
    }

    private void close(int transactionState) {
        synchronized (transactions) {
            transactions.remove(transactionId);
        }
        if (parentTransaction != null) {
            parentTransaction.removeChildTransaction(this);
        }
        // The parent becomes current again only if it belongs to this thread; otherwise the thread
        // is left with no transaction and its storage is cleared.
        trref.tr = parentTransaction != null &&
                parentTransaction.threadId == threadId ? parentTransaction : null;
        if (trref.tr == null) {
            storage.clear();
        }
        // Does nothing if a sibling's commit already marked this transaction, so it stays in the
        // PARALLEL_COMMIT state.
        validState.compareAndSet(TRANSACTION_STATE_VALID, transactionState);
    }

    public static LocalTransaction getLocalThreadTransaction() {
        return threadTlsStorage.get().tr;
    }

    private static void setLocalThreadTransaction(LocalTransaction tr) {
        threadTlsStorage.get().tr = tr;
    }

    public int getLevel() {
        return level;
    }

    public LocalTransaction getParent() {
        return parentTransaction;
    }

    public void registerObject(DataPtr dataPtr) throws StorageThreadException {
        // First registration for an id wins; a later pointer with the same id is only checked to
        // carry the same data class.
        assert dataPtr.getData().transactionLevel <= level;
        Long id = dataPtr.getData().id;
        if (!modifiedObjectsIds.containsKey(id)) {
            modifiedObjectsIds.put(id, dataPtr);
            modifiedObjects.add(dataPtr);
        } else {
            Class<? extends Data> c1 = dataPtr.getData().getClass();
            Class<? extends Data> c2 = modifiedObjectsIds.get(id).getData().getClass();
            assert c1.equals(c2);
        }
    }

    private void moveModifiedObjectToParentTransaction(LocalTransaction parentTransaction,
                                                       DataPtr modDataPtr)
            throws StorageThreadException {
        boolean popInThreadDataPtr = false;
        if (modDataPtr instanceof PerTransactionDataPtr) {
            PerTransactionDataPtr modifiedDataPtr = (PerTransactionDataPtr) modDataPtr;
            // Only across threads: on the same thread parent and child share storage, so the data
            // is already visible at the parent's index.
            if (threadId != parentTransaction.threadId) {
                TransactionStorage parentStorage = parentTransaction.getStorage();
                assert parentStorage != null;
                if (parentStorage.getStorage().containsKey(modifiedDataPtr.dataIndex)) {
                    LeveledDataPtr parentDataPtr =
                            parentStorage.getData(modifiedDataPtr.dataIndex);
                    // A modified top layer in the parent is replaced, not stacked under the
                    // child's data.
                    if (parentDataPtr.getData().modified) {
                        parentDataPtr.pop();
                    }
                    Data modifiedData = modifiedDataPtr.getData();
                    parentDataPtr.pushData(modifiedData);
                } else {
                    parentStorage.putDataIndexed(modifiedDataPtr.dataIndex,
                            ((PerTransactionDataPtr) modDataPtr).getCurrentTransactionDataPtr());
                }
                popInThreadDataPtr = true;
            }
        }
        // Registration reads the pointer's data through the current thread's storage, so it has to
        // come before the pop that may remove that data.
        parentTransaction.registerObject(modDataPtr);
        if (popInThreadDataPtr) {
            modDataPtr.pop();
        }
    }

    public long getThreadId() {
        return threadId;
    }

    public static LocalTransaction swapToTransaction(long transactionId)
            throws StorageTransactionException {
        LocalTransaction currentTransaction = getLocalThreadTransaction();
        assert currentTransaction != null;

        if (currentTransaction.getId() == transactionId) {
            return currentTransaction;
        }

        LocalTransaction otherTransaction;
        synchronized (transactions) {
            // Math.toIntExact throws ArithmeticException for ids outside the int range.
            otherTransaction = transactions.get(Math.toIntExact(transactionId));
        }
        if (otherTransaction == null) {
            throw new NoTransactionWithThisIdException(transactionId);
        }
        if (otherTransaction.childTransactions != null &&
                otherTransaction.childTransactions.size() > 0) {
            throw new CantSwapToTransactionWithChildrenException(transactionId);
        }

        assert otherTransaction.trref.tr == otherTransaction;
        // Releases the other transaction's old thread slot before rolling back here; if the
        // rollback fails, the slot is restored.
        otherTransaction.trref.tr = otherTransaction.parentTransaction;
        try {
            currentTransaction.rollback();
        } catch (Throwable t) {
            otherTransaction.trref.tr = otherTransaction;
            throw t;
        }
        setLocalThreadTransaction(otherTransaction);
        // The other transaction now belongs to this thread: its holder and thread id are rebound,
        // so it can later be closed here.
        otherTransaction.trref = threadTlsStorage.get();
        otherTransaction.threadId = Thread.currentThread().getId();
        return otherTransaction;
    }

    public TransactionStorage getStorage() {
        return storage;
    }

    public static HashMap<Integer, LeveledDataPtr> _debug_getLs() {
        LocalTransaction tr = getLocalThreadTransaction();
        if (tr == null) return null;
        TransactionStorage s = tr.getStorage();
        if (s == null) return null;
        return s.getStorage();
    }
}
