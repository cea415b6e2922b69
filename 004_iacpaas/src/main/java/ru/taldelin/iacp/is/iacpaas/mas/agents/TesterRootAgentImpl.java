/*
 * Prepares and closes a test run of another agent. On an init message it reads the agent under
 * test, the test set and the report inforesource from the running service, then runs a chain of
 * checks on the test set. It rebuilds the report skeleton and then either sends a task message to
 * run the tests or writes the first error into the report and finalizes. Each check runs only
 * while startTest is still true, so the first failure found is the one reported. A later status
 * message saying iteration over the set is finished marks the report as done and finalizes.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

/**
 * Агент - корневой для тестирования других проверяемых агентов
 *
 */
public final class TesterRootAgentImpl extends Agent {
	/**Служебное поле для организации логирования*/
	public final static Logger L = LoggerFactory.getLogger(TesterRootAgentImpl.class);

	/**Регистрация продукций этого агента
	 * */
	static {
		describeAgentProductionsSimple(TesterRootAgentImpl.class);
	}
	
	/**Конструктор порождаемого агента
	 * @param runningService - сервис, осуществляющийся агентом (инфорпесурс с ЭС)
	 * @param agentInforesource - инфорпесурс с агентом
	 * */
	public TesterRootAgentImpl(IRunningService runningService, IInforesource agentInforesource)
	{
		super(runningService,agentInforesource);
	}	
	
