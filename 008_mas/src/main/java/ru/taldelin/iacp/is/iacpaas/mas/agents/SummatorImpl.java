/*
 * Agent that adds two values read from the service's first input and sends the sum to the
 * multiplier named in the request. The operand names in the message are resolved as paths in that
 * input. The sum goes out as a sum result message. When the solver owns an inforesource, a running
 * total under its "res" node is raised by the same sum. A second production, for the
 * block-production-failure message, always throws a RuntimeException.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ArgumentsForSumMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateBlockProductionFailureMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.SumResultMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public class SummatorImpl extends TestIntgAgent {

    static {
        describeAgentProductionsSimple(SummatorImpl.class);
    }

    public SummatorImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static class ArgumentsForSumMessageResultCreator extends ResultCreator {
        public final SumResultMessage.Creator sumResultMessage = new SumResultMessage.Creator(this);

        public ArgumentsForSumMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public static class GenerateBlockProductionFailureMessageResultCreator extends ResultCreator {
        public final GenerateBlockProductionFailureMessage.Creator genFailureResultMessage = new GenerateBlockProductionFailureMessage.Creator(this);

        public GenerateBlockProductionFailureMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public void runProduction(ArgumentsForSumMessage msg, ArgumentsForSumMessageResultCreator rc) throws PlatformException {
        long left  = (long)runningService.getService().getInputs()[0].getSingleLinkedSuccessorByPath(
                msg.getOperandName("путь к левому аргументу"), this).getValue();
        long right = (long)runningService.getService().getInputs()[0].getSingleLinkedSuccessorByPath(
                msg.getOperandName("путь к правому аргументу"), this).getValue();
        // This is checked only when the JVM runs with assertions enabled; it requires the first
        // value under "res" in the first output to be 0 at each sum.
        assert 0 == (long)runningService.getService().getOutputs()[0].getRoot(this).getDirectSuccessor("res", this).getDirectSuccessors(this)[0].getValue();
        // The reply goes to the agent pointer carried in the message, not to a fixed name, so each
        // request picks its own multiplier.
        rc.sumResultMessage.create(msg.getMultiplier()).setResult(left + right);

        IInforesourceGenerator ownIr = null;
        try {
            // A solver with no own inforesources makes this index throw; the catch leaves ownIr
            // null, and the running total is skipped.
            ownIr = runningService.getService().getSolver().getOwns()[0];
        } catch (IndexOutOfBoundsException ex) {}
        if (ownIr != null) {
            IConcept ownResult = ownIr.generateFromRoot().getDirectSuccessor("res", this).getDirectSuccessors(this)[0];
            long oldResult = (long) ownResult.getValue();
            // A stored 100 restarts the total: with an old value of 100, left 2 and right 3, the
            // node gets 5, and a later sum of 4 makes it 9.
            if (100 == oldResult) {
                oldResult = 0;
            }
            ownResult.getEditor(this).setValue(oldResult + left + right);
        }
    }

    public void runProduction(GenerateBlockProductionFailureMessage msg, GenerateBlockProductionFailureMessageResultCreator rc) throws PlatformException {
        throw new RuntimeException("Ups! Ашипко!");
    }
}
