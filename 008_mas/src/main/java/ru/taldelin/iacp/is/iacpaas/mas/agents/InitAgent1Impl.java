/*
 * Agent that starts and closes a sum-then-multiply computation. On the init message it creates a
 * new instance of the agent named "Мультипликатор". It then sends two argument messages to
 * "Сумматор", each carrying that instance as the multiplier and two operand paths (a and b, then c
 * and d). When the multiplier's result message arrives, it writes the product into the first child
 * under "res" in the service's first output and creates a finalize message. For example, a=2, b=3,
 * c=4 and d=1 give sums 5 and 5 and a stored 25.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ArgumentsForSumMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.MultiplyResultMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class InitAgent1Impl extends TestIntgAgent {

    static {
        describeAgentProductionsSimple(InitAgent1Impl.class);
    }

    public InitAgent1Impl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static final class InitMessageResultCreator extends ResultCreator {
        public final ArgumentsForSumMessage.Creator argumentsForSumMessage = new ArgumentsForSumMessage.Creator(this);

        public InitMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public static final class MultiplyAllArgumentsResultMessageResultCreator extends ResultCreator {
        public final FinalizeMessage.Creator finMessage = new FinalizeMessage.Creator(this);

        public MultiplyAllArgumentsResultMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public void runProduction(InitMessage msg,
                              InitMessageResultCreator rc) throws PlatformException {
        // Both argument messages carry this same instance, so the two sums reach one multiplier,
        // which pairs them.
        AgentPtr multiplier = createAgentInstance("Мультипликатор");
        ArgumentsForSumMessage am = rc.argumentsForSumMessage.create("Сумматор");
        am.setMultiplier(multiplier);
        am.setOperand("путь к левому аргументу", "a");
        am.setOperand("путь к правому аргументу", "b");
        // The setters return the message, so this second message is built by chaining; it differs
        // from the first only in operands c and d.
        rc.argumentsForSumMessage.create("Сумматор")
                .setMultiplier(multiplier)
                .setOperand("путь к левому аргументу", "c")
                .setOperand("путь к правому аргументу", "d");
    }


    public void runProduction(MultiplyResultMessage msg, MultiplyAllArgumentsResultMessageResultCreator rc) throws PlatformException {
        long v = msg.getResult();
        // The path needs the first output to have a "res" successor with at least one child;
        // otherwise the [0] index throws.
        runningService.getService().getOutputs()[0].getRoot(this).getDirectSuccessor("res", this)
                .getDirectSuccessors(this)[0].getEditor(this).setValue(v);
        rc.finMessage.create();
    }
}
