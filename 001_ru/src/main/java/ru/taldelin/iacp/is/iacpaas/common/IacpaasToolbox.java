/*
 * Interface with one accessor per platform facet (storage, transactions, running services, fund,
 * multi-agent system and UI), so callers reach every subsystem through one object.
 */
package ru.taldelin.iacp.is.iacpaas.common;

import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.transaction.TransactionFacet;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;

public interface IacpaasToolbox {
	StorageFacet storage();
	TransactionFacet transaction();
	MasServiceFacet service();
	FundFacet fund();
	MasFacet mas();
	UiFacet ui();
}
