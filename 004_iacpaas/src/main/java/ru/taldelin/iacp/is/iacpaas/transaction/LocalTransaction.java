/*
 * Nested transactions bound to threads. A thread-local holder names each thread's current
 * transaction; a new transaction becomes its child, shares its storage and sits one level deeper,
 * while a root starts at level 1000 with fresh storage. On commit, registered record pointers are
 * lowered one level and handed to the parent; on rollback their newest versions are popped. A
 * sibling transaction can run on another thread with cloned storage, and when one child commits,
 * its open siblings are invalidated.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.StorageThreadException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.CantSwapToTransactionWithChildrenException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.NoTransactionWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionAlreadyCommitedException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionAlreadyRolledBackException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionCantCommitInOtherThreadException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionNonClosedChildTransactionsException;
import ru.taldelin.iacp.is.iacpaas.transaction.exceptions.StorageTransactionParallelCommitException;

public final class LocalTransaction implements ITransaction {
	private static class LocalTransactionRef {
		LocalTransaction tr;

		public LocalTransactionRef() {}

		public LocalTransactionRef(final LocalTransaction tr) {
			this.tr = tr;
		}
	}
	/**
	 * Per-thread holder of the current transaction; each transaction keeps its owning thread's holder
	 * so close can reset it.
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
	 * Leaves VALID at most once by compareAndSet; the only other move is finishChildCommit taking
	 * PARALLEL_COMMIT_INCOMPLETE on to PARALLEL_COMMIT.
	 */
	private AtomicInteger validState = new AtomicInteger(TRANSACTION_STATE_VALID);

	private LocalTransaction parentTransaction;
	private final Vector<LocalTransaction> childTransactions = new Vector<>();
	private final int level;
	private TransactionStorage storage;
	/**
	 * Registered pointers in first-registration order; modifiedObjectsIds indexes them by record
	 * id so each record is listed once.
	 */
	private Vector<DataPtr> modifiedObjects = new Vector<>();
	private HashMap<Long, DataPtr> modifiedObjectsIds = new HashMap<>();
	long threadId;

	/**
	 * Ids count up from 3000 and key the transactions map of open transactions that
	 * swapToTransaction searches.
	 */
	private static AtomicInteger lastTransactionId = new AtomicInteger(3000);
	private final int transactionId;
	private static final Map<Integer, LocalTransaction> transactions = new HashMap<>();

	private LocalTransaction.LocalTransactionRef trref;

	public LocalTransaction() throws StorageTransactionException {
		transactionId = lastTransactionId.getAndIncrement();
		synchronized(transactions) {
			transactions.put(transactionId, this);
		}

		threadId = Thread.currentThread().getId();
		// The thread's current transaction, if any, becomes the parent and must still be valid;
		// the child shares its storage, e.g. a parent at 1000 gives level 1001.
		parentTransaction = threadTlsStorage.get().tr;
		if(parentTransaction != null) {
			parentTransaction.checkIsValidTransaction();
			parentTransaction.addChildTransaction(this);
			storage = parentTransaction.getStorage();
			level = parentTransaction.getLevel() + 1;
		}else {
			storage = new TransactionStorage();
			level = 1000;
		}
		trref = threadTlsStorage.get();
		setLocalThreadTransaction(this);
	}

	/**
	 * Starts a transaction on the calling thread as a sibling of one on another thread: same
	 * parent and level, a storage whose records are cloned at their current versions, and copies
	 * of the sibling's registered pointers, which here resolve through this thread's storage.
	 */
	public LocalTransaction(final LocalTransaction siblingTransaction) throws StorageTransactionException {
		synchronized(siblingTransaction) {
			siblingTransaction.checkIsValidTransaction();
			transactionId = lastTransactionId.getAndIncrement();
			synchronized(transactions) {
				transactions.put(transactionId, this);
			}

			threadId = Thread.currentThread().getId();
			parentTransaction = siblingTransaction.getParent();
			level = parentTransaction.getLevel() + 1;

			storage = siblingTransaction.getStorage().prepareStorageForOtherLayer();
			modifiedObjects = (Vector<DataPtr>)siblingTransaction.modifiedObjects.clone();
			modifiedObjectsIds = (HashMap<Long, DataPtr>)siblingTransaction.modifiedObjectsIds.clone();

			parentTransaction.addChildTransaction(this);
			trref = threadTlsStorage.get();
			setLocalThreadTransaction(this);
		}
	}

	private void addChildTransaction(final LocalTransaction childTransaction) {
		synchronized(childTransactions) {
			childTransactions.add(childTransaction);
		}
	}

	private void removeChildTransaction(final LocalTransaction childTransaction) {
		synchronized(childTransactions) {
			childTransactions.remove(childTransaction);
		}
	}

	@Override
	final public void rollback() throws StorageTransactionException {
		waitFullInvalidate();
		checkCanCloseTransaction();
		if(validState.get() == TRANSACTION_STATE_VALID) {
			// Newest registrations are undone first; pop errors are ignored so every pointer is
			// still tried.
			for(int i = modifiedObjects.size(); --i >= 0;)
				try {
					modifiedObjects.get(i).pop();
				} catch (StorageThreadException ce) {
				}
			modifiedObjects.clear();
		}

		close(TRANSACTION_STATE_ROLLED_BACK);
	}

	private void checkCanCloseTransaction() throws StorageTransactionException {
		if(childTransactions.size() > 0)
			throw new StorageTransactionNonClosedChildTransactionsException();
		if(threadId != Thread.currentThread().getId())
			throw new StorageTransactionCantCommitInOtherThreadException();
	}

	@Override
	final public void commit() throws StorageTransactionException {
		waitFullInvalidate();
		try {

			checkIsValidTransaction();

			checkCanCloseTransaction();

			if(parentTransaction != null)
				parentTransaction.startChildCommit(this);
			try {

				for(final DataPtr dataPtr : modifiedObjects) {
					try {
						dataPtr.commitModification();
						if(parentTransaction != null)
							moveModifiedObjectToParentTransaction(parentTransaction, dataPtr);
					}catch(final StorageThreadException e) {
						assert false;
					}
				}
				modifiedObjects.clear();

				close(TRANSACTION_STATE_COMMITED);
			} finally {
				if(parentTransaction != null)
					parentTransaction.finishChildCommit(this);
			}
		} catch(final StorageTransactionAlreadyCommitedException t) {
			throw t;
		} catch(final StorageTransactionAlreadyRolledBackException t) {
			throw t;
		} catch(final StorageTransactionException t) {
			rollback();
			throw t;
		}
	}

	/**
	 * Spins, yielding, while a sibling's commit has marked this transaction but not yet finished,
	 * so this thread acts only on the settled state.
	 */
	private void waitFullInvalidate() {
		while(validState.get() == TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE) {
			Thread.yield();
		}
	}

	synchronized void checkIsValidTransaction() throws StorageTransactionException {
		switch(validState.get()) {
			case TRANSACTION_STATE_VALID:
				break;
			case TRANSACTION_STATE_COMMITED:
				throw new StorageTransactionAlreadyCommitedException();
			case TRANSACTION_STATE_ROLLED_BACK:
				throw new StorageTransactionAlreadyRolledBackException();
			case TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE:
			case TRANSACTION_STATE_PARALLEL_COMMIT:
				throw new StorageTransactionParallelCommitException();
			default:
				break;
		}
	}

	/**
	 * Under the children lock, checks the committing child and marks every other child and its
	 * descendants PARALLEL_COMMIT_INCOMPLETE before that child's changes reach this transaction.
	 */
	private void startChildCommit(final LocalTransaction child) throws StorageTransactionException {
		synchronized(childTransactions) {
			child.checkIsValidTransaction();
			for(final LocalTransaction childTransaction : childTransactions) {
				if(childTransaction != child)
					childTransaction.preinvalidate(TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE);
			}
		}
	}

	/**
	 * Moves each other child on to PARALLEL_COMMIT, which releases waitFullInvalidate while the
	 * child stays unusable.
	 */
	private void finishChildCommit(final LocalTransaction child) throws StorageTransactionException {
		synchronized(childTransactions) {
			for(final LocalTransaction childTransaction : childTransactions) {
				if(childTransaction != child) {
					assert childTransaction.validState.get() == TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE;
					childTransaction.validState.compareAndSet(TRANSACTION_STATE_PARALLEL_COMMIT_INCOMPLETE, TRANSACTION_STATE_PARALLEL_COMMIT);
				}
			}
		}
	}

	/**
	 * Marks descendants first, then this transaction; compareAndSet leaves an already closed
	 * transaction in its own state.
	 */
	private void preinvalidate(final int reason) throws StorageTransactionException {
		assert reason != TRANSACTION_STATE_VALID;
		synchronized(childTransactions) {
			for(final LocalTransaction childTransaction : childTransactions) {
				childTransaction.preinvalidate(reason);
			}
		}

		validState.compareAndSet(TRANSACTION_STATE_VALID, reason);
	}

	public boolean isClosed() {
		return validState.get() != TRANSACTION_STATE_VALID;
	}

	public long getId() {
		return transactionId;
	}

	/**
	 * Unregisters, detaches from the parent, and points the owning thread's holder at the parent
	 * when both share a thread, else at null. Storage is cleared only in the null case, since a
	 * same-thread parent shares it.
	 */
	private void close(final int transactionState) {
		synchronized(transactions) {
			transactions.remove(transactionId);
		}
		if(parentTransaction != null)
			parentTransaction.removeChildTransaction(this);
		trref.tr = parentTransaction != null && parentTransaction.threadId == threadId ? parentTransaction : null;
		if(trref.tr == null)
			storage.clear();
		validState.compareAndSet(TRANSACTION_STATE_VALID, transactionState);
	}

	public static LocalTransaction getLocalThreadTransaction() {
		return threadTlsStorage.get().tr;
	}

	private static void setLocalThreadTransaction(final LocalTransaction tr) {
		threadTlsStorage.get().tr = tr;
	}

	public int getLevel() {
		return level;
	}

	public LocalTransaction getParent() {
		return parentTransaction;
	}

	/**
	 * Lists a pointer once per record id; a later pointer for the same id is not stored and must
	 * hold the same data class.
	 */
	public void registerObject(final DataPtr dataPtr) throws StorageThreadException {
		assert dataPtr.getData().transactionLevel <= level;
		Long id = dataPtr.getData().id;
		if(!modifiedObjectsIds.containsKey(id)) {
			modifiedObjectsIds.put(id, dataPtr);
			modifiedObjects.add(dataPtr);
		}else {
			Class<? extends Data> c1 = dataPtr.getData().getClass();
			Class<? extends Data> c2 = modifiedObjectsIds.get(id).getData().getClass();
			assert c1.equals(c2);
		}
	}

	/**
	 * Same-thread parents share storage, so registering is enough. For a per-transaction pointer
	 * whose parent runs on another thread, the committed version goes onto the parent storage's
	 * entry at the same index, or this thread's whole entry is placed there when the parent lacks
	 * that index; the pointer is then popped.
	 */
	private void moveModifiedObjectToParentTransaction(final LocalTransaction parentTransaction, final DataPtr modDataPtr) throws StorageThreadException {
		boolean popInThreadDataPtr = false;
		if(modDataPtr instanceof PerTransactionDataPtr) {
			PerTransactionDataPtr modifiedDataPtr = (PerTransactionDataPtr)modDataPtr;
			if(threadId != parentTransaction.threadId) {
				TransactionStorage parentStorage = parentTransaction.getStorage();
				assert parentStorage != null;
				if(parentStorage.getStorage().containsKey(modifiedDataPtr.dataIndex)) {
					LeveledDataPtr parentDataPtr = parentStorage.getData(modifiedDataPtr.dataIndex);
					// A modified parent copy is replaced rather than stacked, so the parent keeps
					// one version at its level.
					if(parentDataPtr.getData().modified)
						parentDataPtr.pop();
					Data modifiedData = (Data)modifiedDataPtr.getData();
					parentDataPtr.pushData(modifiedData);
				}else {
					parentStorage.putDataIndexed(modifiedDataPtr.dataIndex, modifiedDataPtr.getCurrentTransactionDataPtr());
				}
				popInThreadDataPtr = true;
			}
		}
		parentTransaction.registerObject(modDataPtr);
		if(popInThreadDataPtr)
			modDataPtr.pop();
	}

	public long getThreadId() {
		return threadId;
	}

	/**
	 * Moves a transaction from another thread onto this one, rolling back the caller's current
	 * transaction. The target must exist and have no children. Its old thread's holder is pointed
	 * at the target's parent first and restored if the rollback throws; afterwards the target
	 * adopts this thread's holder and id.
	 */
	public static LocalTransaction swapToTransaction(final long transactionId) throws StorageTransactionException {
		LocalTransaction currentTransaction = LocalTransaction.getLocalThreadTransaction();
		assert currentTransaction != null;
		if(currentTransaction.getId() == transactionId)
			return currentTransaction;
		LocalTransaction otherTransaction;
		synchronized(transactions) {
			otherTransaction = transactions.get((int)transactionId);
		}
		if(otherTransaction == null)
			throw new NoTransactionWithThisIdException(transactionId);
		if(otherTransaction.childTransactions != null && otherTransaction.childTransactions.size() > 0)
			throw new CantSwapToTransactionWithChildrenException(transactionId);
		assert otherTransaction.trref.tr == otherTransaction;
		otherTransaction.trref.tr = otherTransaction.parentTransaction;
		try {
			currentTransaction.rollback();
		}catch(Throwable t) {
			otherTransaction.trref.tr = otherTransaction;
			throw t;
		}

		setLocalThreadTransaction(otherTransaction);
		otherTransaction.trref = threadTlsStorage.get();
		otherTransaction.threadId = Thread.currentThread().getId();
		return otherTransaction;
	}

	public TransactionStorage getStorage() {
		return storage;
	}

	/**
	 * Returns the live index map of the current thread's storage, or null when there is no
	 * transaction or no storage.
	 */
	public static HashMap<Integer, LeveledDataPtr> _debug_getLs() {
		LocalTransaction tr = getLocalThreadTransaction();
		if(tr == null)
			return null;
		TransactionStorage s = tr.getStorage();
		if(s == null)
			return null;
		return s.getStorage();
	}

}
