/*
 * Reacts to two kinds of incoming message, each handled by its own runProduction overload paired
 * with a result creator that holds the message creators it may use. The InitMessage production
 * sends two questions; each AnswerMessage production stores the answer and finishes once both are
 * in. The output "ответы" is the state shared across the answer runs.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AnswerMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.QuestionMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

/**
 * Test root agent of the service "Вопросы Глубокой мысли": asks DeepThought both of its questions,
 * keeps each answer in the output "ответы" and finalizes after the second one.
 */
public class DeepThoughtAskerImpl extends Agent {

    static {
        // Runs once when the class loads, passing this class so its runProduction overloads can be
        // described before any agent instance exists.
        describeAgentProductionsSimple(DeepThoughtAskerImpl.class);
    }

    public DeepThoughtAskerImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static final class InitMessageResultCreator extends ResultCreator {
        /**
         * Built with this creator, so the questions made in the init production go out through it.
         */
        public final QuestionMessage.Creator questionMessage = new QuestionMessage.Creator(this);

        public InitMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public static final class AnswerMessageResultCreator extends ResultCreator {
        /**
         * The only creator the answer production has, so it can finalize but cannot ask again.
         */
        public final FinalizeMessage.Creator finMessage = new FinalizeMessage.Creator(this);

        public AnswerMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public void runProduction(InitMessage msg, InitMessageResultCreator rc) throws PlatformException {
        // Two separate create calls give two question messages, which is why two answers are
        // counted below.
        rc.questionMessage.create("Глубокая мысль").setQuestion("Главный вопрос жизни, вселенной и всего такого");
        rc.questionMessage.create("Глубокая мысль").setQuestion("Конфликт");
    }

    public void runProduction(AnswerMessage msg, AnswerMessageResultCreator rc) throws PlatformException {
        IInforesourceGenerator answers = runningService.getService().getOutput("ответы");
        answers.generateFromRoot().generateWithValue("ответ", msg.getAnswer());
        // The count is taken after the new answer is added: the first answer gives 1 and no
        // finalize, the second gives 2 and finalizes, and a third would give 3 and finalize
        // nothing.
        if (answers.getRoot(this).getDirectSuccessorsByMeta("ответ", this).length == 2) {
            rc.finMessage.create();
        }
    }
}
