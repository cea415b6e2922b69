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
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.TesterHelper;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.StatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

public final class InitAgentTestImpl extends Agent
{
//-------STATIC---------------------------------------------------------------
	static
	{
		Agent.describeAgentProductionsSimple(InitAgentTestImpl.class);
	}

	public static final Logger L = LoggerFactory.getLogger(InitAgentTestImpl.class);
//-----FIELDS---------------------------------------------------------------------
//--------CONSTRUCTORS---------------------------------------------------------------
	public InitAgentTestImpl(IRunningService runningService, IInforesource agentInforesource)
	{
		super(runningService, agentInforesource);
	}

//--------GETTERS & SETTERS
//--------PUBLIC---------------------------------------------------------------------
	public static final class InitMessageResultCreator extends ResultCreator
	{
		public final TaskMessage.Creator taskMessage;
		public final FinalizeMessage.Creator finMessage;

		public InitMessageResultCreator(MasFacet mas, IRunningService context) throws MasException
		{
			super(mas, context);
			taskMessage = new TaskMessage.Creator(this);
			finMessage = new FinalizeMessage.Creator(this);
		}
	}

	public void runProduction(InitMessage initMessage, InitMessageResultCreator rc) throws PlatformException
	{
		L.info("работает ИницАгент, InitMessage, продукция 1");
		info("работает ИницАгент, InitMessage, продукция 1");
		IConcept graph = this.runningService.getService().getInforesource().getSuccessor("управляющий граф", this);

		// Inputs must be ordered as the tested agent first and the test set second. The report is
		// the first output. If any of them is null, the run ends at the else branch.
		IInforesource testAgent = runningService.getService().getInputs()[0];
		IInforesource testsInforesource = runningService.getService().getInputs()[1];
		IInforesourceGenerator reportInforesource = runningService.getService().getOutputs()[0];
		String errorsInTestsInforesource = "";
		if (testsInforesource != null && reportInforesource != null && testAgent != null)
		{
//1а. Проверка целостности и бездефектности ИР агента с тестами.
			boolean startTest = true;
			info("проверить целостность и бездефектность ИР с тестами агента");
			try
			{
				testsInforesource.checkCompleteness(new ITraverser()
				{
					@Override
					public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation)
					{
						try
						{
							FundFacet fund = IacpaasToolboxImpl.get().fund();

							// The completeness check follows links only into the agent-structure
							// resource. Every other resource, including the message template
							// structure and any resource whose lookup fails, is not traversed.
							if (((IInforesourceInt) inforesource).getId() == fund.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME).getId())
								return true;
							else if (((IInforesourceInt) inforesource).getId() == fund.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME).getId())
								return false;
							else return false;
						}
						catch (StorageException e)
						{
							e.printStackTrace();
							return false;
						}
					}
				});

			}
			catch (StorageException ex)
			{
				info("целостность и бездефектность нарушены");
				startTest = false;
				errorsInTestsInforesource = ex.getMessage();
				L.error(errorsInTestsInforesource, ex);
				error(errorsInTestsInforesource + " (" + ex.getMessage() + ")");
			}
			if (startTest)
			{
				// The agent named in the authority must be the same resource as the agent linked
				// from the test set.
				if (!testAgent.is(testsInforesource.getSingleLinkedSuccessorByPath("агент", this).getInforesource()))
				{
					startTest = false;
					errorsInTestsInforesource = "в полномочии и тестах указаны разные агенты для тестирования: в полномочии \"" +
							FundUtils.getInforesourceFullName(testAgent) +
							"\", а в инфоресурсе с набором тестов \"" +
							FundUtils.getInforesourceFullName(testsInforesource.getSingleLinkedSuccessorByPath("агент", this).getInforesource()) + "\"";
				}

			}
			info("проверка повторных тестовых ситуаций");
			if (startTest)
				testsForeach:
				for (IConcept testToCheck : testsInforesource.getSuccessor("набор тестов", this).getDirectSuccessors(this))
				{
					trace("test: " + testToCheck.getName());
					int sameMessageCount = 0;
					int sameTestNameCount = 0;
					IConcept inputTestMessageTop = testToCheck.getDirectSuccessor("входное сообщение", this);
					for (IConcept testToCompare : testsInforesource.getSuccessor("набор тестов", this).getDirectSuccessors(this))
					{
						// A test's own input message always matches itself, so a count of exactly
						// 1 means the message is unique and anything higher means a duplicate. The
						// same self-match applies to the name count below.
						if (((IConceptInt) inputTestMessageTop).hasDirectSuccessor(testToCompare.getSuccessorByMeta("входное сообщение / Структура шаблона сообщения", this)))
							sameMessageCount++;
						if (testToCheck.getName().equals(testToCompare.getName()))
							sameTestNameCount++;
					}
					// A duplicate message is reported before a duplicate name. Only the first
					// offending test is recorded, because the labeled break ends the whole scan.
					if (sameMessageCount != 1)
					{
						startTest = false;
						errorsInTestsInforesource = "прогоны не выполнены: обнаружены тестовые ситуации с одинаковым входным сообщением (" +
								inputTestMessageTop.getDirectSuccessorByMeta("Структура шаблона сообщения", this).getName() + ")";
						break testsForeach;
					} else if (sameTestNameCount != 1)
					{
						startTest = false;
						errorsInTestsInforesource = "прогоны не выполнены: обнаружены тестовые ситуации с одинаковым именем теста (" +
								testToCheck.getName() + ")";
						break testsForeach;
					}
				}
			info("проверка совпадения числа выходных--ожидаемых ИР в тестовых ситуациях");
			if (startTest)
				for (IConcept testToCheck : testsInforesource.getSuccessor("набор тестов", this).getDirectSuccessors(this))
				{
					IConcept[] outIrAxioms = testToCheck.getDirectSuccessor("изменяемые инфоресурсы", this).getDirectSuccessors(this);
					IConcept[] awaitedOutIrAxioms = testToCheck.getDirectSuccessor("ожидаемые конечные состояния изменяемых инфоресурсов", this).getDirectSuccessors(this);
					if (awaitedOutIrAxioms.length != outIrAxioms.length)
					{
						startTest = false;
						errorsInTestsInforesource = "прогоны не выполнены: обнаружена тестовая ситуация с различным числом ожидаемых и изменяемых инфоресурсов - " +
								testToCheck.getName();
						break;
					} else
					{
						// Changed and expected resources are paired by position, so both lists
						// must be in the same order for their meta-resources to match.
						for (int i = 0; i < outIrAxioms.length; i++)
						{
							if (((IInforesourceInt) outIrAxioms[i].getInforesource().getMetaInforesource()).getId() !=
									((IInforesourceInt) awaitedOutIrAxioms[i].getInforesource().getMetaInforesource()).getId())
							{
								startTest = false;
								errorsInTestsInforesource = "прогоны не выполнены: в тестовой ситуации \"" +
										testToCheck.getName() + "\"" +
										" у ожидаемого инфоресурса \"" + awaitedOutIrAxioms[i].getInforesource().getName() + "\"" +
										" и изменяемого инфоресурса \"" + outIrAxioms[i].getInforesource().getName() + "\"" +
										" не совпадает метаинформация";
								break;
							}
						}
						// The inner break leaves only the index loop, so this break is what stops
						// the outer loop over tests.
						if (!startTest) break;
					}
				}
