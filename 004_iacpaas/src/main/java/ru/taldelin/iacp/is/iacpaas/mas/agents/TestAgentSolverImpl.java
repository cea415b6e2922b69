/*
 * Test solver agent: on an ArithmeticMessage it always sends the receiver agent a message with the
 * sum of the two operands. It then adds messages that depend on the signs. Operands of differing
 * sign add an explanation message to the receiver. Two negative operands add an explanation and
 * also send this solver a new message with both operands negated.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ArithmeticMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class TestAgentSolverImpl extends Agent {
    static {
        describeAgentProductionsSimple(TestAgentSolverImpl.class);
    }

    public TestAgentSolverImpl(IRunningService ra, IInforesource agent) {
        super(ra, agent);
    }

    public static final class ArithmeticMessageResultCreator extends ResultCreator {

        public final ArithmeticMessage.Creator arithmeticMessage = new ArithmeticMessage.Creator(this);

        public ArithmeticMessageResultCreator(MasFacet mas, IRunningService ra) throws MasException {
            super(mas, ra);
        }
    }

    public void runProduction(ArithmeticMessage am, ArithmeticMessageResultCreator rc) throws PlatformException {

        info("щас всё поскладываю!!!");

        ArithmeticMessage amReply1 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
        long first = am.getFirst();
        long second = am.getSecond();
        // The sum uses long arithmetic, so a result beyond the long range wraps around silently.
        amReply1.setSum(first+second);


        // Zero counts as non-negative. For example, -3 and 0 take this branch, while 0 and 0 take
        // neither branch and produce only the sum.
        if((first<0 && second>=0) || (first>=0 && second<0)) {
            ArithmeticMessage amReply2 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
            amReply2.setExplanation("разные знаки");
        } else if(first<0 && second<0) {
            ArithmeticMessage amReply2 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
            amReply2.setExplanation("отрицательные");
            // For example, operands -2 and -5 send this solver the values 2 and 5. That new
            // message then yields the sum 7 with no further messages.
            ArithmeticMessage amReply3 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентРешатель");
            amReply3.setFirst(first*(-1));
            amReply3.setSecond(second*(-1));
        }

        info("сложил " + first + " c " + second);

    }
}
