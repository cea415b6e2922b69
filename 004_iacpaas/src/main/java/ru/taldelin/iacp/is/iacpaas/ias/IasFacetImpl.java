/*
 * Implements the IAS facet mostly by delegation: inforesource lookup, listing contents, cloning,
 * registration and debug printing all go to the wrapped IasBaseFacetImpl. It handles authorities
 * itself, wrapping concepts from the users' authorities inforesource, read through the aggregated
 * toolbox's storage, in AuthorityImpl objects. The authority-structure inforesource is either
 * given to the constructor, as on the central node, or read from storage on first use and then
 * cached.
 */
package ru.taldelin.iacp.is.iacpaas.ias;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AuthorityImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.IIasInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedIkbiToolbox;

public class IasFacetImpl extends AggregatedIkbiToolbox implements IkbiIasFacet, IIasInforesourcesRegistrator {
    private final IasBaseFacetImpl iasBaseFacet;
    /**
     * Not final because the lazy getter fills it in; null means it has not been loaded yet.
     */
    private IInforesource iasMetaAuthorityInforesource;

    public IasFacetImpl(IasBaseFacetImpl iasBaseFacet, IInforesource iasMetaAuthorityInforesource) {
        this.iasBaseFacet = iasBaseFacet;
        this.iasMetaAuthorityInforesource = iasMetaAuthorityInforesource;
    }

    /**
     * Used where no structure is at hand; getIasMetaAuthorityInforesource loads it on demand.
     */
    public IasFacetImpl(IasBaseFacetImpl iasBaseFacet) {
        this.iasBaseFacet = iasBaseFacet;
        this.iasMetaAuthorityInforesource = null;
    }

    public IInforesourceInt getInforesource(String fullPath) throws StorageException {
        return iasBaseFacet.getInforesource(fullPath);
    }

    public String[] getContents(String path) throws StorageException {
        return iasBaseFacet.getContents(path);
    }

    public IAuthority createAuthorityObj(IConcept authority) {
        return new AuthorityImpl(authority);
    }

    @Override
    public IAuthority getAuthority(String authority) throws StorageException {
        // Finds the named authority with goTo from the users' authorities inforesource. Each call
        // builds a new AuthorityImpl wrapper rather than returning a shared one.
        return createAuthorityObj(storage().getInforesource(Names.USERS_AUTHORITIES_FULL_NAME).goTo(authority));
    }

    public IInforesource clone(IInforesource sourceInforesource, String clonedInforesourceName)
        throws StorageException {
        return iasBaseFacet.clone(sourceInforesource, clonedInforesourceName);
    }

    public void _debug_printFundContents() throws StorageException {
        iasBaseFacet._debug_printFundContents();
    }

    public void registerInforesource(String[] inforesourceFullName, IInforesource inforesource)
        throws StorageException {
        iasBaseFacet.registerInforesource(inforesourceFullName, inforesource);
    }

    public IInforesourceInt getInforesource(String[] inforesourceFullName) throws StorageException {
        return iasBaseFacet.getInforesource(inforesourceFullName);
    }

    /**
     * The first call reads USER_AUTHORITY_STRUCTURE from storage and stores it; later calls return
     * the stored value without touching storage.
     */
    private IInforesource getIasMetaAuthorityInforesource() throws StorageException {
        if (iasMetaAuthorityInforesource == null) {
            iasMetaAuthorityInforesource = storage().getInforesource(Names.USER_AUTHORITY_STRUCTURE);
        }
        return iasMetaAuthorityInforesource;
    }
}
