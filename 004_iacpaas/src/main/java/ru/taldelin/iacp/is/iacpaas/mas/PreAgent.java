package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Agent that also stores a returnTo string exactly as given.
 */
class PreAgent extends Agent {
    final String returnTo;

    public PreAgent(IRunningAuthority runningAuthority, 
            String returnTo, IInforesource agentInforesource) {
        super(runningAuthority, agentInforesource);
        this.returnTo = returnTo;
    }
}
