/*
 * Test agent that, on receiving a CipherMessage, replies with a new CipherMessage and doubles an
 * integer stored in the incoming message's result inforesource. The nested result creator supplies
 * the factory that the production uses to build its reply.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.CipherMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class Agent007Impl extends Agent {

    static {
        // Runs once, when the class is initialized, and hands this class to the inherited
        // describeAgentProductionsSimple.
        describeAgentProductionsSimple(Agent007Impl.class);
    }

    public Agent007Impl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * MessageHandler for returning of constructed messages.
     */
    public final static class CipherMessageResultCreator extends ResultCreator {
        public CipherMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }

        public final CipherMessage.Creator cipherMessage;
        {
            // An instance initializer runs after the ResultCreator constructor returns, so the
            // factory is bound to a fully built result creator.
            cipherMessage = new CipherMessage.Creator(this);
        }
    }

    /**
     * Удваивает целое значение в результирующем инфоресурсе и создаёт ответное сообщение.
     */
    public void runProduction(CipherMessage am, CipherMessageResultCreator rc) throws PlatformException {
        System.out.println("007 щас всё зашифрует!");

        // The reply is addressed to the agent named by this path; every string field then gets
        // "<>" and the number gets 0.
        CipherMessage cm = rc.cipherMessage.create("Платформа IACPaaS / Тестирование / ИницАгент");
        cm.setNumber(0L);
        cm.setDef("<>");
        cm.setTask("<>");
        cm.setMsgType("<>");
        cm.setMark("<>");
        cm.setReceiver("<>");
        cm.setSender("<>");
        
        // The path lookup finds the tree's concept, then its direct child whose meta is "целое". A
        // stored 21 becomes 42, and a value that is not a Long makes the cast throw.
        IConcept t = am.getResultInforesource().getInforesource().getSuccessor("множество деревьев / тройка1", this);
        IConcept t2 = t.getDirectSuccessorByMeta("целое", this);
        t2.getEditor(this).setValue((Long)t2.getValue() * 2);

        // The reply points at the root of the same result inforesource that was just changed.
        cm.setResultInforesource(am.getResultInforesource().getInforesource().getRoot(this));
    }
}
