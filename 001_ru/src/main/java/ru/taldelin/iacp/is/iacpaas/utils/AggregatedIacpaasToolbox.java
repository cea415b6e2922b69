/*
 * Implements IacpaasToolbox without any state of its own: each getter calls
 * IacpaasToolboxImpl.get() and asks the result for one facet. Because the lookup happens on every
 * call and nothing is kept, a subclass always sees whatever toolbox that global accessor returns
 * at the moment of the call.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.transaction.TransactionFacet;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;

/**
 * Основа для классов, которым нужны фасеты платформы: каждый метод обращается к глобальному
 * тулбоксу IacpaasToolboxImpl.get() в момент вызова, поэтому наследник сам служит тулбоксом.
 */
public abstract class AggregatedIacpaasToolbox implements IacpaasToolbox {

	@Override
	public StorageFacet storage() {
		// Calling get() inside each method instead of storing it in a field means this class never
		// needs a constructor argument, but it relies on the global toolbox being available at
		// call time.
		return IacpaasToolboxImpl.get().storage();
	}

	@Override
	public TransactionFacet transaction() {
		return IacpaasToolboxImpl.get().transaction();
	}

	@Override
	public MasServiceFacet service() {
		return IacpaasToolboxImpl.get().service();
	}

	@Override
	public FundFacet fund() {
		return IacpaasToolboxImpl.get().fund();
	}

	@Override
	public MasFacet mas() {
		return IacpaasToolboxImpl.get().mas();
	}

	@Override
	public UiFacet ui() {
		return IacpaasToolboxImpl.get().ui();
	}
}
