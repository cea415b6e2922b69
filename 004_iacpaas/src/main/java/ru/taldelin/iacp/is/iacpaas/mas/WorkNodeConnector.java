/*
 * Process-wide connector through which a work node talks to the central node. init creates the
 * single instance, which registers with the dispatcher at the central node's address from the
 * options and keeps the returned id. Every later call passes that id to the inherited internal
 * methods, and free releases it and clears the instance.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasOptions;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public final class WorkNodeConnector extends NativeWorkNodeConnector implements IWorkNodeConnector {
    
    private static WorkNodeConnector instance;

    @Override
    public long getNodeId() throws StorageException {
        return internalGetId(internalId);
    }

    @Override
    public ProductionBlockInfo waitRunProductionBlock() {
        return internalWaitRunProductionBlock(internalId);
    }

    @Override
    public void returnResult(ResultCreator rc) {
        // Two parallel arrays: entry i of agents is the receiving agent's inforesource id, and
        // entry i of resultMessages is the id of the message sent to it, both in the collection's
        // iteration order.
        long[] resultMessages = new long[rc.messages.size()];
        long[] agents = new long[rc.messages.size()];
        
        Iterator<ResultCreator.Msg> it = rc.messages.iterator();
        for (int i = 0; i < rc.messages.size(); i++) {
            ResultCreator.Msg m = it.next();
            resultMessages[i] = ((IInforesourceInt)m.msg.getInforesource()).getId();
            agents[i] = ((IInforesourceInt)m.agentHandler.getAgentInforesource()).getId();
        }
        
        internalReturnResult(internalId, agents, resultMessages);
    }
    
    @Override
    public void returnResult(Throwable t) throws StorageException {
        StringWriter sw = new StringWriter();
        // The whole stack trace is sent as text, since only a string is passed on.
        t.printStackTrace(new PrintWriter(sw));
        
        internalReturnFailResult(internalId, sw.toString());
    }

    protected WorkNodeConnector(MasOptions options) {
        this.internalId = initDispatcher(options.workNode.centralNodeIp, options.workNode.centralNodePort);
    }
    
    public static void init(MasOptions options) {
        // Calling init a second time without free trips this assertion when assertions are on.
        assert (instance == null);
        instance = new WorkNodeConnector(options);
    }
    
    public static void free() {
        // A second free, or a free before init, does nothing.
        if (instance != null) {
            instance.internalFree(instance.internalId);
            instance = null;
        }
    }
    
    public static IWorkNodeConnector getInstance() {
        // Null before init and after free.
        return instance;
    }

    // <editor-fold defaultstate="collapsed" desc="Тестирование и отладка">
    @Override
    public void test_ping() {
        test_internalPing(internalId);
    }
    
    @Override
    public void test_waitPong() {
    	test_internalWaitPong(internalId);
    }
    
    // </editor-fold>
}
