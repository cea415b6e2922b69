/*
 * Concrete Agent subclass that adds nothing, so an Agent can be built from a running service and
 * an inforesource alone.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

class DummyAgent extends Agent {
    public DummyAgent(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }
}
