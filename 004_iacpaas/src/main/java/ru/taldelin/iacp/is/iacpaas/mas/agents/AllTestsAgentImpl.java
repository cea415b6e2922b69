package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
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
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public final class AllTestsAgentImpl extends Agent {
	public static final Logger L = LoggerFactory.getLogger(AllTestsAgentImpl.class);
	
	static {
		describeAgentProductionsSimple(AllTestsAgentImpl.class);
	}
	
	public AllTestsAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}
	
	public static final class TaskAndLinkToLoopMessageResultCreator extends ResultCreator {
		
		public final LinkToLoopMessage.Creator linkToLoopMessage = new LinkToLoopMessage.Creator(this);
		
		public final StatusMessage.Creator statusMessage = new StatusMessage.Creator(this);
        
		public TaskAndLinkToLoopMessageResultCreator(MasFacet mas, IRunningService context) throws MasException {
			super(mas, context);
		}
	}
	
	//Продукция 1 для TaskMessage
	public void runProduction(TaskMessage tm, TaskAndLinkToLoopMessageResultCreator rc) throws PlatformException {
		IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
		
    	//"Если приходит сообщение [ПРОГНАТЬ ТЕСТЫ] и существует [МНОЖЕСТВО ТЕСТОВ ДЛЯ ПРОГОНА]"
    	if("прогнать тесты".equals(tm.getTask()) && tm.getTestCollection()!= null) {
			L.info("работает ПрогонВсехТестов, TaskMessage, продукция 1");
			info("работает ПрогонВсехТестов, TaskMessage, продукция 1");
    		
    		//"Для каждого теста из TestCollection берем его название и создаем для 
    		//него свой LinkToLoopMessage и свой экземпляр агента"
    		for(IConcept test: tm.getTestCollection().getDirectSuccessors(this)) {
                trace("найден тест для прогона: " + test.getName());
                
                // Every test gets its own agent instance, named from the control graph by the
                // label "метка-2", and its own LinkToLoopMessage. So tests are processed by
                // separate instances, one message each.
                AgentPtr instancedAgent = createAgentInstance(TesterHelper.getNextAgentName(graph, "метка-2"));
                
                LinkToLoopMessage llm = rc.linkToLoopMessage.create(instancedAgent);
                llm.setElement(test);
                llm.setTestName(test.getName());
                llm.setAgentTestsInforesource(tm.getAgentTestsInforesource());
				//Исходный (нулевой) OutputReport
                llm.setAgentTestReportInforesource(tm.getAgentTestReportInforesource().getRoot(this));
    		}
    	}
	}
	
	//Продукция 1 для LinkToLoopMessage
	public void runProduction(LinkToLoopMessage llm, TaskAndLinkToLoopMessageResultCreator rc) throws PlatformException {
		IConcept graph = runningService.getService().getInforesource().getSuccessor("управляющий граф", this);
		
		// The report is opened through a generator built from its axiom. The link deletions below
		// change this report, and this same generator is passed on in the status message.
		IConceptGenerator reportInforesource = llm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();
		String testName = llm.getTestName();
		
		// A message without a test name is ignored: no link is removed and no status is sent.
		if (testName != null) {
			L.info("работает ПрогонВсехТестов, LinkToLoopMessage, продукция 1");
			info("работает ПрогонВсехТестов, LinkToLoopMessage, продукция 1");
			
	    	//удалить ссылку на текущий тест из множества [ОСТАВШИЕСЯ ДЛЯ ПРОГОНА ТЕСТЫ]
            IConcept remainingTests = reportInforesource.getSuccessorByMeta("оставшиеся для прогона тесты", this);
            IRelation[] relations = remainingTests.getOutcomingRelations(this);
            if(relations.length > 0) {
            	for (IRelation relation : relations) {
                    // Tests are matched by name. Only the first link whose end carries this name
                    // is removed because of the break, so a duplicate name keeps its other links.
                    if (relation.getEnd().getName().equals(testName)) {
	            		trace("удалить ссылку на тест \"" + testName + "\" из множества оставшихся для прогона тестов");
		            	relation.delete(this);
		            	break;
                    }
            	}
            }
    	
			//Если множество [ОСТАВШИЕСЯ ДЛЯ ПРОГОНА ТЕСТЫ] пусто, то
			if (remainingTests.getDirectSuccessors(this).length == 0) {
	    		StatusMessage sm = rc.statusMessage.create(TesterHelper.getNextAgentName(graph, "метка-13"));
	    		sm.setStatusInfo("перебор по всем элементам множества сделан");
				info("перебор по всем элементам множества сделан");
	    		sm.setAgentTestsInforesource(llm.getAgentTestsInforesource());
	    		sm.setAgentTestReportInforesource(reportInforesource);
			}

			L.info("КОНЕЦ ПРОГОНА ТЕСТА [" + testName + "]");
			info("КОНЕЦ ПРОГОНА ТЕСТА [" + testName + "]");
		}
	}
}
