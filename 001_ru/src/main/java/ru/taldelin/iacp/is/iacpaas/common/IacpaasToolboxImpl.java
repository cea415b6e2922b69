/*
 * Holds a single process-wide toolbox. create() builds an empty instance, and the setters then
 * fill in its facets. Each accessor returns whatever was last set for it, or null before then.
 */
package ru.taldelin.iacp.is.iacpaas.common;

import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.transaction.TransactionFacet;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;

public final class IacpaasToolboxImpl implements IacpaasToolbox {

	@Override
	public final StorageFacet storage() {
		return storage;
	}

	@Override
	public final TransactionFacet transaction() {
		return transaction;
	}

	@Override
	public final MasServiceFacet service() {
		// No field of its own backs service(): the MAS facet object is cast here. Whatever is
		// passed to setMasFacet must also implement MasServiceFacet, or this call throws
		// ClassCastException.
		return (MasServiceFacet) mas;
	}

	@Override
	public final FundFacet fund() {
		return fund;
	}

	@Override
	public final MasFacet mas() {
		return mas;
	}

	@Override
	public final UiFacet ui() {
		return ui;
	}

	
	public void setStorageFacet(StorageFacet storage) {
		this.storage = storage;
	}

	public void setTransactionFacet(TransactionFacet transaction) {
		this.transaction = transaction;
	}

	public void setFundFacet(FundFacet fund) {
		this.fund = fund;
	}

	public void setMasFacet(MasFacet mas) {
		this.mas = mas;
	}

	public void setUiFacet(UiFacet ui) {
		this.ui = ui;
	}

	private StorageFacet storage;
	private TransactionFacet transaction;
	private FundFacet fund;
	private MasFacet mas;
	private UiFacet ui;
	
	private static IacpaasToolboxImpl globalToolbox;

	/**
	 * The null check only runs with assertions enabled. Without them this returns null if create()
	 * has not run.
	 */
	public static IacpaasToolbox get() {
		assert globalToolbox != null;
		return globalToolbox;
	}

	public static IacpaasToolboxImpl getImpl() {
		return globalToolbox;
	}

	
	/**
	 * Replaces any earlier global instance, dropping the facets set on it.
	 */
	public static void create() {
		globalToolbox = new IacpaasToolboxImpl();
	}
}
