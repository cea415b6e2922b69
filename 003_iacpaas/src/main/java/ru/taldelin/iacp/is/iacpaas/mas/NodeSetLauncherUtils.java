/*
 * Drives message processing across nodes: a central-node loop takes running services in turn,
 * pulls one queued message at a time and dispatches it as a production-block run to a free work
 * node, while work and I/O nodes loop executing such blocks and returning results. A result comes
 * back either directly from the dispatch call or through a separate acceptor thread. Both paths go
 * through processReturnResult, which dequeues the original message, enqueues produced messages or
 * failure notices, and periodically triggers storage garbage collection. The two central threads
 * share the current running service, the per-node table of in-flight runs and the counters, and
 * serialize storage work on the MAS system-inforesources guard. The central loop ends when no
 * running service remains; it then stops the work nodes and interrupts the acceptor.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.StopMessageProcessing;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

/**
 * The in-flight table and counters are instance fields, so only loops run on the same instance see
 * each other's runs.
 */
abstract class NodeSetLauncherUtils {
    public static final Logger L = LoggerFactory.getLogger(NodeSetLauncherUtils.class);

    /**
     * The acceptor thread notifies this monitor after each result it handles. The central loop
     * waits on it up to 50 ms when the initial service's queue is empty, so a new result can wake
     * it early.
     */
    public static final Object queueLock = new Object();

    /**
     * Bookkeeping for one dispatched run. It records the running service, the agent that received
     * the message (later the sender of any messages the run produces), and the queue element
     * holding the message, which is deleted when the result arrives.
     */
    private static class RunningData {

        public RunningData(IRunningServiceInt runningService, AgentPtr recepient, IConcept messageElementId) {
            this.runningService = runningService;
            this.recepient = recepient;
            this.messageElem = (IConceptInt) messageElementId;
        }

        public final IRunningServiceInt runningService;
        public final AgentPtr recepient;
        final IConceptInt messageElem;
    }

    /**
     * Maps a work node id to the single run in flight on it. An entry is put just before dispatch
     * and removed in processReturnResult, and the central loop does not dispatch to a node while
     * its key is present. A concurrent map is used because the acceptor thread removes entries
     * while the central loop reads them.
     */
    final ConcurrentHashMap<Long, RunningData> runningServicesPerNodes = new ConcurrentHashMap<Long, RunningData>();

