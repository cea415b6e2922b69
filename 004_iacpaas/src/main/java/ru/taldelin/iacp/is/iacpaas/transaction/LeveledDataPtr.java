/*
 * Keeps one record's version stack: data is the newest copy and previous holds older copies from
 * outer transaction levels, with the oldest at the bottom.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

import java.util.Stack;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;

public final class LeveledDataPtr<DATA extends Data> implements DataPtr<DATA> {

	private DATA data;
	private final Stack<DATA> previous = new Stack<DATA>();

	public LeveledDataPtr(final DATA data) {
		this.data = data;
	}

	@Override
	final public DATA getData() {
		return data;
	}

	@Override
	final public void pushData(final DATA data) {
		assert this.data == null || data.transactionLevel >= this.data.transactionLevel;
		if(this.data != null)
			previous.push(this.data);
		this.data = data;
	}

	@Override
	final public boolean pop() {
		if(previous.empty()) {
			data = null;
			return true;
		}else {
			data = previous.pop();
			assert data != null;
			return false;
		}
	}

	@Override
	public void commitModification() throws StorageOutsideStorageThreadException {
			data.transactionLevel--;
			if(!previous.empty() && previous.peek().transactionLevel == data.transactionLevel)
				previous.pop();
	}

	/**
	 * Copy holding only the current version at its level, with no history.
	 */
	public LeveledDataPtr<DATA> cloneForNewLayer() {
		assert data != null;
		return new LeveledDataPtr<DATA>((DATA)data.cloneForNewLayer(data.transactionLevel));
	}

}
