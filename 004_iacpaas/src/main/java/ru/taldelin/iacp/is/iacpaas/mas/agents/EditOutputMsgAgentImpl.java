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
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

@SuppressWarnings("unused")
public final class EditOutputMsgAgentImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(EditOutputMsgAgentImpl.class);

    public EditOutputMsgAgentImpl(IRunningService runningService, IInforesource aInforesource) {
        super(runningService, aInforesource);
    }

    static {
        describeAgentProductionsSimple(EditOutputMsgAgentImpl.class);
    }

    public static final class TaskAndStatusMessageResultCreator extends ResultCreator {
        public final TaskMessage.Creator taskMessage = new TaskMessage.Creator(this);

        public TaskAndStatusMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void runProduction(TaskMessage tm, TaskAndStatusMessageResultCreator rc) throws PlatformException {
        IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
        IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        if (tm.getTask() != null && tm.getSubtree() != null) {
            L.info("работает ОбработкаВыходногоСообщения, TaskMessage, продукция 1");
            info("работает ОбработкаВыходногоСообщения, TaskMessage, продукция 1");
            String testName = tm.getTestName();
            IConcept unsentMessages = reportInforesource.getSuccessor("прогоны/" + testName + "/" + "неотправленные сообщения", this);

            info("обрабатываем окончание прогона теста \"" + testName + "\"");

            // Only this task is forwarded. Any other task that has a subtree is logged and
            // dropped, and no message is sent on.
            if ("сравнить выходное сообщение с ожидаемыми".equals(tm.getTask())) {
                // продолжаем его дальше проверять
                TaskMessage newTaskMessage = rc.taskMessage.create(TesterHelper.getNextAgentName(graph, "метка-8"));
                newTaskMessage.setTask("найти");
                newTaskMessage.setTestName(testName);
                newTaskMessage.setSubtree(tm.getSubtree());
                // The search runs over the run's unsent-message list. A message that was already
                // matched and removed from that list cannot match a second time.
                newTaskMessage.setTestCollection(unsentMessages);
                newTaskMessage.setAgentTestsInforesource(tm.getAgentTestsInforesource());
                newTaskMessage.setAgentTestReportInforesource(reportInforesource);

                info("даем задание сравнить выходное сообщение с ожидаемыми, давая задание агенту найтиСредиОжидаемых");
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void runProduction(StatusMessage sm, TaskAndStatusMessageResultCreator rc) throws PlatformException {
        IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
        IConceptGenerator reportInforesource = sm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        // выходное сообщение не найдено среди ожидаемых
        if (sm.getSubtree() != null && ParamChecker.equalsToSome(sm.getStatusInfo(), new String[]{
                "перебор по всем элементам множества сделан",
                "множество пусто"})) {

            // Both statuses mean the output was not found among the expected messages. Either the
            // search finished without a match, or the unsent list was empty.
            L.info("работает ОбработкаВыходногоСообщения, StatusMessage, продукция 1");
            info("работает ОбработкаВыходногоСообщения, StatusMessage, продукция 1");

            String testName = sm.getTestName();

            info("перебрали все сообщения для теста \"" + testName + "\"");

            IConcept cMessagesCount =
                    reportInforesource.
                            getSuccessor("прогоны/" + testName, this).getDirectSuccessorByMeta("контрольное число сообщений", this);
            long messagesCount = (long) cMessagesCount.getValue();

            // Every evaluated output decrements the count, matched or not. Only an exact zero ends
            // the run: a count of 3 ends after the third output of either kind.
            messagesCount--;
            cMessagesCount.getEditor(this).setValue(messagesCount);
            IConceptGenerator testRunSummary;
            IConceptGenerator currTestReport = (IConceptGenerator) reportInforesource.getSuccessor("прогоны/" + testName, this);

            IConceptGenerator redundantMessages = (IConceptGenerator)
                    currTestReport.getDirectSuccessor("лишние сообщения", this);
            // The redundant-messages node is created on the first redundant output and reused
            // afterwards. All redundant outputs of a run therefore collect under one node.
            if (redundantMessages == null) {
                redundantMessages = currTestReport.generateCopy("лишние сообщения");

            }
            redundantMessages.
                    generateLink("Структура шаблона сообщения",
                            sm.getSubtree());
            // A single redundant output fails the run. An existing verdict is overwritten, so
            // earlier matches cannot keep it passed.
            if ((testRunSummary = (IConceptGenerator) currTestReport.getDirectSuccessorByMeta("итог", this)) == null)
                currTestReport.generateWithValue("итог", "не пройден");
            else
                testRunSummary.getEditor(this).setValue("не пройден");
            // The end-of-run task is sent from whichever branch handles the last counted output.
            if (messagesCount == 0) {
                // если приходит и последняя
                TaskMessage tm = rc.taskMessage.create(TesterHelper.getNextAgentName(graph, "меткаСообщенияОценены"));
                tm.setTask("обработать окончание прогона");
                tm.setDef("очередь пуста");
                tm.setTestName(testName);
                tm.setAgentTestsInforesource(sm.getAgentTestsInforesource());
                tm.setAgentTestReportInforesource(reportInforesource);

                info("сообщений больше нет, посылаем задание обработать окончание прогона");
            }
        }

        if ("найдено совпадение по образцу".equals(sm.getStatusInfo()) && sm.getSubtree() != null) {
            L.info("работает ОбработкаВыходногоСообщения, StatusMessage, продукция 2");
            info("работает ОбработкаВыходногоСообщения, StatusMessage, продукция 2");

            String testName = sm.getTestName();
            IConcept cMessagesCount =
                    reportInforesource.
                            getSuccessor("прогоны/" + testName, this).getDirectSuccessorByMeta("контрольное число сообщений", this);
            long messagesCount = (long) cMessagesCount.getValue();

            messagesCount--;
            cMessagesCount.getEditor(this).setValue(messagesCount);

            IConcept outputMessage = sm.getSubtree();

            info("обрабатываем выходное сообщение \"" + outputMessage.getName() +
                    "\", совпавшее с ожидаемым в тесте \"" + testName + "\"");

            // удаляем выходное сообщение из списка неотправленных
            IConcept unsentMessages = reportInforesource.getSuccessor("прогоны/" + testName +
                    "/" + "неотправленные сообщения", this);
            // Only the first structurally equal entry is removed. Two identical expected messages
            // therefore need two matching outputs.
            for (IRelation relation : unsentMessages.getOutcomingRelations(this)) {
                if (new InforesourceEquals().isEqualSubNetworks((IConceptInt) relation.getEnd(), (IConceptInt) outputMessage).isEquals()) {
                    relation.delete(this);
                    L.info("удалили сообщение \"" + outputMessage.getName() + "\" из списка неотправленных!");
                    info("удалили сообщение \"" + outputMessage.getName() + "\" из списка неотправленных!");
                    break;
                }
            }

            IConceptGenerator currTestReport = (IConceptGenerator) reportInforesource.getSuccessor("прогоны/" + testName, this);
            // The "пройден" verdict is written only when no verdict exists yet. A "не пройден" set
            // earlier by a redundant output survives the final match.
            if (messagesCount == 0) {
                // если приходит и последняя
                if (currTestReport.getDirectSuccessorByMeta("итог", this) == null)
                    currTestReport.generateWithValue("итог", "пройден");
                TaskMessage tm = rc.taskMessage.create(TesterHelper.getNextAgentName(graph, "меткаСообщенияОценены"));
                tm.setTask("обработать окончание прогона");
                tm.setDef("очередь пуста");
                tm.setTestName(testName);
                tm.setAgentTestsInforesource(sm.getAgentTestsInforesource());
                tm.setAgentTestReportInforesource(reportInforesource);

                info("сообщений больше нет, посылаем задание обработать окончание прогона");
            }
        }
    }
}
