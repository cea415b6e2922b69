/*
 * Checks one test run of an agent by comparing the inforesources recorded in the test report
 * against the expected final states stored in the tests inforesource, then reports the verdict in
 * a status message. Only the task for evaluating output theories is handled; for any other task
 * the production sends nothing. Three groups are checked in turn: modified, temporary and own
 * inforesources, each found under the test name and paired by position. A length difference or the
 * first unequal pair turns the summary into a mismatch, and later groups cannot turn it back.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

@SuppressWarnings("javadoc")
public final class CompareOutputInforesourcesAgentImpl extends Agent {

    public static final Logger L = LoggerFactory.getLogger(CompareOutputInforesourcesAgentImpl.class);

    static {
        // Runs once at class load and passes this class to describeAgentProductionsSimple along
        // with its runProduction overload and result creator.
        describeAgentProductionsSimple(CompareOutputInforesourcesAgentImpl.class);
    }

    public CompareOutputInforesourcesAgentImpl(final IRunningService runningService, final IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static final class TaskMessageResultCreator extends ResultCreator {
        /**
         * Package-private; only runProduction below uses it, to address the status message that
         * carries the verdict.
         */
        final StatusMessage.Creator statusMessage = new StatusMessage.Creator(this);

        public TaskMessageResultCreator(final MasFacet mas, final IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }
    
    public void runProduction(final TaskMessage tm, final TaskMessageResultCreator rc) throws PlatformException {
        final IConcept testsInforesource = tm.getAgentTestsInforesource();
        // A generator is opened on the report's root before the task is checked, so it is created
        // even when the task is not handled.
        final IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        if ("оценить выходные теории".equals(tm.getTask())) {
            L.info("работает ОценкаВыходныхТеорийАгента, TaskMessage, продукция 1");
            
            final String testName = tm.getTestName();
            
            // Starts as a match and is only ever overwritten with the mismatch value, so one
            // differing group decides the final verdict.
            String summary = "совпадение";
            
            // Both paths are built from the test name: the report stores runs under it, and the
            // tests inforesource stores the expected states under it.
            IConcept[] modyfiedInforesources = reportInforesource.getSuccessor("прогоны/" + testName + "/выходные инфоресурсы",
                    this).getDirectSuccessors(this);
            IConcept[] expectedInforesources = testsInforesource.getSuccessor("набор тестов/" + testName + "/ожидаемые конечные состояния изменяемых инфоресурсов",
                    this).getDirectSuccessors(this);
            // Pairs are matched by position and compared by their inforesources. Lists of different
            // length are a mismatch.
            if (modyfiedInforesources.length != expectedInforesources.length) {
                summary = "не совпадение";
            }
            // Runs up to the shorter length, so only paired positions are compared. For example,
            // with 3 recorded and 2 expected, the length check already marks a mismatch and
            // indices 0 and 1 are still compared.
            for (int i = 0; i < modyfiedInforesources.length && i < expectedInforesources.length; i++) {
                // Compares the inforesources that each listed concept belongs to, using equals,
                // rather than the listed concepts themselves.
                if (!modyfiedInforesources[i].getInforesource()
                        .equals(expectedInforesources[i].getInforesource())) {
                    summary = "не совпадение";
                    L.info("обнаружено несовпадение между модифицированным выходным ИР #{} и его ожидаемым состоянием (тест: {})", i, testName);
                    // Stops at the first differing pair of this group; the remaining groups are
                    // still checked so their mismatches are logged too.
                    break;
                }
            }
            
            // Reuses both arrays for the temporary inforesources, with the same length and
            // position rules.
            modyfiedInforesources = reportInforesource.getSuccessor("прогоны/" + testName + "/временные инфоресурсы",
                    this).getDirectSuccessors(this);
            expectedInforesources = testsInforesource.getSuccessor("набор тестов/" + testName + "/ожидаемые конечные состояния временных инфоресурсов",
                    this).getDirectSuccessors(this);
            if (modyfiedInforesources.length != expectedInforesources.length) {
                summary = "не совпадение";
            }
            for (int i = 0; i < modyfiedInforesources.length && i < expectedInforesources.length; i++) {
                if (!modyfiedInforesources[i].getInforesource()
                        .equals(expectedInforesources[i].getInforesource())) {
                    summary = "не совпадение";
                    L.info("обнаружено несовпадение между модифицированным временным ИР #{} и его ожидаемым состоянием (тест: {})", i, testName);
                    break;
                }
            }
            
            // Reuses both arrays again for the agent's own inforesources.
            modyfiedInforesources = reportInforesource.getSuccessor("прогоны/" + testName + "/собственные инфоресурсы",
                    this).getDirectSuccessors(this);
            expectedInforesources = testsInforesource.getSuccessor("набор тестов/" + testName + "/ожидаемые конечные состояния собственных инфоресурсов",
                    this).getDirectSuccessors(this);
            if (modyfiedInforesources.length != expectedInforesources.length) {
                summary = "не совпадение";
            }
            for (int i = 0; i < modyfiedInforesources.length && i < expectedInforesources.length; i++) {
                if (!modyfiedInforesources[i].getInforesource()
                        .equals(expectedInforesources[i].getInforesource())) {
                    summary = "не совпадение";
                    L.info("обнаружено несовпадение между модифицированным собственным ИР #{} и его ожидаемым состоянием (тест: {})", i, testName);
                    break;
                }
            }
            
            // The receiver is the agent name the solver resolves for the evaluation agent's Status
            // reply, turned into a full inforesource name.
            final StatusMessage sm = rc.statusMessage
                    .create(InforesourcePathes.getInforesourceFullName(runningService.getService().getSolver()
                            .getRecieverAgentName("ОценкаВыходныхТеорийАгента", null, "Status", null), null));
            sm.setStatusInfo("готово");
            // The verdict travels in the def field, while the status info is always the ready
            // marker.
            sm.setDef(summary);
            sm.setTestName(testName);
            // Passes both inforesources along, so the receiver can reach the tests and the report.
            sm.setAgentTestsInforesource(testsInforesource);
            sm.setAgentTestReportInforesource(reportInforesource);
            return;
        }
    }
}
