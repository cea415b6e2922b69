/*
 * Rebuilds a running authority on a work node from its id. The stored inforesource is fetched by
 * that id, and the authority is created from the first child of its "полномочие" concept.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class RunningAuthorityWorkNodeImpl extends RunningAuthorityImpl {

    public RunningAuthorityWorkNodeImpl(MasFacetImpl masFacet, long runningAuthorityId) throws StorageException {
        // Storage is read twice, once here and once in getAuthority, because the static helper has
        // to run before super.
        super(masFacet, getAuthority(masFacet, runningAuthorityId), masFacet.storage().getInforesource(runningAuthorityId));
    }

    private static IAuthority getAuthority(MasFacetImpl masFacet, long runningAuthorityId) throws StorageException {
        IConcept authIr = masFacet
                .storage()
                .getInforesource(runningAuthorityId)
                .goTo("полномочие")
                .getChildren()[0];
        return masFacet.authority().createAuthority(authIr);
    }
}