	/**Создатель результатов выполнения продукций для сообщения с типом InitMessage*/
	public final static class InitMessageResultCreator extends ResultCreator{
		/**Создатель для сообщения с заданием*/
		final TaskMessage.Creator taskMessage = new TaskMessage.Creator(this);
		/**Создатель сообщения для завершения работы*/
		final FinalizeMessage.Creator finMessage = new FinalizeMessage.Creator(this);
		public InitMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException{
			super(mas, runningService);
		}
	};	
	
	
	/**Продукция срабатывает на сообщении с типом InitMessage
	 * @param initMessage - сообщение, по которуму сработает продукция
	 * @param rc	- Создатель результатов выполнения продукций
	 * @throws PlatformException 
	 * */
	public void runProduction(InitMessage initMessage, InitMessageResultCreator rc) throws PlatformException 
	{
		L.info("работает ИницАгент, InitMessage, продукция 1");
		// Input 0 is taken as the agent under test, input 1 as the test set and output 0 as the
		// report. The null check below covers all three.
		IInforesource testAgent = runningService.getService().getInputs()[0];
		IInforesource testsInforesource = runningService.getService().getInputs()[1];
		IInforesourceGenerator reportInforesource = runningService.getService().getOutputs()[0];
		// Holds the text of the first failed check. If any check fails, it is written into the
		// report's diagnostic message.
		String errorsInTestsInforesource = "";
		
		if((testsInforesource == null) || (reportInforesource == null) || (testAgent == null)){
			L.error("Не удалось извлечь из сервиса инфоресурс с тестами и/или инфоресурс для отчета и/или агента для тестирования");
			// With any of the three missing, the agent finalizes at once, without building a
			// report or sending a task.
			rc.finMessage.create();
		}else{
			boolean startTest = true;
		
			//проверить целостность и бездефектность ИР с тестами
			L.info("проверить целостность и бездефектность ИР с тестами агента");
				try {
					// The traverser tells checkCompleteness which linked inforesources to descend
					// into. It returns true only for resources of the agent structure. Message
					// template structures, every other resource, and a storage failure during the
					// lookup all give false.
					testsInforesource.checkCompleteness(new  ITraverser(){public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation){
						try {
							FundFacet fund = IacpaasToolboxImpl.get().fund();
							if (inforesource.is(fund.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME))) {
								return true;
							}
							else if (inforesource.is(fund.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))) {
								return false;
							}
							else {
								return false;
							}						
						} catch (StorageException e) {
							e.printStackTrace();
							return false;
						}				
					
				}}, this);
			} catch (StorageException ex) {
				// A failed completeness check blocks the run and keeps the exception message as
				// the diagnostic.
				L.info("целостность и бездефектность нарушены");
				errorsInTestsInforesource = ex.getMessage();
				startTest = false;
				L.error(errorsInTestsInforesource, ex);
			}
		
					
			if(startTest){
				// The agent linked under "агент" in the test set must be the same inforesource as
				// service input 0. Otherwise the diagnostic names both agents by full name.
				if(!testAgent.is(testsInforesource
						.getSingleLinkedSuccessorByPath("агент", this)
							.getInforesource())){
					startTest= false; 
					errorsInTestsInforesource = "в сервисе и тестах указаны разные агенты для тестирования: в сервисе '"+
								FundUtils.getInforesourceFullName(testAgent)+"', а в инфоресурсе с набором тестов '"+
								FundUtils.getInforesourceFullName(testsInforesource
														.getSingleLinkedSuccessorByPath("агент", this)
														.getInforesource())+"'";
				}
			}
		
			L.info("проверка повторных тестовых ситуаций");
			if(startTest){
				// Each test is compared against every test in the set, itself included, so a
				// unique input message and a unique name each give a count of exactly 1. For
				// example, two tests sharing a name each give sameTestNameCount 2. The loop stops
				// at the first offending test.
				for( IConcept testToCheck : testsInforesource
						.getSuccessor("набор тестов", this)
						.getDirectSuccessors(this)){
					L.trace("test: "+testToCheck.getName());
					int sameMessageCount = 0;
					int sameTestNameCount = 0;
					IConcept inputTestMessageTop = 	testToCheck.getDirectSuccessor("входное сообщение", this);
					for( IConcept testToCompare : testsInforesource
							.getSuccessor("набор тестов", this)
							.getDirectSuccessors(this)){
						
						// A test counts as having the same input message when its message-template
						// node is a direct successor of the checked test's input message node.
						if(inputTestMessageTop
							.hasDirectSuccessor(testToCompare
									.getSuccessorByMeta(
											"входное сообщение / Структура шаблона сообщения", this), this)){
							sameMessageCount++;
						}
						if(testToCheck.getName().equals(testToCompare.getName())){
							sameTestNameCount++;
						}					
					}
					
					
					// Duplicate messages are checked before duplicate names, so a test failing
					// both reports only the message.
					if(sameMessageCount != 1){
						startTest= false; 
						errorsInTestsInforesource = "прогоны не выполнены: обнаружены тестовые ситуации с одинаковым входным сообщением ("
									+inputTestMessageTop.getDirectSuccessorByMeta("Структура шаблона сообщения", this).getName()+")";
						
					}else if(sameTestNameCount != 1){
						startTest= false; 
						errorsInTestsInforesource = "прогоны не выполнены: обнаружены тестовые ситуации с одинаковым именем теста ("
									+testToCheck.getName()+")";
						
					}
					
					
					if(!startTest){
						break;
					}
				}
			}

			L.info("проверка совпадения числа выходных--ожидаемых ИР в тестовых ситуациях");
			if(startTest){
				// For each test, the modified inforesources and the expected final states must
				// have equal counts. For example, 2 modified against 1 expected stops the check
				// with the count error.
				for( IConcept testToCheck : testsInforesource
						.getSuccessor("набор тестов", this)
						.getDirectSuccessors(this)){
					IConcept[] outIrRoots = testToCheck
							.getDirectSuccessor("изменяемые инфоресурсы", this)
							.getDirectSuccessors(this);
					IConcept[] awaitedOutIrRoots = testToCheck
							.getDirectSuccessor("ожидаемые конечные состояния изменяемых инфоресурсов", this)
							.getDirectSuccessors(this);
					// break2 carries a mismatch found in the inner loop out, so the outer loop
					// also stops at the first faulty test.
					boolean break2 = false;
					if(awaitedOutIrRoots.length != outIrRoots.length){
						startTest = false;
						errorsInTestsInforesource = "прогоны не выполнены: обнаружена тестовая ситуация с различным числом ожидаемых и изменяемых инфоресурсов - "
								+testToCheck.getName();
						break;
						
					}else{
						for (int i=0; i<outIrRoots.length; i++){
							// Entries are paired by position and compared by the ids of their
							// metainforesources. The expected states must therefore be listed in
							// the same order as the modified resources.
							if(((IInforesourceInt) outIrRoots[i].getInforesource().getMetaInforesource()).getId() 
								!=  ((IInforesourceInt) awaitedOutIrRoots[i].getInforesource().getMetaInforesource()).getId()){
								startTest = false;
								errorsInTestsInforesource = "прогоны не выполнены: в тестовой ситуации '"+testToCheck.getName()
										+"' у ожидаемого инфоресурса '"+ awaitedOutIrRoots[i].getInforesource().getName()
										+"' и изменяемого инфоресурса '"+outIrRoots[i].getInforesource().getName()+"' не совпадает метаинформация";
								break2=true;
								break;
							}
						}

					}
					if(break2){break;}
					}
				}
					
			
			//формирование отчета
			createReportFramework(reportInforesource, testsInforesource);
			
			// The report skeleton has just been rebuilt, so both branches write into a freshly
			// cleared report.
			if(startTest){//ошибок нет, отправляем задание на прогон тестов
								
				// The receiver name is resolved through the solver from the root tester agent name
				// and the system.Init/Task pair. The task then carries the test collection and the
				// roots of the tests and report inforesources.
				TaskMessage tm  = rc.taskMessage
						.create(InforesourcePathes.getInforesourceFullName(
								runningService.getService()
									.getSolver()
									.getRecieverAgentName("Корневой агент тестировщика агентов", 
											"system.Init", "Task",""), null));
				tm.setTask("прогнать тесты");
				tm.setTestCollection(testsInforesource.getSuccessorByMeta("набор тестов", this));
				tm.setAgentTestsInforesource(testsInforesource.getRoot(this));
				tm.setAgentTestReportInforesource(reportInforesource.getRoot(this));
			}else{
				//записать в отчет диагностическое сообщение
				reportInforesource.getSuccessorByMeta("диагностическое сообщение", this)
					.getEditor(this)
						.setValue(errorsInTestsInforesource);
				// The logged text is read back from the report, so it shows what was actually
				// stored.
				L.info((String) reportInforesource.getSuccessorByMeta("диагностическое сообщение", this).getValue());
				rc.finMessage.create();
			}
		}
	}
	

	
	
	/**Продукция срабатывает на сообщении с типом StatusMessage
	 * @param sm - сообщение, по которуму сработает продукция
	 * @param rc	- Создатель результатов выполнения продукций
	 * @throws PlatformException 
	 * */
	public void runProduction(StatusMessage sm, InitMessageResultCreator rc) throws PlatformException {
		// The report comes from the status message rather than the service. Generating from its
		// root gives access to the diagnostic node.
		IConceptGenerator reportInforesource
				= sm.getAgentTestReportInforesource()
					.getGenerator(this).generateFromRoot();
		
		// Only this exact status text ends the run. Any other status leaves the report untouched
		// and sends no message.
		if("перебор по всем элементам множества сделан".equals(sm.getStatusInfo())){
			L.info("работает ИницАгент, StatusMessage, продукция 1");
			reportInforesource.getSuccessorByMeta("диагностическое сообщение",this)
				.getEditor(this).setValue("тестирование выполнено");
			L.info("КОНЕЦ ВСЕХ ПРОГОНОВ");
			rc.finMessage.create();
		}
	}//runProduction	
	

	
	/**Формирование отчета об исполнении тестов
	 * @param reportInforesource - инфорресурс с отчетом
	 * @param testsInforesource - инфорресурс с набором тестов
	 * @throws StorageException */
	private void  createReportFramework(IInforesource reportInforesource, IInforesource testsInforesource ) throws StorageException{
		// Clearing first makes every call start from an empty report, dropping any earlier
		// results.
		reportInforesource.clear(this);
		IConceptGenerator reportInforesourceGenerator = reportInforesource.getGenerator(this).generateFromRoot();
		
		// The root's "агент" link is followed to its agent structure concept. If either step is
		// missing, the report gets no agent link.
		IConcept agent = testsInforesource.getRoot(this).getDirectSuccessorByMeta("агент", this);
		if(agent!=null){
			agent = agent.getDirectSuccessorByMeta("Структура агента", this);
		}
		if(agent!=null){
			reportInforesourceGenerator.generateULink("агент", agent);
		}
		reportInforesourceGenerator.generateWithValue("дата тестирования", new Date());
		// Totals start at zero and "прогоны" starts empty. "оставшиеся для прогона тесты" gets one
		// link per test in the collection, or none when there is no collection.
		IConceptGenerator results = reportInforesourceGenerator.generateCopy("итоги");
		results.generateWithValue("всего успешных", 0);
		results.generateWithValue("всего неудач", 0);
		reportInforesourceGenerator.generateCopy("прогоны");
		IConceptGenerator checkingTests = reportInforesourceGenerator.generateCopy("оставшиеся для прогона тесты");
		IConcept testCollection = testsInforesource.getSuccessorByMeta("набор тестов", this);
		if(testCollection != null){
			for(IConcept test: testCollection.getDirectSuccessors(this)){
				checkingTests.generateLink("тест", test);
			}
		}
		// This placeholder text is overwritten later: by the error in runProduction when a check
		// fails, or by the status production when the run completes.
		reportInforesourceGenerator.generateWithValue("диагностическое сообщение", "подготовлен шаблон отчета");
		L.trace("подготовлен шаблон отчета");
	}
}