    /**
     * Runs on the central node until no running service is left. Each iteration waits for a free
     * work node. Then, under the system guard, it advances through running services with
     * getNextRunningService and takes one message. It then retires an idle finished service,
     * handles a stop message, or dispatches the message.
     */
    protected final void processCentralNode(final ICentralNodeConnector centralNodeConnector,
                                            final IacpaasToolbox toolbox,
                                            final MasFacetImpl mas)
            throws MasException, StorageException {

        // Shared with the acceptor thread because processReturnResult replaces it when it stops a
        // failing service, so the loop continues from the service it returns.
        final AtomicReference<IRunningServiceInt> currentRS = new AtomicReference<IRunningServiceInt>();

        // The acceptor blocks on waitResult and processes each result that arrives asynchronously.
        // A failure of waitResult itself ends the thread quietly, while any exception from
        // processing a result logs the stack trace and exits the JVM with status 2.
        Thread answersAcceptor = new Thread(new Runnable() {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_EXIT")
            public void run() {
                // блок, отслеживающий результаты
                L.trace("Дожидаюсь результата от какого-нибудь рабочего узла");
                try {
                    while (true) {
                        ReturnResultInfo res;
                        try {
                            res = centralNodeConnector.waitResult();
                        } catch (Exception e) {
                            L.info("Не удалось получить очередной результат; возможно, поступил сигнал прерывания потока");
                            return;
                        }
                        processReturnResult(res, res.nodeId, mas, currentRS, toolbox);
                        synchronized (queueLock) {
                            queueLock.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    L.error("Исключительная ситуация при обработке результатов сообщений\n{}", sw.toString());
                    System.exit(2);
                }
            }
        });

        answersAcceptor.setName("CN AA");
        answersAcceptor.start();

        // When false, the next iteration keeps the service already placed in currentRS instead of
        // advancing. It is cleared after a service is retired or stopped, because the successor
        // was already chosen then.
        boolean needToTakeNextRunningService = true;
        boolean messageProcessed = false;
        while (true) {
            // Blocks until some work node can take a run, so a message is only dequeued when it
            // can be dispatched.
            centralNodeConnector.waitFreeWorkNodes();
            MsgQueue.Element el;
            IRunningServiceInt runningSrv;
            boolean isInitService;
            synchronized (mas.systemInforesourcesGuard) {
                if (needToTakeNextRunningService) {
                    currentRS.set(mas.getNextRunningService(currentRS.get()));
                }
                runningSrv = currentRS.get();
                // Resets to advancing by default; the branches below clear it again when they pick
                // the successor themselves.
                needToTakeNextRunningService = true;
                // Null ends the whole loop, either because no services remain or because the last
                // one was just retired.
                if (runningSrv == null) {
                    break;
                }
                el = ((RunningServiceCentralNodeImpl) runningSrv).getNextMessage();
                // A service without a parent is the initial service. Only it waits for results
                // when idle, and a failure in it is fatal in processReturnResult.
                isInitService = ((RunningServiceCentralNodeImpl) runningSrv).getParentService() == null;
            }
            if (null == el) {
                // When the initial service's queue is empty, the loop waits up to 50 ms on
                // queueLock before the stop check, giving in-flight results time to refill the
                // queue. Other services go straight to the check.
                if(isInitService) {
                    messageProcessed = false;
                    if (!messageProcessed) {
                        try {
                            synchronized (queueLock) {
                                queueLock.wait(50);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // The successor is fetched while the finished service is still listed, and only
                // then is the service terminated.
                synchronized (mas.systemInforesourcesGuard) {
                    //очередь сообщений оказалась пуста
                    //нужно проверить, не завершшил ли свою работу данный сервис - на следующей итерации его место будет автоматически занято
                    if (((RunningServiceCentralNodeImpl) runningSrv).canBeStopped()) {
                        IRunningServiceInt nextRunningService = mas.getNextRunningService(runningSrv);
                        currentRS.set(nextRunningService);
                        needToTakeNextRunningService = false;
                        long rsId = runningSrv.getId();
                        mas.terminateRunningService(rsId);
                        // A successor with the same id means the service was the only one. For
                        // example, with a single service S, getNextRunningService(S) gives S and S
                        // is terminated. currentRS then becomes null, and with
                        // needToTakeNextRunningService false the next iteration breaks out of the
                        // loop.
                        if (nextRunningService.getId() == rsId) {
                            currentRS.set(null);
                        }
                    }
                }
                continue;
            } else {
                messageProcessed = true;
                synchronized (mas.systemInforesourcesGuard) {
                    // A stop message ends its service. A parent, if any, gets a service-finished
                    // message from the system agent to its root agent. The stop message is then
                    // made non-persistent, its queue element deleted and the service removed, and
                    // the loop continues with the service stopRunningService returns.
                    if (mas.isStopMessage(el.message)) {
                        L.trace("Получено стоп-сообщение в рамках сервиса <"
                                + runningSrv.getInforesource().getName() + "> - заканчиваю его работу");
                        IRunningService parentRS = ((RunningServiceCentralNodeImpl) runningSrv).getParentService();
                        if (parentRS != null) {
                            //информирую об этом родительский сервис
                            L.trace("Родительский сервис к тому, что остановился - " + ((IRunningServiceInt)parentRS).getInforesource());

                            ServiceHasFinishedMessage shfm = mas.createServiceHasFinishedMessage().setServiceRoot(
                                    runningSrv.getInforesource().getSingleLinkedSuccessorByPath("сервис"));
                            ((RunningServiceCentralNodeImpl) parentRS).pushToQueue(shfm, new AgentPtr(parentRS.getService().getSolver().getRootAgentInforesource()), new AgentPtr(IacpaasToolboxImpl.get().storage().getInforesource(Names.SYSTEM_AGENT_NAME)));
                            ((IInforesourceInt) shfm.getInforesource()).resetPersistent();
                        }
                        el.message.resetPersistent();
                        el.elem.delete();
                        //удалить его из списка всех запущенных сервисов
                        currentRS.set(mas.stopRunningService(runningSrv));
                        needToTakeNextRunningService = false;
                        continue;
                    }
                }

                // The recipient agent determines which work node runs the block.
                long nodeId = centralNodeConnector.getWorkNodeIdForRun(el.recepient);
                // Busy-waits in 20 ms steps, ignoring interrupts, until processReturnResult has
                // consumed the node's previous run. Otherwise the put below would replace that
                // run's RunningData before its message was dequeued.
                while (runningServicesPerNodes.containsKey(nodeId)) {
                    //скорее всего, предыдущий процесс вычислений на этом узле еще не успел зафиксировать результат
                    try {Thread.sleep(20);} catch (InterruptedException e) { }
                }

                ReturnResultInfo res;
                synchronized (mas.systemInforesourcesGuard) {
                    //взято сообщение
                    L.trace("Из очереди раб.сервиса '" + runningSrv.getInforesource().getName() + "' извлечено сообщение '"
                            + el.message.getName() + "' (мета: '" + el.message.getMetaInforesource().getName() + "') - начинаю его обработку");

                    runningSrv.updateActivityTime();

                    assert !runningServicesPerNodes.containsKey(nodeId);
                    // The entry must exist before dispatch, because the answer can be processed as
                    // soon as the node replies and processReturnResult expects to find it.
                    runningServicesPerNodes.put(nodeId, new RunningData(runningSrv, el.recepient, el.elem));

                    // Only ids are sent: recipient agent, message, sender agent and running
                    // service. A non-null return is a result available at once, processed in this
                    // thread; otherwise it arrives through waitResult in the acceptor thread.
                    res = centralNodeConnector.runProductionBlockOnWorkNode(
                            nodeId,
                            ((IInforesourceInt) el.recepient.getAgentInforesource()).getId(),
                            el.message.getId(),
                            ((IInforesourceInt) el.sender.getAgentInforesource()).getId(),
                            runningSrv.getId());
                }
                //сообщение отослано на обработку - ожидаем следующего сообщения из очереди
                if (res != null) {
                    // результат был получен сразу же
                    processReturnResult(res, nodeId, mas, currentRS, toolbox);
                }

                L.trace("Запрос на обработку сообщения послан на узел #"+nodeId);
            }
        }
        //нечего больше вычислять
        centralNodeConnector.stopWorkNodes();
        // The acceptor is blocked in waitResult and leaves its loop when that call throws.
        answersAcceptor.interrupt();

        L.trace(messagesProcessed.get() + " сообщений обработано");
    }

    /**
     * Handles one run result and is called from both central threads; its body runs under the
     * system guard, so two results never interleave. It always dequeues the original message. On
     * failure it logs, makes prepared messages and agents non-persistent, then exits for a root
     * service or notifies the parent and stops the service. On success it enqueues each produced
     * message into the same service.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_EXIT")
    private void processReturnResult(ReturnResultInfo res, long nodeId, MasFacetImpl mas,
                                     AtomicReference<IRunningServiceInt> currentRS,
                                     IacpaasToolbox toolbox) throws StorageException, MasException {
        messagesProcessed.incrementAndGet();

        synchronized (mas.systemInforesourcesGuard) {
            // Removing the entry releases the node for the busy-wait before dispatch.
            RunningData rd = runningServicesPerNodes.remove(res.nodeId);
            assert rd != null;

            // The original message is reached through the queue element's successor with the
            // message-template meta. The element is removed from the queue, and every incoming
            // relation to any concept of that message is deleted.
            RunningServiceCentralNodeImpl rsx = (RunningServiceCentralNodeImpl) rd.runningService;
            assert rsx != null;
            L.trace("На узле #"+res.nodeId+" работал сервис - "+rsx.getInforesource());

            //получить ссылку на исходное сообщение
            IInforesourceInt inMsgIr = (IInforesourceInt)
                    rd.messageElem.getDirectSuccessorByMeta("Структура шаблона сообщения").getInforesource();
            //удалить исходное сообщение из очереди
            rsx.deleteMessage(rd.messageElem);
            //удалить входящие отношения к понятиям исходного сообщения
            for (IConceptInt c : inMsgIr.getAllConcepts()) {
                for (IRelationInt r : c.getIncomingRelations(false)) {
                    Cache.getInstance().deleteRelation(1L, r.getId());
                }
            }
            if (res.isFailure) {
                L.trace("Сбой при обработке БП");
                IConceptGenerator log = rd.runningService.getLogRecordsHeadGenerator();
                if (null != log) {
                    // The record reads "<timestamp> ERROR <message> StackTrace: <trace>", with the
                    // local time to milliseconds.
                    String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime());
                    IInforesourceInt logIr = (IInforesourceInt) log.getInforesource();
                    // The quota factor is saved and restored around the write, so the -1 setting
                    // applies to this one record only.
                    byte oldSizeQuotaFactor = logIr.getSizeQuotaFactor();
                    logIr.setSizeQuotaFactor((byte) -1);
                    log.generateWithValue("запись", dateStr + " ERROR " + res.failureMessage + " StackTrace: " + res.failureStackTrace);
                    logIr.setSizeQuotaFactor(oldSizeQuotaFactor);
                }
                // подготовленные сообщения делаются временными
                L.trace("Разгребаю результаты падения БП: подготовленные сообщения - "
                        + (res.messages != null
                        ? "ЕСТЬ, делаю временными"
                        : "НЕТ")
                );
                // The failed block's prepared messages and agents are made non-persistent instead
                // of enqueued; a null array means none were prepared.
                if (res.messages != null) {
                    for (int i = 0; i < res.messages.length; i++) {
                        toolbox.storage().getInforesource(res.messages[i])
                                .resetPersistent();
                    }
                }
                L.trace("Разгребаю результаты падения БП: подготовленные экземпляры агентов - "
                        + (res.agents != null
                        ? "ЕСТЬ, делаю временными"
                        : "НЕТ")
                );
                if (res.agents != null) {
                    for (int i = 0; i < res.agents.length; i++) {
                        toolbox.storage().getInforesource(res.agents[i])
                                .resetPersistent();
                    }
                }

                IRunningService parentSa = rsx.getParentService();
                // A failure in the root service ends the system: the stack trace and extra failure
                // info are logged and the JVM exits with status 1.
                if (parentSa == null) {
                    //это корневой сервис МАС - краш этого сервиса означает краш МАС
                    //нужно экстренно остановить МАС
                    L.error("В работе корневого сервиса системы произошел сбой: \n{}\n{}\n-- EoW --------",
                            res.failureStackTrace, res.failureInfoEx);
                    System.exit(1);
                } else {
                    // The parent's queue gets a failure message from the system agent to its root
                    // agent. It carries the date, exception, message, trace, the failed service's
                    // root and its user, and is made non-persistent. The failed service is then
                    // stopped, and currentRS moves to the service stopRunningService returns.
                    L.trace("Родительский сервис к тому, что работал на узле - "+((IRunningServiceInt) parentSa).getInforesource());
                    //добавляю в очередь родительского сервиса сообщение о сбое дочернего сервиса
                    Message failureMessageToParentService;
                    ((RunningServiceCentralNodeImpl) parentSa).pushToQueue(
                            failureMessageToParentService = mas.createFailureMessage(res.failureDate, res.failureException,
                                    res.failureMessage, res.failureStackTrace).setServiceRoot(((IServiceInt) rsx.getService()).getRoot()).setUser(rsx.getUser()),
                            new AgentPtr(parentSa.getService().getSolver().getRootAgentInforesource()),
                            new AgentPtr(mas.getSystemAgentInforesource())
                    );

                    ((IInforesourceInt) failureMessageToParentService.getInforesource()).resetPersistent();

                    L.trace("Останавливаю из-за поломки сервис - "+rsx.getInforesource());
                    currentRS.set(mas.stopRunningService(rsx,
                            res.failureDate, res.failureException, res.failureMessage, res.failureStackTrace));
                    L.trace("Выбран очередной работающий сервис - "+currentRS.get().getInforesource().getName());
                }
            } else {
                // убедиться, что в результирующих данных нет данных исключительной ситуации
                assert res.failureInfoEx == null;
                // поместить полученные сообщения в соответствующие сервисы - в очередь запущенного на данный момент сервиса
                int queueSize = rsx.getQueueSize();
                // On success messages and agents are parallel arrays, and the agent that handled
                // the original message is the sender. For example, messages {m1, m2} with agents
                // {a1, a2} enqueue m1 for a1 and m2 for a2.
                L.trace("Помещаю сообщения (" + res.messages.length + " шт.) в очередь дальнейшей обработки "
                        + "(в очереди уже " + queueSize + " сообщений)");
                for (int i = 0; i < res.messages.length; i++) {
                    IInforesourceInt msgIr = toolbox.storage().getInforesource(res.messages[i]);
                    rsx.pushToQueue(msgIr, new AgentPtr(toolbox.storage().getInforesource(res.agents[i])), rd.recepient);
                    msgIr.resetPersistent();

                    IInforesourceInt agentIr = IacpaasToolboxImpl.get().storage().getInforesource(res.agents[i]);
                    //убедиться, что ссылка на полное наименование уже установлена
                    try {
                        // Used only as a probe: a StorageException means no full name is set, and
                        // the agent is treated as a possibly new instance.
                        FundUtils.getInforesourceFullName(agentIr);
                    } catch (StorageException ex) {
                        //полное наименование не получено - возможно, это новый экземпляр агента
                        if (!(rsx.getInforesource().getRoot()
                                .getDirectSuccessor("экземпляры агентов").hasDirectSuccessor(agentIr.getRoot())
                        ) && !agentIr.is(rsx.getUiView())
                        ) {
                            //зарегистрировать AgentInstance в сервисе-владельце
                            L.trace("Регистрирую новый AgentInstance");
                            // Registers only agents that are neither listed among the service's
                            // agent instances nor its UI view, then makes them non-persistent in
                            // the cache.
                            rsx.registerAgentInstance(agentIr);
                            //сделать экземпляр агента временным
                            Cache.getInstance().resetPersistent(1L, res.agents[i]);
                        }
                    }
                }
            }

            // Every 10th result runs collectGarbage, and every 100th such run passes true. For
            // example, results 10, 20 and so on each run GC; at the 1000th result fastGcCount
            // reaches 100, true is passed and that counter resets to 0. Both counters are reset by
            // compareAndSet only at exactly their maximum.
            if (runPBcount.incrementAndGet() >= RUN_BP_COUNT_MAX) {

                long gcStartMillis = System.currentTimeMillis();
                L.trace("GC начал работу");
                toolbox.storage().collectGarbage(
                        fastGcCount.incrementAndGet() >= FAST_GC_COUNT_MAX);
                fastGcCount.compareAndSet(FAST_GC_COUNT_MAX, 0);
                L.trace("GC длился " + (System.currentTimeMillis() - gcStartMillis) / 1000 + " с");
            }

            //обнулить счетчик запусков БП
            runPBcount.compareAndSet(RUN_BP_COUNT_MAX, 0);

        }
    }

    /**
     * Counts results from both central threads for the final log line.
     */
    private final AtomicInteger messagesProcessed = new AtomicInteger();
    private final AtomicInteger fastGcCount = new AtomicInteger();
    private final Integer FAST_GC_COUNT_MAX = 100;
    private final AtomicInteger runPBcount = new AtomicInteger();
    private final Integer RUN_BP_COUNT_MAX = 10;

    /**
     * Work-node loop: waits for a block, executes it with a fresh RCHolder and returns its result.
     * Any Throwable during execution is returned as a failure with whatever the holder collected
     * and the sender pointer id, so a failing block still gets an answer. Only
     * StopMessageProcessing from waiting or returning ends the loop.
     */
    protected final void processWorkNode(IWorkNodeConnector workNode, IacpaasToolbox toolbox) throws StorageException {
        while (true) {
            try {
                ProductionBlockInfo pbi = workNode.waitRunProductionBlock();
                RCHolder rch = new RCHolder();
                try {
                    ((MasFacetImpl) toolbox.mas()).executeSingleBlockProduction(pbi, rch);
                    workNode.returnResult(rch.getRC());
                } catch (Throwable t) {
                    L.trace("Исключительная ситуация при запуске/обработке БП: " + t.toString(), t);
                    t.printStackTrace();
                    workNode.returnResult(t, rch.getRC(), pbi.senderPtrId);
                }

            } catch (StopMessageProcessing processing) {
                /// выходим из потока
                return;
            }
        }
    }

    /**
     * Same loop for an I/O node, except the block runs with the node's own I/O agent and the
     * execution time is logged in milliseconds.
     */
    protected final void processIoNode(IIoNodeConnector ioNode, IacpaasToolbox toolbox) throws StorageException {
        while (true) {
            try {
                ProductionBlockInfo pbi = ioNode.waitRunProductionBlock();
                RCHolder rch = new RCHolder();
                try {
                    long ioNodeId = ioNode.getNodeId();
                    String ioAgentName = ioNode.getIoAgent().getAgentInforesource().getName();
                    L.trace("Запускаю обработку блока продукций на узле ввода-вывода #"+ioNodeId+" агентом "+ioAgentName);
                    long start = System.currentTimeMillis();
                    ((MasFacetImpl) toolbox.mas()).executeSingleBlockProduction(pbi, ioNode.getIoAgent(), rch);
                    long end = System.currentTimeMillis();
                    L.trace("Время, затраченное на обработку блока продукций на узле ввода-вывода, составило "+(end-start)+" мс.");
                    ioNode.returnResult(rch.getRC());
                } catch (Throwable t) {
                    L.trace("Исключительная ситуация при запуске/обработке БП: " + t.toString(), t);
                    t.printStackTrace();
                    ioNode.returnResult(t, rch.getRC(), pbi.senderPtrId);
                }

            } catch (StopMessageProcessing processing) {
                /// выходим из потока
                return;
            }
        }
    }
}
