/*
 * Declares an authority facet: build an IAuthority from a concept, look one up by name, or fetch
 * the authority structure inforesource, the lookups possibly failing with StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface MasAuthorityFacet extends IacpaasFacet {
    IAuthority createAuthority(IConcept concept);
    IAuthority getAuthority(String name) throws StorageException;
    IInforesource getAuthorityStructure() throws StorageException;
}
