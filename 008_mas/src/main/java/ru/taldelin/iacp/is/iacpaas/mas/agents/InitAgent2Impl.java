/*
 * Agent that asks another agent for a value and stores the reply. On init it sends a
 * what-in-black-box message to the agent named "Изменчивый агент". When a black-box contents
 * message comes back, it writes the returned string into the first child of the first child of the
 * service's first output root. It then creates a finalize message.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.BlackBoxContentsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.WhatInBlackBoxMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class InitAgent2Impl extends TestIntgAgent {

    static {
        describeAgentProductionsSimple(InitAgent2Impl.class);
    }

    public InitAgent2Impl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static final class InitMessageResultCreator extends ResultCreator {
        public final WhatInBlackBoxMessage.Creator whatInBlackboxMessage = new WhatInBlackBoxMessage.Creator(this);

        public InitMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public static final class BlackBoxContentsMessageResultCreator extends ResultCreator {
        public final FinalizeMessage.Creator finMessage = new FinalizeMessage.Creator(this);

        public BlackBoxContentsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public void runProduction(InitMessage msg,
                              InitMessageResultCreator rc) throws PlatformException {
        // Nothing is written at this step; the output changes only when the reply handled below
        // arrives.
        rc.whatInBlackboxMessage.create("Изменчивый агент");
    }

    public void runProduction(BlackBoxContentsMessage msg, BlackBoxContentsMessageResultCreator rc) throws PlatformException {
        String val = msg.getResult();
        // This walks the tree by position rather than by name, so it depends on the order of the
        // output tree's children; an empty level makes the [0] index throw.
        runningService.getService().getOutputs()[0].getRoot(this).getDirectSuccessors(this)[0].getDirectSuccessors(this)[0].getEditor(this).setValue(val);
        rc.finMessage.create();
    }
}
