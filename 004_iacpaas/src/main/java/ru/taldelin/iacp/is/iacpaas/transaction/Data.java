/*
 * Base of a stored record: a fixed id plus a level, copied per layer by subclasses.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

public abstract class Data extends TransactionData {
	public final long id;

	public Data(long id, int transactionLevel) {
		super(transactionLevel);
		this.id = id;
	}

	public abstract Data cloneForNewLayer(int transactionLevel);
}
