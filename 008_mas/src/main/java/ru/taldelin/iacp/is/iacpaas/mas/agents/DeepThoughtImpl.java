/*
 * Agent that replies to a question message after a delay, printing the question and the answer to
 * standard output. The question "Конфликт" takes a slower path: it looks up a fixed test output
 * theory through the platform toolbox and writes 100 into the first child of its "res" successor
 * between two two-second pauses, then answers with a fixed string. Any other question is answered
 * with "42" after three seconds. Both paths end by creating one answer message through the result
 * creator.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AnswerMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.QuestionMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

public class DeepThoughtImpl extends TestIntgAgent {

    static {
        // Runs once when the class is loaded, passing this class to the inherited describer before
        // any instance exists.
        describeAgentProductionsSimple(DeepThoughtImpl.class);
    }

    public DeepThoughtImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static class DeepThoughtMessageResultCreator extends ResultCreator {
        public final AnswerMessage.Creator answerMessage = new AnswerMessage.Creator(this);

        public DeepThoughtMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public void runProduction(QuestionMessage msg, DeepThoughtMessageResultCreator rc) throws PlatformException {
        String question = msg.getQuestion();
        System.out.println("Думаю над вопросом: \"" + question + "\"");

        String answer = "";
        switch (question) {
            case "Конфликт":

                IInforesourceInt ir = IacpaasToolboxImpl.getImpl().storage()
                        .getInforesource("Тестовая предметная область / Тестовый раздел / Тестовая выходная теория");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                // This takes the first direct successor under "res"; if "res" has no children, the
                // [0] index throws ArrayIndexOutOfBoundsException and no answer is sent.
                ir.getSuccessor("res", this).getDirectSuccessors(this)[0].getEditor(this).setValue(100);
                System.out.println("ID:" + ir);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                answer = "инвалид дежице";
                break;
            default:
                try {
                    // If the sleep is interrupted, "42" is never assigned and the answer keeps its
                    // initial value.
                    Thread.sleep(3000);
                    answer = "42";
                } catch (InterruptedException e) {

                }
        }


        System.out.println("Эврика! \"" + answer + "\"");
        rc.answerMessage.create().setAnswer(answer);

    }
}
