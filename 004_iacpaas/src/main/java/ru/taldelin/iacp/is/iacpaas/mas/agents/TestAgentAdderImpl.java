/*
 * Adds the two numbers of an incoming ArithmeticMessage and builds replies through the
 * production's result creator. The sum always goes to the receiver agent. If the signs differ, a
 * second message with an explanation goes to the receiver. If both numbers are negative, the
 * receiver gets an explanation and the solver agent gets the negated pair. The static block passes
 * the class to Agent's production description step once, when the class loads.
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

public final class TestAgentAdderImpl extends Agent {
	static {
		Agent.describeAgentProductionsSimple(TestAgentAdderImpl.class);
	}
	
    public TestAgentAdderImpl(
            final IRunningService runningService,
            final IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

	public static final class ArithmeticMessageResultCreator extends ResultCreator {
		/**
		 * Created with this result creator as its owner; every reply in runProduction is built
		 * through it.
		 */
		final ArithmeticMessage.Creator arithmeticMessage = new ArithmeticMessage.Creator(this);

		public ArithmeticMessageResultCreator(
				final MasFacet mas,
				final IRunningService runningService) throws MasException {
			super(mas, runningService);
		}
	}

    /**
     * Функция продукции сложения двух чисел из ArithmeticMessage
     *
     * @param am - обрабатываемое сообщение
     * @param rc - сгенерированный вывод для продукции
     */
	public void runProduction(final ArithmeticMessage am, final ArithmeticMessageResultCreator rc) throws PlatformException {

		info("щас всё поскладываю!!!");
		ArithmeticMessage amReply1 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
		long first = am.getFirst();
		long second = am.getSecond();
		// Uses long arithmetic, so it wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
		amReply1.setSum(first + second);
		// True when exactly one operand is negative; zero counts as non-negative, so (-2, 0) lands
		// here.
		if (first < 0 && second >= 0 || first >= 0 && second < 0) {
			ArithmeticMessage amReply2 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
			amReply2.setExplanation("разные знаки");
		} else if (first < 0 && second < 0) {
			ArithmeticMessage amReply2 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентПолучатель");
			amReply2.setExplanation("отрицательные");
			// For (-3, -4), the receiver gets sum -7 and the solver gets 3 and 4; negating
			// Long.MIN_VALUE leaves it unchanged.
			ArithmeticMessage amReply3 = rc.arithmeticMessage.create("Проблемно-независимая предметная область / Тестирование / ТестовыйАгентРешатель");
			amReply3.setFirst(-1 * first);
			amReply3.setSecond(-1 * second);
		}
		info("сложил " + first + " c " + second);

	}
}
