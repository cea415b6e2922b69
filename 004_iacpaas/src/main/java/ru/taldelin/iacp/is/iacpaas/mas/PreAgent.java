/*
 * Agent that also keeps a returnTo string fixed at construction.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

class PreAgent extends Agent {
    final String returnTo;

    public PreAgent(IRunningService runningService, 
            String returnTo, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        this.returnTo = returnTo;
    }
}
