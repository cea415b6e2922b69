package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.MultiplyResultMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.SumResultMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public class MultiplicatorImpl extends TestIntgAgent {

    static {
        describeAgentProductionsSimple(MultiplicatorImpl.class);
    }

    public MultiplicatorImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static class SumResultMessageResultCreator extends ResultCreator {
        public final MultiplyResultMessage.Creator multiplyResultMessage = new MultiplyResultMessage.Creator(this);

        public SumResultMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    static class LocalData {
        public Long op1;
        public Long op2;

    }
    /**
     * Static, so both operands are shared by every instance of this class in the JVM.
     */
    private static LocalData locData;

    static {
        locData = new LocalData();
    }


    /**
     * The first sum fills op1 and the second fills op2. Once both are set, the product goes to
     * "ИницАгент1" and both are cleared for the next pair. For example, sums 3 and 7 send 21. Long
     * multiplication wraps on overflow without any error.
     */
    public void runProduction(SumResultMessage msg, SumResultMessageResultCreator rc) throws PlatformException {
        if (locData.op1 == null) {
            locData.op1 = msg.getResult();
        } else if (locData.op2 == null) {
            locData.op2 = msg.getResult();
        }
        if (locData.op1 != null && locData.op2 != null) {
            long result = locData.op1 * locData.op2;
            rc.multiplyResultMessage.create("ИницАгент1").setResult(result);
            locData.op1 = null;
            locData.op2 = null;
        }
    }
}
