package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningAuthority;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.TesterHelper;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public final class CompareOutputInforesourcesAgentImpl extends Agent {
	public static final Logger L = LoggerFactory.getLogger(CompareOutputInforesourcesAgentImpl.class);
	
	static {
		describeAgentProductionsSimple(CompareOutputInforesourcesAgentImpl.class);
	}
	
	public CompareOutputInforesourcesAgentImpl(IRunningAuthority runningAuthority, IInforesource agentInforesource) {
		super(runningAuthority, agentInforesource);
	}
	
	public static final class TaskMessageResultCreator extends ResultCreator {
		
		public final StatusMessage.Creator statusMessage = new StatusMessage.Creator(this);
        
		public TaskMessageResultCreator(MasFacet mas, IRunningAuthority context) throws MasException {
			super(mas, context);
		}
	}
	
	//Продукция 1 для TaskMessage
	public void runProduction(TaskMessage tm, TaskMessageResultCreator rc) throws PlatformException {
		IConcept graph = runningAuthority.getAuthority().getServiceInfo().getServiceInforesource().goTo("управляющий граф");
		
		IConcept testsInforesource = tm.getAgentTestsInforesource();
		// The generator is created before the task check, so this happens for every TaskMessage.
		IConceptGenerator reportInforesource = tm.getAgentTestReportInforesource().getGenerator(this).generateFromAxiom();
		//сравниваем "выходные теорий"
    	if ("оценить выходные теории".equals(tm.getTask())) {
			L.info("работает ОценкаВыходныхТеорийАгента, TaskMessage, продукция 1");
			info("работает ОценкаВыходныхТеорийАгента, TaskMessage, продукция 1");
    		
			// The test name becomes a path segment under both "прогоны" and "набор тестов", so the
			// report and the test set must spell it the same way.
			String testName = tm.getTestName();
			//Изначально подразумеваем совпадение
			String summary = "совпадение";
    		
    		// Outputs and expected states are paired by position. Element i of the run's outputs
    		// is compared with element i of the expected list, so both lists must keep the same
    		// order. The loop is bounded by the shorter list; differing counts are a mismatch.
    		IConcept[] modyfiedInforesources = reportInforesource.goTo("прогоны/" + testName + "/выходные инфоресурсы").getChildren();
    		IConcept[] expectedInforesources = testsInforesource.goTo("набор тестов/" + testName + "/ожидаемые конечные состояния изменяемых инфоресурсов").getChildren();
    		
    		if(modyfiedInforesources.length != expectedInforesources.length) {
    			summary = "не совпадение";
    		}
    		for(int i = 0; i < modyfiedInforesources.length && i < expectedInforesources.length; i++) {
    			//если хотя бы один из модифицированных ИР не совпадает с ожидаемым состоянием,
    			//то считаем, что НЕСОВПАДЕНИЕ
	    		if(!modyfiedInforesources[i].getInforesource().equals(expectedInforesources[i].getInforesource())) {
					summary = "не совпадение";
					L.info("обнаружено несовпадение между модифицированным ИР #{} и его ожидаемым состоянием (тест: {})", Integer.valueOf(i), testName);
					info("обнаружено несовпадение между модифицированным ИР #" + i + " и его ожидаемым состоянием (тест: " + testName + ")");
					break;
	    		}
    		}
    		
    		// A status is always sent for this task. With no outputs and no expected states the summary stays
    		// "совпадение".
    		StatusMessage sm = rc.statusMessage.create(TesterHelper.getNextAgentName(graph, "метка-11"));
    		sm.setStatusInfo("готово");
    		sm.setDef(summary);
    		sm.setTestName(testName);
    		sm.setAgentTestsInforesource(testsInforesource);
    		sm.setAgentTestReportInforesource(reportInforesource);
    	}
	}
}
