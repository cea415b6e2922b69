/*
 * Internal solver view that exposes the solver's backing inforesource in its internal
 * IInforesourceInt form.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface ISolverInt extends ISolver {

	IInforesourceInt getSolverInforesource() throws StorageException;
}
