/*
 * Prepares one test run of another agent and then handles the outcome of that run. The
 * LinkToLoopMessage production does the setup. It records links to the tests and report
 * inforesources in the agent's local storage, and clones the test's source inforesources owned by
 * the launching user. It then adds a run entry with a log to the report and fills a
 * RunAgentMessage with the clones. The AgentHasFinishedMessage production reads those same local
 * links back, so it depends on the setup production having run first. It finds the run by its
 * cloned input message, emits TaskMessages to compare outputs or to close the run, and appends
 * result records to the run's log.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasClassLoader;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AgentHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.LinkToLoopMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TaskMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Агент, выполняющий подготовку тестового входного сообщения
 */
public final class PrepareOneTestInputAgentImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(PrepareOneTestInputAgentImpl.class);

    static {
        // Runs once when the class is loaded, handing this class to the base-class helper before
        // any instance of the agent exists.
        describeAgentProductionsSimple(PrepareOneTestInputAgentImpl.class);
    }

    public PrepareOneTestInputAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator shared by both productions; messages created through its factory fields
     * become the results that the productions emit.
     */
    public static final class LinkToLoopAndAgentHasFinishedMessageResultCreator extends ResultCreator {
        /**
         * Factory for the comparison and end-of-run tasks produced by the AgentHasFinishedMessage
         * production; it is bound to this creator by passing this.
         */
        final TaskMessage.Creator taskMessage = new TaskMessage.Creator(this);
        /**
         * Factory for the single RunAgentMessage that launches the tested agent from the
         * LinkToLoopMessage production.
         */
        final RunAgentMessage.Creator runAgentMessage = new RunAgentMessage.Creator(this);

        public LinkToLoopAndAgentHasFinishedMessageResultCreator(MasFacet mas,
                                                                 IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public void runProduction(LinkToLoopMessage llm, LinkToLoopAndAgentHasFinishedMessageResultCreator rc) throws PlatformException {
        IConcept testsInforesource = llm.getAgentTestsInforesource();
        // The report concept is turned into a generator positioned at its root, because a run
        // subtree is generated under it further down.
        IConceptGenerator reportInforesource = llm.getAgentTestReportInforesource().getGenerator(this).generateFromRoot();

        // These two link names must match the paths read back at the start of the
        // AgentHasFinishedMessage production, which has no other way to reach the tests and the
        // report.
        this.local.generateFromRoot().generateULink("тесты для агента", testsInforesource);
        this.local.generateFromRoot().generateULink("отчет по испытаниям агента", reportInforesource);

        String testName = llm.getTestName();
        // With a null test name only the two local links are written and no run message is
        // created.
        if (testName != null) {
            L.info("работает ПодготовкаВходаОдногоТеста, LinkToLoopMessage, продукция 1");
            // The test is looked up by a path under the tests root; for a test named t1 the path
            // is "набор тестов/t1".
            IConceptInt test = ((IConceptInt)testsInforesource).getSuccessor("набор тестов/" + testName);

            // все исходные информационные ресурсы теста, в т.ч. само входное сообщение
            IInforesourceInt[] sourceIrs = new IInforesourceInt[1+ test.getDirectSuccessor(
                    "входные инфоресурсы").getDirectSuccessors().length+
                    test.getDirectSuccessor("изменяемые инфоресурсы").getDirectSuccessors().length+
                    test.getDirectSuccessor("временные инфоресурсы").getDirectSuccessors().length+
                    test.getDirectSuccessor("собственные инфоресурсы").getDirectSuccessors().length+
                    test.getDirectSuccessor("собственные инфоресурсы на чтение").getDirectSuccessors().length+
                    test.getDirectSuccessor("начальное состояние ЛСД").getDirectSuccessors().length];

            // The array is sized to hold the input message plus every source root, in a fixed
            // order: message, input, modified, temporary, own, own read-only, then LSD. The clones
            // are later read back by position in this same order. For example, 2 input, 1
            // modified, 1 own read-only and 1 LSD root give size 6: slot 0 is the message, 1-2
            // input, 3 modified, 4 own read-only and 5 LSD.
            int currentIrIndex = 0;
            // сообщение
            sourceIrs[currentIrIndex++] = (IInforesourceInt)test.getSingleLinkedSuccessorByPath("входное сообщение").getInforesource();
            L.trace("----------------------" + sourceIrs[0].getName());

            // входные
            IConcept[] inputSourceIrsRoots = test.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors();
            for (int i=0; i<inputSourceIrsRoots.length; ++i) {
                sourceIrs[currentIrIndex++] = (IInforesourceInt)inputSourceIrsRoots[i].getInforesource();
            }

            // изменяемые
            IConcept[] modifiedSourceIrsRoots = test.getDirectSuccessor("изменяемые инфоресурсы").getDirectSuccessors();
            for (int i=0; i<modifiedSourceIrsRoots.length; ++i) {
                sourceIrs[currentIrIndex++] = (IInforesourceInt)modifiedSourceIrsRoots[i].getInforesource();
            }

            // временные
            IConcept[] tempSourceIrsRoots = test.getDirectSuccessor("временные инфоресурсы").getDirectSuccessors();
            for (int i=0; i<tempSourceIrsRoots.length; ++i) {
                sourceIrs[currentIrIndex++] = (IInforesourceInt)tempSourceIrsRoots[i].getInforesource();
            }

            // собственные
            IConcept[] ownSourceIrsRoots = test.getDirectSuccessor("собственные инфоресурсы").getDirectSuccessors();
            for (int i=0; i<ownSourceIrsRoots.length; ++i) {
                sourceIrs[currentIrIndex++] = (IInforesourceInt)ownSourceIrsRoots[i].getInforesource();
            }

            // собственные на чтение
            IConcept[] ownSourceReadIrsRoots = test.getDirectSuccessor("собственные инфоресурсы на чтение").getDirectSuccessors();
            for (int i=0; i<ownSourceReadIrsRoots.length; ++i) {
                sourceIrs[currentIrIndex++] = (IInforesourceInt)ownSourceReadIrsRoots[i].getInforesource();
            }

            // лсд
            IConcept[] lsdIrRoots = test.getDirectSuccessor("начальное состояние ЛСД").getDirectSuccessors();
            // The LSD slot is filled only when exactly one root exists; the index is not advanced
            // because this is the last slot.
            if(lsdIrRoots.length == 1) {
                sourceIrs[currentIrIndex] = (IInforesourceInt)lsdIrRoots[0].getInforesource();
            }

            // All sources are cloned in one call. The code below reads clonedIrs by the same
            // positions that sourceIrs was filled in.
            IInforesourceInt[] clonedIrs = new InforesourceClone().
                    cloneInforesourcesPersistent(sourceIrs, "", false);

            // для всех скопированных ресурсов владельцем задаем пользователя, запустившего тест
            FundFacet ff = IacpaasToolboxImpl.get().fund();
            // The user who started this running service owns every clone here and, later, the run
            // log.
            IConcept user = ((IRunningServiceInt) runningService).getUser();
            for (IInforesource clonedIr: clonedIrs) {
                ff.setInforesourceOwner(clonedIr, user);
            }

            // The cursor is rewound to walk the clones in the order they were placed in sourceIrs.
            // The run entry is named after the test, so the second production can address it as
            // "прогоны/<test name>".
            currentIrIndex = 0;

            // добавляем прогон, настраиваем ссылку на тест, запустивший прогон
            IConceptGenerator reportedTest = ((IConceptGenerator) reportInforesource.
                    getSuccessorByMeta("прогоны", this)).
                    generateWithName("тест", testName);

            // добавляем сообщение на основе клона входного информационного ресурса
            Message inMsg = restoreMessage(clonedIrs[currentIrIndex]);
            // inMsg is rebuilt from clonedIrs[0], the clone of the test's input message, so the
            // tested agent works on a copy, not on the test data.
            L.trace("----------------------==" + inMsg.toString());
            L.trace("----------------------====" + inMsg.getInforesource().getName());

            // The launch request is addressed to an instance of the system agent; the tested agent
            // is only named inside the message.
            RunAgentMessage msg = rc.runAgentMessage.create(createAgentInstance(Names.SYSTEM_AGENT_NAME));

            // информация для запуска агента
            IConcept agentRoot = testsInforesource.getSingleLinkedSuccessorByPath("агент", this);
            // The short agent name is used only for log text and the log inforesource name, while
            // the message carries the full inforesource name.
            String agentName = agentRoot.getName();
            msg.setAgentName(FundUtils.getInforesourceFullName(agentRoot.getInforesource()));

            // клон входного сообщения
            msg.setMessage(inMsg);
            // This link is what the finishing production searches to find which run an
            // AgentHasFinishedMessage belongs to; the increment moves past slot 0.
            reportedTest.generateULink("клон входного сообщения", clonedIrs[currentIrIndex++]);

            // информация о входных информационных ресурсах
            for (int i=0; i<inputSourceIrsRoots.length; ++i) {
                // Input clones are passed to the message only and are not recorded in the report.
                msg.addInInforesource(clonedIrs[currentIrIndex++]);
            }

            // информация о выходных информационных ресурсах
            IConceptGenerator outInforesourcesCopies = reportedTest.generateCopy("выходные инфоресурсы");
            // Modified clones become the agent's output inforesources and are also linked into the
            // run, so results can be inspected there; the index advances only after both uses.
            for (int i=0; i<modifiedSourceIrsRoots.length; ++i) {
                msg.addOutInforesource(clonedIrs[currentIrIndex]);
                outInforesourcesCopies.generateLink("Язык ИРУО", clonedIrs[currentIrIndex++]);
            }

            // информация о временных информационных ресурсах
            IConceptGenerator tempInforesourcesCopies = reportedTest.generateCopy("временные инфоресурсы");
            // Temporary clones follow the same pattern: passed to the message and linked under the
            // run's "временные инфоресурсы" section.
            for (int i=0; i<tempSourceIrsRoots.length; ++i) {
                msg.addTempInforesource(clonedIrs[currentIrIndex]);
                tempInforesourcesCopies.generateLink("Язык ИРУО", clonedIrs[currentIrIndex++]);
            }

            // информация о собственных информационных ресурсах
            IConceptGenerator ownInforesourcesCopies = reportedTest.generateCopy("собственные инфоресурсы");
            // Own clones are likewise passed as own inforesources and linked into the run.
            for (int i=0; i<ownSourceIrsRoots.length; ++i) {
                msg.addOwnInforesource(clonedIrs[currentIrIndex]);
                ownInforesourcesCopies.generateLink("Язык ИРУО", clonedIrs[currentIrIndex++]);
            }

            // информация о собственных информационных ресурсах на чтение
            for (int i=0; i<ownSourceReadIrsRoots.length; ++i) {
                // Own read-only clones go only into the message.
                msg.addOwnReadInforesource(clonedIrs[currentIrIndex++]);
            }

            // информация о лсд
            IConceptGenerator lsdCopy = reportedTest.generateCopy("ЛСД агента");
            // Same condition as when the sources were collected, so the cursor points at the LSD
            // clone; the "ЛСД агента" section is created even when the test has no LSD.
            if(lsdIrRoots.length == 1) {
                msg.setLsdIr(clonedIrs[currentIrIndex]);
                lsdCopy.generateLink("Язык ИРУО", clonedIrs[currentIrIndex]);
            }

            // Done only after every clone has been attached to the message and the report.
            for (IInforesourceInt clonedIr : clonedIrs) {
                clonedIr.resetPersistent();
            }

            L.info("начало прогона теста '" + testName +
                    "' для тестируемого агента '" + agentName + "'");

            // добавляем ожидаемые выходные сообщения в отчет как неотправленные
            IConcept expectedMessages = test.getDirectSuccessor("ожидаемые выходные сообщения", this);
            // Every expected output message starts out listed as unsent in the run.
            IConceptGenerator unsentMessages = reportedTest.
                    generateCopy("неотправленные сообщения");
            for (IConcept c: expectedMessages.getDirectSuccessors(this)) {
                unsentMessages.generateLink("Структура шаблона сообщения", c);
            }

            // создаем информационный ресурс для лога выполнения тестируемого агента
            IInforesourceInt logStructure = ((MasFacetImpl) mas).getLogStructure();
            // The log is generated from the MAS log structure, so its layout is defined by that
            // meta-inforesource.
            IMetaInforesourceGenerator generatorByMeta = logStructure.getGeneratorByMeta();
            // For agent A and test t1 the log is named "Лог агента A при прогоне теста t1".
            IInforesource log = generatorByMeta.generatePersistent("Лог агента " +
            		agentName + " при прогоне теста " + testName);
            // The finishing production reaches this log through the run's "лог" link to append
            // result records.
            reportedTest.generateULink("лог", log);
            ((IInforesourceInt)log).resetPersistent();

            // настраиваем пользователя - владельца лога
            ff.setInforesourceOwner(log, user);
            // добавляем лог
            msg.setLog(log);
            // The message is complete at this point; it is the sole result of this production,
            // produced through rc.
            msg.setUser(user);
        }
    }

    public void runProduction(AgentHasFinishedMessage ahfm, LinkToLoopAndAgentHasFinishedMessageResultCreator rc) throws PlatformException {
        // Reads the link written by the LinkToLoopMessage production and takes the root of the
        // linked tests inforesource.
        IConcept testsInforesource = local.getSingleLinkedSuccessorByPath(
        		"тесты для агента", this).getInforesource().getRoot(this);
        IConceptGenerator reportInforesource = local.generateFromRoot().
                getSingleLinkedSuccessorByPath("отчет по испытаниям агента", this).getInforesource().getGenerator(this).generateFromRoot();
        // An empty res means the tested agent succeeded; a non-empty res names the failure kind
        // and triggers the log records at the end.
        String res = "";
        // Stays empty if no run matches the original message.
        String testName = "";
        String resMore = "";

        // определяем текущий тест
        Message origMessage = ahfm.getOriginalMessage();
        // A run matches when its "клон входного сообщения" node links directly to the root of the
        // original message's inforesource, that is, the clone created for that run. The run
        // concept was generated with the test name, so its name is the test name.
        for (IConcept run: reportInforesource.getSuccessor("прогоны", this).getDirectSuccessors(this)) {
            if (run.getDirectSuccessor("клон входного сообщения", this).
                    hasDirectSuccessor(((IInforesourceInt)origMessage.getInforesource()).getRoot(), this)) {
                testName = run.getName();
                break;
            }
        }

        // On failure resMore collects a human-readable description that is later written to the
        // run log.
        if (!ahfm.isSuccessful()) {
            String subError = "При работе тестируемого агента (тест - " + testName + ") возникла ошибка!";
            L.trace(subError);

            resMore = subError;
            IConcept error;
            // Details are gathered only when the error info contains a production-block failure;
            // otherwise resMore keeps just the heading sentence.
            if ((error = ahfm.getErrorInfo().
                    getSuccessorByMeta("сбой в работе блока продукций", ahfm)) != null) {

                subError = " Агент: " + error.getSingleLinkedSuccessorByPath("агент", ahfm).getInforesource().getName();
                L.trace(subError);
                resMore += subError;

                subError = " Сообщение, которое привело к ошибке (тест - " + testName + "): " + ahfm.getOriginalMessage().getInforesource().getName();
                L.trace(subError);
                resMore += subError;

                subError = " Сообщение об ошибке (тест - " + testName + "): " + error.getSuccessorByMeta("описание сбоя", ahfm).getValue();
                L.trace(subError);
                resMore += subError;

                subError = " Stack trace (тест - " + testName + "):\n" + error.getSuccessorByMeta("стек вызовов", ahfm).getValue();
                L.trace(subError);
                resMore += subError;
            } else {
                String anotherError = "Какой-то другой сбой во время запуска БП тестируемого агента (тест - " + testName + ")";
                L.trace(anotherError);
            }

            // The name of the first direct successor of the error info is the failure kind that
            // selects the branches below. For example, "не найден агент" leads to the end-of-run
            // task with "отсутствует продукция", and "превышено время выполнения агента" leads to
            // the end-of-run task with that text.
            res = ahfm.getErrorInfo().getDirectSuccessors(ahfm)[0].getName();
        }
        
        // Handles success and the two "not found" failures; other failure kinds are handled in the
        // next block.
        if (ahfm.isSuccessful() || ParamChecker.equalsToSome(res, 
        		new String[]{"не найден агент", "не найден обработчик сообщения"})) {

            L.info("работает ПодготовкаВходаОдногоТеста, AgentHasFinishedMessage, продукция 1");
            if (ahfm.isSuccessful()) {
                // A counter node starting at 0 is added to the run before any output message is
                // processed.
                long messagesCount = 0;
                ((IConceptGenerator) reportInforesource.getSuccessor("прогоны/" + testName, this)).
                    generateWithValue("контрольное число сообщений", messagesCount);
            	L.info("начало обработки результата прогона теста '" + testName + "'");
                // Each returned message is handed to the owning user, then sent as a subtree for
                // comparison with the expected messages. The receiver is resolved by the solver
                // for this agent's "Task" message at "М1".
                for (int i = 0; i < ahfm.returnCount(); i++) {
                    Message msg = ahfm.getReturnMessage(i);
                    IacpaasToolboxImpl.get().fund().setInforesourceOwner(msg.getInforesource(), ((IRunningServiceInt) runningService).getUser());

                    TaskMessage tm = rc.taskMessage.create(InforesourcePathes.getInforesourceFullName(
                            runningService.getService().getSolver().getRecieverAgentName(
                                    "ПодготовкаВходаОдногоТеста", "", "Task", "М1")
                            , null));
                    tm.setTask("сравнить выходное сообщение с ожидаемыми");
                    tm.setDef("");
                    tm.setSubtree(msg.getInforesource().getRoot(msg));
                    tm.setTestName(testName);
                    tm.setAgentTestsInforesource(testsInforesource);
                    tm.setAgentTestReportInforesource(reportInforesource);

                    // инкрементируем счетчик результатов прогона теста
                    IConcept cMessagesCount = reportInforesource.getSuccessor("прогоны/" + testName, this).
                        getDirectSuccessorByMeta("контрольное число сообщений", this);
                    // The stored counter is read back, incremented and written, so after 3
                    // returned messages it holds 1, 2 and then 3. The local copy mirrors the last
                    // value.
                    messagesCount = ((Long)cMessagesCount.getValue()) + 1;
                    cMessagesCount.getEditor(this).setValue(messagesCount);
                    
                    L.info("отправить задание на сравнение выходного сообщения с ожидаемым");
                }
                // Stays 0 only when the tested agent returned no messages; the run is then closed
                // at once with "очередь пуста".
                if (messagesCount == 0) {
                    TaskMessage tm = rc.taskMessage.create(InforesourcePathes.getInforesourceFullName(
                            runningService.getService().getSolver().getRecieverAgentName(
                                    "ПодготовкаВходаОдногоТеста", "", "Task", "М2")
                            , null));
                    tm.setTask("обработать окончание прогона");
                    tm.setDef("очередь пуста");
                    tm.setTestName(testName);
                    tm.setAgentTestsInforesource(testsInforesource);
                    tm.setAgentTestReportInforesource(reportInforesource);

                    L.info("обработать окончание прогона, поскольку сообщений больше нет");
                }
            }

            // res is empty on success, so this branch fires only for a missing agent or handler;
            // it closes the run with "отсутствует продукция".
            if (ParamChecker.equalsToSome(res, new String[]{"не найден агент", "не найден обработчик сообщения"})) {

                TaskMessage tm = rc.taskMessage.create(InforesourcePathes.getInforesourceFullName(
                        runningService.getService().getSolver().getRecieverAgentName(
                                "ПодготовкаВходаОдногоТеста", "", "Task", "М2")
                        , null));
                tm.setTask("обработать окончание прогона");
                tm.setDef("отсутствует продукция");
                tm.setTestName(testName);
                tm.setAgentTestsInforesource(testsInforesource);
                tm.setAgentTestReportInforesource(reportInforesource);
                L.info("обработать окончание прогона, поскольку отсутствует агент/продукция для обработки сообщения");
            }
        }

        // Failure kinds outside this list and the "not found" list produce no task, only the log
        // records below.
        if (!ahfm.isSuccessful() && ParamChecker.equalsToSome(res,
						new String[]{"превышено время выполнения агента",
						"сбой в работе блока продукций",
						"превышен размер очереди сообщений",
						"превышено время выполнения приложения",
						"после остановки приложения остались сообщения",
						"сбой в работе узла",
						"очередь пуста"})) {

    		L.info("работает ПодготовкаВходаОдногоТеста, AgentHasFinishedMessage, продукция 2");
            TaskMessage tm = rc.taskMessage.create(InforesourcePathes.getInforesourceFullName(
                    runningService.getService().getSolver().getRecieverAgentName(
                            "ПодготовкаВходаОдногоТеста", "", "Task", "М2")
                    , null));
            tm.setTask("обработать окончание прогона");
            // Unlike the other end-of-run tasks, the failure kind itself is passed as the
            // definition.
            tm.setDef(res);
            tm.setTestName(testName);
            tm.setAgentTestsInforesource(testsInforesource);
            tm.setAgentTestReportInforesource(reportInforesource);
    		L.info("обработать окончание прогона, поскольку произошел сбой при обработке сообщения");
        }

        // Non-empty only after a failure, because res is assigned only in the failure block.
        if (!"".equals(res)) {

            // The log is reached through the run named after the test, so testName must have been
            // found above.
            IInforesourceGenerator log = ((IInforesourceInt) reportInforesource.
            		getDirectSuccessor("прогоны",
            				this).getDirectSuccessor(testName, this).
                    getSingleLinkedSuccessorByPath("лог", this).
                    getInforesource()).getGenerator();

            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
            IConceptGenerator logGen = log.generateFromRoot();
            // The "записи" section is created on the first write and reused on later ones.
            IConcept records = ((IConceptInt) logGen).getDirectSuccessor("записи");
            IConceptGenerator recordsGen;

            if (records == null) {
            	recordsGen = logGen.generateCopy("записи");
            } else {
            	recordsGen = (IConceptGenerator) records;
            }

            // Records look like "<timestamp> RESULT сбой в работе блока продукций".
            recordsGen.generateWithValue("запись", dateStr + " RESULT " + res);
        	// resMore is set on every failure path, so an ERROR record follows the RESULT record.
        	if (!"".equals(resMore)) {
        		recordsGen.generateWithValue("запись", dateStr + " ERROR " + resMore);
        	}
        }
    }

    /**
     * Rebuilds a typed message object from a message inforesource. A class loader is built over
     * the system loader and the message's template. The template's "внутреннее имя" is mapped to a
     * class path, and that class is created with its (IInforesource, MasFacet) constructor. Any
     * failure in these steps is wrapped in a StorageException, and the result is cast to whatever
     * type the caller expects.
     */
    @SuppressWarnings("unchecked")
    private <T extends Message> T restoreMessage(IInforesource message) throws StorageException {
        IInforesource messageTemplate = message.getMetaInforesource();
        ClassLoader classLoader = new MasClassLoader(
                ClassLoader.getSystemClassLoader(), (IInforesourceInt) messageTemplate);
        try {
            String messageInforesourceName = (String)((IInforesourceInt)messageTemplate).
                    getSuccessorByMeta("внутреннее имя").getValue();
            Class<?> aClass = classLoader.loadClass(MasUtils.getMessageClassPath(messageInforesourceName));
            return (T)aClass.
                    getConstructor(IInforesource.class, MasFacet.class).
                    newInstance(message, IacpaasToolboxImpl.get().mas());
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }
}
