/*
 * Wraps an agent's inforesource as a pointer whose equality comes from the storage's is() identity
 * check, not from object reference. Two pointers built separately for the same agent therefore
 * compare equal.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public final class AgentPtr {
    private final IInforesource agentInforesource;

    AgentPtr(IInforesource informationSite) {
        assert(informationSite != null);
        this.agentInforesource = informationSite;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AgentPtr))
            return false;
        AgentPtr ag2 = (AgentPtr) obj;
        try {
            // A StorageException from is() is rethrown unchecked because equals cannot declare
            // checked exceptions.
            return agentInforesource.is(ag2.agentInforesource);
        } catch (StorageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        // is() gives no hashable key here, so all pointers share one bucket.
        return 0;
    }

    public IInforesource getAgentInforesource() {
        return agentInforesource;
    }
}
