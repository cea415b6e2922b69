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
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

@SuppressWarnings("unused")
public final class FindSubtreeAgentImpl extends Agent {

    public static final Logger L = LoggerFactory.getLogger(FindSubtreeAgentImpl.class);

    public FindSubtreeAgentImpl(IRunningService runningService, IInforesource aInforesource) {
        super(runningService, aInforesource);
    }

    static {
        describeAgentProductionsSimple(FindSubtreeAgentImpl.class);
    }

    public static final class TaskMessageResultCreator extends ResultCreator {
        public final StatusMessage.Creator statusMessage = new StatusMessage.Creator(this);

        public TaskMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
            super(mas, context);
        }
    }

    // продукция по найти среди ожидаемых
    @SuppressWarnings({"UnusedDeclaration"})
    public void runProduction(TaskMessage tm, TaskMessageResultCreator rc) throws PlatformException {
        IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
        IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        // Looks among the collection's children for one structurally equal to the output subtree.
        // A different task or any missing input produces no reply.
        if ("найти".equals(tm.getTask()) &&
                tm.getSubtree() != null &&
                tm.getTestCollection() != null &&
                reportInforesource != null) {
            L.info("работает НайтиСредиОжидаемых, TaskMessage, продукция 1");
            info("работает НайтиСредиОжидаемых, TaskMessage, продукция 1");
            String statusInfo;
            if (tm.getTestCollection().getDirectSuccessors(this).length != 0) {
                // This default means all children were checked and none matched. It is replaced
                // only when a match is found.
                statusInfo = "перебор по всем элементам множества сделан";
                IConcept outMsg = tm.getSubtree();
                for (IConcept c : tm.getTestCollection().getDirectSuccessors(this)) {
                    if (new InforesourceEquals().isEqualSubNetworks((IConceptInt) c, (IConceptInt) outMsg).isEquals()) {
                        // поставить совпадение с образцом и закончить
                        info("выходное сообщение \"" + outMsg.getName() +
                                "\" совпало с ожидаемым \"" + c.getName() + "\"");
                        statusInfo = "найдено совпадение по образцу";
                        break;
                    }
                }

            } else {
                // An empty collection gets its own status. The status consumer in this package
                // handles it the same way as a search without a match.
                statusInfo = "множество пусто";
            }
            // Once the guard passes, a status is sent for every outcome, carrying the same subtree
            // and test name back so the result can be counted.
            StatusMessage sm = rc.statusMessage.create(TesterHelper.getNextAgentName(graph, "метка-9"));
            sm.setStatusInfo(statusInfo);
            sm.setSubtree(tm.getSubtree());
            sm.setTestName(tm.getTestName());
            sm.setAgentTestsInforesource(tm.getAgentTestsInforesource());
            sm.setAgentTestReportInforesource(reportInforesource);
        }
    }
}
