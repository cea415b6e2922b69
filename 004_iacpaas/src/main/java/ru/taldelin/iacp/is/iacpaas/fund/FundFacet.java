/*
 * Facet for finding fund inforesources by full path and listing the names found under a partial
 * path. It also clones an inforesource under a new name and prints the fund for debugging.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface FundFacet extends IacpaasFacet 
{
	IInforesourceInt getInforesource(String fullPath) throws StorageException;
	
	/**
	 * Depending on the implementation, some path depths can yield null instead of names.
	 */
	String[] getContents(String path)  throws StorageException;

	IInforesource clone(IInforesource sourceInforesource, String clonedInforesourceName) throws StorageException;

	void _debug_printFundContents() throws StorageException;
}
