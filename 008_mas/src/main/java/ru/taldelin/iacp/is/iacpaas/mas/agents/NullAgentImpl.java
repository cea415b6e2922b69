/*
 * Agent with no productions of its own. Its register method imports the inforesource bundle stored
 * as the classpath resource "null_agent.irs" beside this class, passing true as the importer's
 * flag; construction only forwards to Agent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public class NullAgentImpl extends Agent {
    public NullAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static void register() throws StorageException {
        InforesourceBundleImporter.importInforesources(NullAgentImpl.class.getResourceAsStream("null_agent.irs"), true);
    }
}
