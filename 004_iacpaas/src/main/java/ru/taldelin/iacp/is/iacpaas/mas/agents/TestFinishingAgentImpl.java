package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.TesterHelper;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.LinkToLoopMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Handles the end of one test run. A TaskMessage is routed either to the exception branch or to
 * the normal-end branch of the control graph. A StatusMessage writes the final verdict for the run
 * and updates the totals.
 */
public final class TestFinishingAgentImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(TestFinishingAgentImpl.class);

    static {
        describeAgentProductionsSimple(TestFinishingAgentImpl.class);
    }

    public TestFinishingAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Lets productions emit both a LinkToLoopMessage and a new TaskMessage.
     */
    public static final class TaskAndStatusMessageResultCreator extends ResultCreator {
        public final LinkToLoopMessage.Creator linkToLoopMessage = new LinkToLoopMessage.Creator(this);
        public final TaskMessage.Creator taskMessage = new TaskMessage.Creator(this);

        public TaskAndStatusMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    public void runProduction(TaskMessage tm, TaskAndStatusMessageResultCreator rc) throws PlatformException {
        IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
        IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        String task = tm.getTask();
        String def = tm.getDef();

        // The two def lists share no values, so at most one branch runs. Any other task or def
        // produces no message.
        if (("обработать окончание прогона".equals(task)) &&
                ParamChecker.equalsToSome(def, "время истекло", "очередь переполнена", "завершение сервиса при непустой очереди", "отсутствует продукция",
                        "сбой в работе блока продукций", "сбой в работе узла")) {
            L.info("работает ОбработкаОкончанияПрогона, TaskMessage, продукция 1");
            info("работает ОбработкаОкончанияПрогона, TaskMessage, продукция 1");

            String testName = tm.getTestName();

            info("обработать окончание неудачного прогона теста \"" + testName +"\"");

            IConceptGenerator test = (IConceptGenerator) reportInforesource.getSuccessor("прогоны/" + testName, this);

            // Removes any earlier summary so the test keeps a single "итог" concept.
            IConcept testSummaryC = test.getDirectSuccessorByMeta("итог", this);
            if (testSummaryC != null) {
                testSummaryC.delete(this);
            }
            // The failure reason is kept in the value, e.g. "не пройден: время истекло".
            test.generateWithValue("итог", "не пройден: " + def);

            IConcept failuresCount = reportInforesource.getSuccessorByMeta("итоги/всего неудач", this);
            // The counter is read as a Long. For example, 3 becomes 4.
            failuresCount.getEditor(this).setValue((Long) failuresCount.getValue() + 1);

            LinkToLoopMessage llm = rc.linkToLoopMessage.create(
                    TesterHelper.getNextAgentName(graph, "меткаИсключительнаяСитуация"));

            llm.setTestName(testName);
            llm.setAgentTestsInforesource(tm.getAgentTestsInforesource());
            llm.setAgentTestReportInforesource(reportInforesource);
        }


        if (("обработать окончание прогона".equals(task)) &&
                ParamChecker.equalsToSome(def, "очередь пуста", "иниц-агент завершил полномочие")) {
            L.info("работает ОбработкаОкончанияПрогона, TaskMessage, продукция 2");
            info("работает ОбработкаОкончанияПрогона, TaskMessage, продукция 2");

            String testName = tm.getTestName();

            info("обработать окончание удачного прогона теста \"" + testName + "\"");

            TaskMessage newTaskMessage = rc.taskMessage.create(
                    TesterHelper.getNextAgentName(graph, "меткаНормальноеОкончание"));

            newTaskMessage.setTask("оценить выходные теории");
            newTaskMessage.setTestName(testName);
            newTaskMessage.setAgentTestsInforesource(tm.getAgentTestsInforesource());
            newTaskMessage.setAgentTestReportInforesource(reportInforesource);

            info("дать задание оценить выходные инфоресурсы");
        }
    }

    public void runProduction(StatusMessage sm, TaskAndStatusMessageResultCreator rc) throws PlatformException {
        IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
        IConceptGenerator reportInforesource = sm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        // Without a test name or def, nothing is written or sent.
        if (sm.getTestName() == null || sm.getDef() == null) {
            return;
        }

        L.info("работает ОбработкаОкончанияПрогона, StatusMessage, продукция 1");
        info("работает ОбработкаОкончанияПрогона, StatusMessage, продукция 1");

        // Only "не совпадение" marks a failure. Any other def counts as a successful comparison.
        boolean successComparing = true;
        if ("не совпадение".equals(sm.getDef())){
            successComparing = false;
        }

        IConceptGenerator test = (IConceptGenerator) reportInforesource
                .getSuccessorByMeta("прогоны", this)
                .getDirectSuccessor(sm.getTestName(), this);

        IConcept testSummaryC = test.getDirectSuccessorByMeta("итог", this);
        // An existing summary is only ever downgraded, never upgraded to "пройден". An earlier
        // failure therefore survives a later successful comparison.
        if (testSummaryC == null) {
            // create new summary
            if (successComparing) {
                testSummaryC = test.generateWithValue("итог", "пройден");
            } else {
                testSummaryC = test.generateWithValue("итог", "не пройден");
            }
        } else {
            // update old summary
            if (!successComparing) {
                testSummaryC.getEditor(this).setValue("не пройден");
            }
        }

        IConcept successCount = reportInforesource.getSuccessorByMeta("итоги/всего успешных", this);
        IConcept failuresCount = reportInforesource.getSuccessorByMeta("итоги/всего неудач", this);

        // Only the exact value "пройден" counts as success. A summary such as "не пройден: очередь
        // переполнена" is counted as a failure.
        if ("пройден".equals(testSummaryC.getValue())) {
            successCount.getEditor(this).setValue((Long) successCount.getValue() + 1);
        } else {
            failuresCount.getEditor(this).setValue((Long) failuresCount.getValue() + 1);
        }

        LinkToLoopMessage llm = rc.linkToLoopMessage.create(
                TesterHelper.getNextAgentName(graph, "метка-12"));

        llm.setTestName(sm.getTestName());
        llm.setAgentTestsInforesource(sm.getAgentTestsInforesource());
        llm.setAgentTestReportInforesource(reportInforesource);

        info("окончательная обработка прогона теста \"" + sm.getTestName() + "\"");
    }
}
