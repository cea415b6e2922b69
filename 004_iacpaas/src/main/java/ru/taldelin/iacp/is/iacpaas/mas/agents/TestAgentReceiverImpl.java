/*
 * Test receiver agent: its only production accepts an ArithmeticMessage, ignores every field of it
 * and prints a fixed line to standard output. The static block hands the class to
 * describeAgentProductionsSimple.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ArithmeticMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class TestAgentReceiverImpl extends Agent {
    static {
        describeAgentProductionsSimple(TestAgentReceiverImpl.class);
    }

    public TestAgentReceiverImpl(IRunningService ra, IInforesource agent) {
        super(ra, agent);
    }

    public void runProduction(ArithmeticMessage am) throws PlatformException {
        System.out.println("щас всё получу!!!");
    }
}
