/*
 * Per-version bookkeeping: a non-zero level, lowered by commit, and a modified flag.
 */
package ru.taldelin.iacp.is.iacpaas.transaction;

public class TransactionData {
	public int transactionLevel;
	public boolean modified;

	public TransactionData(final int transactionLevel) {
		assert transactionLevel != 0;
		this.transactionLevel = transactionLevel;
	}

}