//3. Задание структуры ИР для результатов тестирования
			createReportFramework(reportInforesource, testsInforesource);
			if (startTest)
			{
				// Checks passed, so the tests go to the agent that follows "метка-1" in the
				// control graph. No finalize message is sent here.
				TaskMessage tm = rc.taskMessage.create(TesterHelper.getNextAgentName(graph, "метка-1"));
				tm.setTask("прогнать тесты");
				tm.setTestCollection(testsInforesource.getSuccessorByMeta("набор тестов", this));
				tm.setAgentTestsInforesource(testsInforesource.getRoot(this));
				tm.setAgentTestReportInforesource(reportInforesource.getRoot(this));
			} else
			{
				reportInforesource.getSuccessorByMeta("диагностическое сообщение", this).getEditor(this).setValue(errorsInTestsInforesource);
				L.info((String) reportInforesource.getSuccessorByMeta("диагностическое сообщение", this).getValue());
				info((String) reportInforesource.getSuccessorByMeta("диагностическое сообщение", this).getValue());
				// On any failed check the diagnostic is stored in the report and the run finishes
				// at once.
				rc.finMessage.create();
			}
		} else
		{
			L.error("Не удалось извлечь из полномочия инфоресурс с тестами и/или инфоресурс для отчета и/или агента для тестирования");
			error("Не удалось извлечь из полномочия инфоресурс с тестами и/или инфоресурс для отчета и/или агента для тестирования");
			rc.finMessage.create();
		}
	}


	/**
	 * Only the exhausted-iteration status finishes the run. Any other status leaves the report
	 * unchanged and creates no message.
	 */
	public void runProduction(StatusMessage sm, InitMessageResultCreator rc) throws PlatformException
	{
		IConceptGenerator reportInforesource = sm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

		if ("перебор по всем элементам множества сделан".equals(sm.getStatusInfo()))
		{
			L.info("работает ИницАгент, StatusMessage, продукция 1");
			info("работает ИницАгент, StatusMessage, продукция 1");
			reportInforesource.getSuccessorByMeta("диагностическое сообщение", this).
					getEditor(this).
					setValue("тестирование выполнено");
			L.info("КОНЕЦ ВСЕХ ПРОГОНОВ");
			info("КОНЕЦ ВСЕХ ПРОГОНОВ");
			rc.finMessage.create();
		}
	}
	private void createReportFramework(IInforesource reportInforesource, IInforesource testsInforesource) throws StorageException
	{
		// The report is cleared first, so a repeated run starts from an empty report instead of
		// adding to the old one.
		reportInforesource.getGenerator(this).clear();
		IConceptGenerator reportInforesourceGenerator = reportInforesource.getGenerator(this).generateFromRoot();
		// The agent link is added only when both hops resolve. A test set without an agent still
		// gets a report.
		IConcept agent = testsInforesource.getRoot(this).getDirectSuccessorByMeta("агент", this);
		if (null != agent)
		{
			agent = agent.getDirectSuccessorByMeta("Структура агента", this);
		}

		if (null != agent)
		{
			reportInforesourceGenerator.generateULink("агент", agent);
		}
		reportInforesourceGenerator.generateWithValue("дата тестирования", new Date());
		IConceptGenerator results = reportInforesourceGenerator.generateCopy("итоги");
		// The success and failure totals start at zero for each new report.
		results.generateWithValue("всего успешных", 0);
		results.generateWithValue("всего неудач", 0);
		reportInforesourceGenerator.generateCopy("прогоны");
		// One link is added per test, so this list starts out holding every test in the set.
		IConceptGenerator checkingTests = reportInforesourceGenerator.generateCopy("оставшиеся для прогона тесты");
		IConcept testCollection = testsInforesource.getSuccessorByMeta("набор тестов", this);
		if (testCollection != null)
			for (IConcept test : testCollection.getDirectSuccessors(this))
			{
				checkingTests.generateLink("тест", test);
			}
		reportInforesourceGenerator.generateWithValue("диагностическое сообщение", "подготовлен шаблон отчета");
		trace("подготовлен шаблон отчета");

	}

}
