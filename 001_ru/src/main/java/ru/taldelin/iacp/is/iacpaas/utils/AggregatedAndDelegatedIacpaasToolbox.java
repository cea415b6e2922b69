/*
 * Implements IacpaasToolbox by forwarding each facet getter to the toolbox given at construction
 * and returning its result unchanged. A subclass can override a single getter to replace one facet
 * while the others still come from the wrapped toolbox.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.transaction.TransactionFacet;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;

/**
 * Тулбокс, передающий все обращения к фасетам заданному тулбоксу; наследники подменяют
 * отдельные фасеты.
 */
public class AggregatedAndDelegatedIacpaasToolbox implements IacpaasToolbox {

	private final IacpaasToolbox toolbox;

	/**
	 * There is no null check, so a null toolbox shows up only as a NullPointerException on the
	 * first facet call.
	 */
	public AggregatedAndDelegatedIacpaasToolbox(IacpaasToolbox toolbox) {
		this.toolbox = toolbox;
	}

	@Override
	public StorageFacet storage() {
		return toolbox.storage();
	}

	@Override
	public TransactionFacet transaction() {
		return toolbox.transaction();
	}

	@Override
	public MasServiceFacet service() {
		return toolbox.service();
	}

	@Override
	public FundFacet fund() {
		return toolbox.fund();
	}

	@Override
	public MasFacet mas() {
		return toolbox.mas();
	}

	@Override
	public UiFacet ui() {
		return toolbox.ui();
	}
}
