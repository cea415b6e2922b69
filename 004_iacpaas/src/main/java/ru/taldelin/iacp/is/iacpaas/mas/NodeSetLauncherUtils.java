/*
 * Dispatches queued messages from a central node to work nodes and folds their results back into
 * the message queues, while work and IO nodes loop running one production block per job. The
 * central loop picks the next running authority from the facet and takes one message from its
 * queue. It waits until the chosen work node has no entry in runningAuthoritiesPerNodes, records
 * the dispatch there and asks the connector to run it. Results come back either straight from that
 * call or through a background thread blocked in waitResult, and both paths go through
 * processReturnResult. Every step that touches the facet or storage holds the one guard object, so
 * the two central threads never change that state at the same time.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.StopMessageProcessing;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

abstract class NodeSetLauncherUtils {

    // LOGGER
    public final static Logger L = LoggerFactory.getLogger(NodeSetLauncherUtils.class);


    /**
     * Lock shared by the central loop, the result-acceptor thread and the work and IO node loops;
     * processReturnResult also takes it, so a result cannot be applied while a dispatch is half
     * recorded.
     */
    private final Object systemInforesourcesGuard = new Object();

    /**
     * What is in flight on one work node: the authority the message was taken from, its recipient
     * and the queue element, which processReturnResult deletes; the recipient is passed to
     * pushToQueue with every follow-up message.
     */
    private static class RunningData {
        public RunningData(IRunningAuthority runningAuthority, AgentPtr recepient, IConcept messageElementId) {
            super();
            this.runningAuthority = runningAuthority;
            this.recepient = recepient;
            this.messageElem = messageElementId;
        }
        public final IRunningAuthority runningAuthority;
        public final AgentPtr recepient;
        final IConcept messageElem; 
    }


    /**
     * Keyed by work node id; a present key means that node still has a result pending. The central
     * loop polls it outside the guard, which is why a concurrent map is used, and
     * processReturnResult removes the key.
     */
    final ConcurrentHashMap<Long,RunningData> runningAuthoritiesPerNodes = new ConcurrentHashMap<Long, RunningData>();

    /**
     * Incremented once per handled result and printed when the central loop ends.
     */
    private final AtomicInteger messagesProcessed = new AtomicInteger();

    /**
     * Runs until the facet reports no further running authority, then stops the work nodes and
     * interrupts the acceptor thread.
     */
    protected final void processCentralNode(
            final ICentralNodeConnector centralNodeConnector,
            final IacpaasToolbox toolbox,
            final MasFacetImpl mas) throws MasException, StorageException {
        // Held in an AtomicReference because both this loop and the acceptor thread read it and,
        // through processReturnResult, may replace it.
        final AtomicReference<IRunningAuthority> currentRa = new AtomicReference<IRunningAuthority>();
        // Any exception from waitResult, such as the one caused by the interrupt after the loop,
        // ends the thread quietly; an exception while applying a result is logged with its stack
        // trace and ends the process with exit code 2.
        final Thread answersAcceptor = new Thread(new Runnable() {
            @Override public void run() {
                L.trace("Дожидаюсь результата от какого-нибудь рабочего узла");
                try {
                    while (true) {
                        ReturnResultInfo res;
                        try {
                            res = centralNodeConnector.waitResult();
                        }
                        catch (Exception e) {
                            L.info("Не удалось получить очередной результат; возможно, поступил сигнал прерывания потока");
                            return;
                        }
                        L.trace("С рабочего узла #" + res.nodeId + " пришел ответ (отправитель: 0x" + Long.toHexString(res.sender) + ")");
                        NodeSetLauncherUtils.this.processReturnResult(res, res.nodeId, mas, currentRa, toolbox);
                    }
                }
                catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    L.error("Исключительная ситуация при обработке результатов сообщений\n{}", sw.toString());
                    System.exit(2);
                }
            }
        });
        answersAcceptor.start();
        while (true) {
            // Blocks until the connector has an idle work node before any message is taken, so a
            // message is never pulled with nowhere to send it.
            centralNodeConnector.waitFreeWorkNodes();
            IRunningAuthority rax;
            MsgQueue.Element el;
            synchronized (systemInforesourcesGuard) {
                // The previous current authority is passed in to get the next one; null means
                // nothing is left to run and ends the loop.
                currentRa.set(mas.getNextRunningAuthority(currentRa.get()));
                rax = currentRa.get();
                if (rax == null){
                    break;
                }
                // All authorities handled here are the central-node implementation, which owns the
                // message queue.
                el = ((RunningAuthorityCentralNodeImpl)rax).getNextMessage();
            }
            // An empty queue is not an error: sleep 100 ms and choose again, ignoring an
            // interrupt.
            if (el == null) {
                try {
                    Thread.sleep(100);
                    continue;
                }
                catch (InterruptedException e) {
                    continue;
                }
            }
            synchronized (systemInforesourcesGuard) {
                // A stop message is not sent to any node; the authority is stopped and selection
                // starts over.
                if (mas.isStopMessage(el.message)) {
                    L.trace("Это стоп сообщение, заканчиваю обработку полномочия");
                    // это стоп сообщение, надо закончить обработку
                    // текущего полномочия и перейти к странице-хозяину
                    currentRa.set(mas.stopRunningAuthority(currentRa.get()));
                    continue;
                }
            }
            L.trace(("Из очереди запущенного полномочия \"" + currentRa.get().getInforesource())
                    + "\" извлечено сообщение \"" + el.message + " (мета: " + el.message.getMetaInforesource() + ")" 
                    + "\", начинаю обработку ------------------------------------------------");
            // состояние: в el лежит какое-то сообщение, координаты которого
            // нужно положить в очередь рабочему узлу, который сейчас простаивает
            // idle
            // но сначала нужно понять кому
            final long nodeId = centralNodeConnector.getWorkNodeIdForRun(el.recepient);
            // The connector picks the node from the recipient, and that node may still have a
            // result pending from an earlier dispatch; poll every 20 ms until processReturnResult
            // removes its entry.
            while (runningAuthoritiesPerNodes.containsKey(nodeId)){
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException e) {
                    // в данном случае это некритичная ошибка
                }
            }
            ReturnResultInfo res = null;
            synchronized (systemInforesourcesGuard) {
                L.trace("Обновляю время последней активности работающего полномочия \"" 
                        + rax.getAuthority().getName() + "\"");
                rax.updateActivityTime();
                L.trace("Запускаю обработку сообщения на рабочем узле #" + nodeId + ", msgId: " + Long.toHexString(((IInforesourceInt) el.message).getId()));
                assert !runningAuthoritiesPerNodes.containsKey(nodeId);
                // Recorded while holding the guard and before the run request, so a result
                // arriving on the acceptor thread, which also needs the guard, always finds this
                // entry.
                runningAuthoritiesPerNodes.put(nodeId, new RunningData(rax, el.recepient, el.elem));
                // Sends only ids: the recipient agent's inforesource, the message, the sender
                // agent's inforesource and the running authority. A non-null return is a result
                // delivered at once; otherwise it arrives later through waitResult.
                res = centralNodeConnector.runProductionBlockOnWorkNode(nodeId, 
                        ((IInforesourceInt) el.recepient.getAgentInforesource()).getId(), 
                        ((IInforesourceInt) el.message).getId(), 
                        ((IInforesourceInt) el.sender.getAgentInforesource()).getId(), 
                        rax.getId());
            }
            if (res != null){
                // Applied after the guard is released; processReturnResult takes the guard again
                // itself.
                processReturnResult(res, nodeId, mas, currentRa, toolbox);
            }
            L.trace("Запрос на обработку сообщения послан на узел #" + nodeId);
        }
        // Reached only through the break when no running authority remains.
        centralNodeConnector.stopWorkNodes();
        answersAcceptor.interrupt();
        System.out.println(messagesProcessed.get() + " сообщений обработано");
    }

    /**
     * Counts calls to processReturnResult: calls 1 to 99 pass false to collectGarbage, call 100
     * passes true and the counter is reset to 0, so every hundredth call passes true. Both steps
     * run under the guard.
     */
    private final AtomicInteger fastGcCount = new AtomicInteger();

    /**
     * Removes the dispatch entry for the node in the result, deletes the processed queue element,
     * then either reports a failure upward or queues the produced messages, and ends with a
     * garbage-collection pass on storage.
     */
    private void processReturnResult(ReturnResultInfo res,
            long nodeId, 
            MasFacetImpl mas, AtomicReference<IRunningAuthority> currentRa, 
            IacpaasToolbox toolbox) throws StorageException, MasException {
        messagesProcessed.incrementAndGet();
        synchronized (systemInforesourcesGuard) {
            RunningData rd = runningAuthoritiesPerNodes.remove(res.nodeId);
            assert rd != null;
            final RunningAuthorityCentralNodeImpl rax = (RunningAuthorityCentralNodeImpl) rd.runningAuthority;
            assert rax != null;
            // выкину сообщение, с которым работал
            rax.deleteMessage(rd.messageElem);
            // On failure with no parent authority the process logs both failure details and exits
            // with code 1. Otherwise a failure message, rooted at the failing authority's root, is
            // queued for the parent's initial agent and the current authority is replaced with the
            // one stopRunningAuthority returns.
            if (res.isFailure) {
                L.trace("Сбой при обработке БП");
                IRunningAuthority parentRa = rax.getParentAuthority();
                if (parentRa == null) {
                    L.error(
                            "В работе последнего полномочия в системе произошел сбой: \n{}\n{}\n-- EoW --------", 
                            res.failureInfo, 
                            res.failureInfoEx);
                    System.exit(1);
                }
                else {
                    ((RunningAuthorityCentralNodeImpl)parentRa).pushToQueue(
                            mas.createFailureMessage(res.failureInfo)
                            .setAuthorityRoot(rax.getAuthority().getRoot()), 
                            new AgentPtr(parentRa.getAuthority().getServiceInfo().getInitAgentInforesource()), 
                            rd.recepient);
                    // устанавливаем родительское полномочие, которое запущено, 
                    // как текущее полномочие
                    currentRa.set(mas.stopRunningAuthority(currentRa.get()));
                }
            }
            else {
                assert res.failureInfoEx == null;
                L.trace("Штатное завершение обработки");
                int queueSize = rax.getQueueSize();
                L.trace("Помещаю сообщения (" + res.messages.length + " шт.) в очередь дальнейшей обработки (в очереди уже " + queueSize + " сообщений)");
                // messages[i] and agents[i] belong together; ResultExtractor fills both arrays
                // from the same list, so their lengths match.
                for (int i = 0; i < res.messages.length; i++){
                    rax.pushToQueue(
                            toolbox.storage().getInforesource(res.messages[i]), 
                            new AgentPtr(toolbox.storage().getInforesource(res.agents[i])), 
                            rd.recepient);
                }
            }
            toolbox.storage().collectGarbage(
                    fastGcCount.incrementAndGet() >= 100);
            fastGcCount.compareAndSet(100, 0);
        }        
    }

    /**
     * Serves jobs one at a time under the guard. Anything thrown while executing or returning is
     * caught and returned to the central node as the result instead of ending the loop. The loop
     * ends when StopMessageProcessing leaves waitRunProductionBlock or the returnResult call in
     * the catch.
     */
    protected final void processWorkNode(IWorkNodeConnector workNode, 
            IacpaasToolbox toolbox) throws StorageException {
        try {
            while (true) {
                L.trace("Ожидаю следующего задания...");
                ProductionBlockInfo pbi = workNode.waitRunProductionBlock();
                L.trace("Задание получено");
                synchronized (systemInforesourcesGuard) {
                    try {
                        long start = System.currentTimeMillis();
                        L.trace("Запускаю обработку блока продукций");
                        ResultCreator rc = 
                                ((MasFacetImpl)toolbox.mas()).executeSingleBlockProduction(pbi);
                        long end = System.currentTimeMillis();
                        L.trace("Обработка завершена, возвращаю результат");
                        L.trace("Время, затраченное на обработку блока продукций, составило " + (end - start) + " мс.");
                        workNode.returnResult(rc);
                    }
                    catch (Throwable t) {
                        L.trace("Исключительная ситуация при запуске БП: ");
                        t.printStackTrace();
                        workNode.returnResult(t);
                    }
                }
            }
        }        
        catch (StopMessageProcessing e) {
            // вышли из цикла, конец
        }
    }

    /**
     * Same loop as the work node, but the block runs with this node's IO agent and without timing
     * or logging.
     */
    protected final void processIoNode(IIoNodeConnector ioNode, 
            IacpaasToolbox toolbox) throws StorageException {
        try {
            while (true) {
                ProductionBlockInfo pbi = ioNode.waitRunProductionBlock();
                synchronized (systemInforesourcesGuard) {
                    try {
                        ResultCreator rc = 
                                ((MasFacetImpl)toolbox.mas()).executeSingleBlockProduction(pbi, ioNode.getIoAgent());
                        ioNode.returnResult(rc);
                    }
                    catch (Throwable t) {
                        ioNode.returnResult(t);
                    }
                }
            }
        }        
        catch (StopMessageProcessing e) {
            // вышли из цикла, конец
        }
    }

}
