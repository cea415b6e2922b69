/*
 * Handles a task message to search a test collection for a subtree, then reports the outcome in a
 * status message. The report generator is built from the report inforesource's root first. Only
 * when the task text is "найти" and the subtree, the test collection and that generator are all
 * non-null does the agent compare each direct successor of the collection with the subtree,
 * stopping at the first match. It then creates one StatusMessage addressed to the output-message
 * handling agent, carrying the status text, the subtree, the test name, the tests inforesource and
 * the report generator. The static block hands the class to describeAgentProductionsSimple when
 * the class loads.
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
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

public final class FindSubtreeAgentTestImpl extends Agent {
	public static final Logger L = LoggerFactory.getLogger(FindSubtreeAgentTestImpl.class);

	static {
        describeAgentProductionsSimple(FindSubtreeAgentTestImpl.class);
    }
    
    public FindSubtreeAgentTestImpl(IRunningService ra, IInforesource agent) {
        super(ra, agent);
    }

    public static final class StatusMessageResultCreator extends ResultCreator {

        public final StatusMessage.Creator statusMessage = new StatusMessage.Creator(this);

        public StatusMessageResultCreator(MasFacet mas, IRunningService ra) throws MasException {
            super(mas, ra);
        }
    }

    public void runProduction(TaskMessage tm, FindSubtreeAgentTestImpl.StatusMessageResultCreator rc)
            throws PlatformException {

    	// The generator is built before the guard because the guard checks it and the status
    	// message later carries it.
    	IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();
        if ("найти".equals(tm.getTask()) && tm.getSubtree()!=null && tm.getTestCollection()!=null
                && reportInforesource!=null) {
            
            L.info("работает НайтиСредиОжидаемых, TaskMessage, продукция 1");
            this.info("работает НайтиСредиОжидаемых, TaskMessage, продукция 1");

            // This default status stays only when a non-empty collection is scanned to the end
            // without a match.
            String statusInfo = "перебор по всем элементам множества сделан";

            if (!(tm.getTestCollection().getDirectSuccessors(this).length == 0)) { //если множество не пустое

                for (IConcept c : tm.getTestCollection().getDirectSuccessors(this)) {

                    // Each successor and the subtree are cast to IConceptInt, and their
                    // sub-networks are compared. For example, if the second of three elements
                    // matches, the loop stops there and the third is never compared.
                    boolean res = new InforesourceEquals().isEqualSubNetworks((IConceptInt) c, (IConceptInt) tm.getSubtree()).isEquals();
                    if (res) {
                        statusInfo = "найдено совпадение по образцу";
                        break;
                    }
                }
            } else {
                // An empty collection skips the comparison entirely and gets its own status, so it
                // is never reported as a failed scan.
                statusInfo = "множество пусто";
            }

            // The message is created only inside the guard, so an unmatched task or a missing
            // input produces no reply at all.
            StatusMessage sm =
                    rc.statusMessage.create("Проблемно-независимая предметная область / Тестирование / ОбработкаВыходногоСообщения");
            sm.setStatusInfo(statusInfo);
            sm.setSubtree(tm.getSubtree());
            sm.setTestName(tm.getTestName());
            sm.setAgentTestsInforesource(tm.getAgentTestsInforesource());
            sm.setAgentTestReportInforesource(reportInforesource);
        }
    }
}
