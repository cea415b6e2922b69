/*
 * Singleton bridge from the central node to a native dispatcher bound to the configured central
 * port; init creates it, getInstance returns it and free releases the native side. Agents
 * registered with setLocalNodeForAgent run in-process through their LocalWorkNodeConnector, marked
 * by a node id equal to minus the agent id. Other agents go round-robin to free work nodes, and
 * their results arrive later through waitResult.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

public final class CentralNodeConnector extends NativeCentralNodeConnector
        implements ICentralNodeConnector {
    private static CentralNodeConnector instance;

    @Override
    public void waitFreeWorkNodes() {
        internalWaitWorkNodeConnecting(internalId);
    }

    @Override
    public ReturnResultInfo runProductionBlockOnWorkNode(long iNodeId, long iAgentId, long messageId, long senderId, long runningAuthorityId)
            throws MasException {
        // A negative node id comes from getWorkNodeIdForRun for an agent with a local connector.
        // For example, agent 42 gets node -42, and the assertion checks that pairing.
        if (iNodeId < 0) {
            assert(-iNodeId == iAgentId);
            // run on local node
            try {
                ReturnResultInfo res = specialNodesForAgents.get(iAgentId).runLocally(messageId, senderId, runningAuthorityId);
                res.nodeId = iNodeId;
                return res;
            } catch (PlatformException e) {
                e.printStackTrace();
                // A platform failure becomes a result with isFailure set and the exception
                // message, instead of propagating. nodeId is not set on this result.
                ReturnResultInfo info = new ReturnResultInfo();
                info.isFailure = true;
                info.failureInfo = e.getMessage();
                return info;
            }
        }
        else {
            internalRunProductionBlock(internalId, iNodeId, iAgentId, messageId, senderId, runningAuthorityId);
            // Remote runs return null at once; their outcome has to be collected with waitResult.
            return null;
        }
    }

    @Override
    public long[] getWorkNodeIds() {
        return internalGetWorkNodeIds(internalId);
    }

    @Override
    public long[] getFreeWorkNodeIds() {
        return internalGetFreeWorkNodeIds(internalId);
    }

    @Override
    public ReturnResultInfo waitResult() {
        ReturnResultInfo r = internalWaitResult(internalId);
        assert(r != null);
        // agents and messages are either both absent or parallel arrays of equal length.
        assert((r.agents == null && r.messages == null) ||
                (r.agents != null && r.messages != null && r.agents.length == r.messages.length));
        return r;
    }

    private CentralNodeConnector(MasOptions _options) {
        internalId
                = initDispatcher(_options.centralNode.port);
    }

    public static void init(MasOptions _options) {
        assert(instance == null);
        instance = new CentralNodeConnector(_options);
    }

    public static ICentralNodeConnector getInstance() {
        assert(instance != null);
        return instance;
    }

    public static void free() {
        if (instance != null) {
            instance.internalFree(instance.internalId);
            instance = null;
        }
    }

    @Override
    public void test_pong(long workNodeId) {
        test_internalPong(internalId, workNodeId);
    }

    @Override
    public long test_waitPing() {
        return test_internalWaitPing(internalId);
    }

    @Override
    public void stopWorkNodes() {
    }

    private Map<Long, LocalWorkNodeConnector> specialNodesForAgents = new HashMap<Long, LocalWorkNodeConnector>();

    private int lastNodeListId = 0;

    @Override
    public long getWorkNodeIdForRun(AgentPtr agentPtr) {
        long agentId = ((IInforesourceInt)agentPtr.getAgentInforesource()).getId();

        if (specialNodesForAgents.containsKey(agentId)) {
            return -agentId;
        }

        long[] ids = getFreeWorkNodeIds();
        // Round-robin cursor: with 3 free nodes, successive calls pick indices 0, 1, 2, 0. A
        // cursor past the end of a shrunken list restarts at 0, and an empty list throws
        // ArrayIndexOutOfBoundsException.
        if (lastNodeListId >= ids.length)
            lastNodeListId = 0;

        return ids[lastNodeListId++];
    }

    public void setLocalNodeForAgent(LocalWorkNodeConnector workNodeConnector, long agentId) {
        specialNodesForAgents.put(agentId, workNodeConnector);
    }

}
