/*
 * Agent that answers a what-in-black-box message by replying to the sender with a black-box
 * contents message. That message's result is the value of getBlackBoxContents. Unlike its
 * neighbours, it extends Agent directly rather than the test base class, but its static block
 * still passes the class to the inherited describer at load time.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.BlackBoxContentsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.WhatInBlackBoxMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class PreErraticImpl extends Agent {
    static {
        describeAgentProductionsSimple(PreErraticImpl.class);
    }

    private static String getBlackBoxContents() {
        // this method is a part of Black Box
        return "";
    }


    public PreErraticImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static class CheckMutatedMessageResultCreator extends ResultCreator {
        public final BlackBoxContentsMessage.Creator blackBoxContentsMessage = new BlackBoxContentsMessage.Creator(this);

        public CheckMutatedMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public void runProduction(WhatInBlackBoxMessage msg, CheckMutatedMessageResultCreator rc) throws PlatformException {
        // rc.getSender() sends the reply to whichever agent asked, so any asker receives the
        // contents, not only one agent with a fixed name.
        rc.blackBoxContentsMessage.create(rc.getSender()).setResult(getBlackBoxContents());
    }
}
