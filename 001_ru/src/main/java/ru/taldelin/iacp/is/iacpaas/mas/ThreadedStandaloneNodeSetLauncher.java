/*
 * Runs a whole node system inside one JVM. It builds one central node connector and
 * MasBootstrapper.workNodeCount work node connectors, each bound to the central one, plus one I/O
 * node connector for every createIoNode call, and launch gives each its own thread. The
 * constructor can grant the user access to an initial service and start it, and later runService
 * calls use it as the parent. createIoNode calls must come before launch, because launch sizes the
 * I/O thread arrays from ioNodes at that moment. waitFinish must come after launch, because it
 * joins the thread arrays launch creates. Throwables caught inside node threads are stored per
 * node and rethrown by waitFinish as StorageException once every thread has ended.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.CentralNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.IoNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.WorkNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Это "простой" запускальщик тредов в нод-системе внутреннем - когда все внутри одного компьютера и одной JVM ноды.
 * Создает поток для центральной ноды, для каждой WORK-ноды и для каждой I/O-ноды и запускает их.
 */
public final class ThreadedStandaloneNodeSetLauncher extends NodeSetLauncherUtils
        implements INodeSetLauncher
{
    // Ноды, управляемые запускальщиком.
    private final CentralNodeConnectorStandalone centralNode;
    private final WorkNodeConnectorStandalone[] workNodes;
    /**
     * Not final because createIoNode replaces it with a longer copy.
     */
    private IoNodeConnectorStandalone[] ioNodes;

    private final MasFacetImpl mas;

    /**
     * Начальный сервис, который запускается сразу при создании запускальщика.
     */
    private final IRunningService initialRunnedService;

    // Потоки для запускалок разных нод.
    private Thread centralNodeThread;
    private Thread[] workNodeThreads;
    private Thread[] ioNodeThreads;

    /**
     * Each node thread writes only its own slot in these fields. waitFinish reads them only after
     * Thread.join, which makes the writes visible to it.
     */
    private Throwable centralNodeException;
    private Throwable[] workNodeExceptions;
    private Throwable[] ioNodeExceptions;

    public ThreadedStandaloneNodeSetLauncher(final MasFacetImpl mas, final IService initialService, final IConcept user) throws PlatformException {
        assert mas != null;
        this.mas = mas;

        if (initialService != null) {
            // Даст права запуска сервиса для указанного пользователя.
            mas.grantAccessToServiceAndComponents(user, initialService);
            // Access is granted before the service runs, and it runs with a null parent as the top
            // service.
            initialRunnedService = mas.runService(initialService, user, null);
        } else {
            initialRunnedService = null;
        }

        // И сконструировать типо ноды (пока лок.).
        centralNode = new CentralNodeConnectorStandalone();

        // Starts empty and grows by one in each createIoNode call.
        ioNodes = new IoNodeConnectorStandalone[0];

        L.trace("Число WORK-NODEs: " + MasBootstrapper.workNodeCount);
        workNodes = new WorkNodeConnectorStandalone[MasBootstrapper.workNodeCount];
        for (int workNodeIndex = 0; workNodeIndex < MasBootstrapper.workNodeCount; ++workNodeIndex) {
            // Every work node gets the same central connector, so all work goes through the single
            // central node.
            workNodes[workNodeIndex] = new WorkNodeConnectorStandalone(centralNode);
        }
    }

    public IRunningService runService(final IService service, final IConcept user) throws PlatformException {
        // The initial running service is the parent, so this overload needs the constructor to
        // have received a service.
        return runService(service, user, initialRunnedService);
    }

    public IRunningService runService(final IService service, final IConcept user,
                                      final IRunningService parentService) throws PlatformException {
        assert service != null;
        assert parentService != null;
        return mas.runService(service, user, parentService);
    }

    public <T extends IoAgent> T createIoNode(final String ioAgentName, final IRunningService runningService)
            throws PlatformException
    {
        assert runningService != null;
        final IoAgent ioAgent;

        // When the running service already has a UI view, the I/O agent is restored from that view
        // instead of being created anew.
        final IInforesource prevUiView = runningService.getUiView();
        if (prevUiView == null) {
            ioAgent = (IoAgent) mas.createAgentImpl(ioAgentName, runningService, true);
        } else {
            ioAgent = (IoAgent) mas.restoreAgent((IInforesourceInt)prevUiView, runningService);
        }

        final IoNodeConnectorStandalone ioNode = new IoNodeConnectorStandalone(centralNode, ioAgent);

        // Grows the array by one and puts the new node last. Example: with 2 existing nodes the
        // new one lands at index 2.
        final IoNodeConnectorStandalone[] newIoNodes = new IoNodeConnectorStandalone[ioNodes.length + 1];
        System.arraycopy(ioNodes, 0, newIoNodes, 0, ioNodes.length);
        newIoNodes[newIoNodes.length - 1] = ioNode;
        ioNodes = newIoNodes;
        return (T)ioAgent;
    }

    @Override
    public void launch() {
        final IacpaasToolbox toolbox = IacpaasToolboxImpl.get();

        // Запустить выполнение CENTRAL NODE.
        centralNodeThread = new Thread(() -> {
            try {
                Thread.currentThread().setName("CENTRAL NODE");

                try {
                    processCentralNode(centralNode, toolbox, mas);
                } finally {
                    // The free call sits in finally so it runs even when processing throws, and
                    // the outer catch still records the throwable.
                    CentralNodeConnector.free();
                }
            } catch (final Throwable ex) {
                ex.printStackTrace();
                centralNodeException = ex;
            }
        });
        centralNodeThread.start();

        // Запустить нужное количество потоков WORK-NODE.
        workNodeThreads = new Thread[workNodes.length];
        workNodeExceptions = new Throwable[workNodes.length];
        for (int i = 0; i < workNodes.length; i++) {
            final WorkNodeConnectorStandalone workNode = workNodes[i];
            // The index is copied into an effectively final local so the lambda can use it. Thread
            // names are one-based, so index 0 becomes "WORK NODE 1".
            final int nodeIndex = i;
            workNodeThreads[i] = new Thread(() -> {
                try {
                    Thread.currentThread().setName("WORK NODE " + (nodeIndex + 1));

                    try {
                        processWorkNode(workNode, toolbox);
                    } finally {
                        WorkNodeConnector.free();
                    }
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                    // Only this thread's slot is written, so threads never share an element.
                    workNodeExceptions[nodeIndex] = ex;
                }
            });
            workNodeThreads[i].start();
        }

        // Запустить нужное количество потоков I/O-NODE.
        ioNodeThreads = new Thread[ioNodes.length];
        ioNodeExceptions = new Throwable[ioNodes.length];
        for (int i = 0; i < ioNodes.length; i++) {
            final IoNodeConnectorStandalone ioNode = ioNodes[i];
            final int nodeIndex = i;
            ioNodeThreads[i] = new Thread(new Runnable() {
                // Keeps the loop index on the runnable and uses it as the slot for this thread's
                // throwable. This thread calls no free method and prints no stack trace.
                public final int threadId = nodeIndex;

                public void run() {
                    try {
                        Thread.currentThread().setName("IO NODE " + (nodeIndex + 1));
                        processIoNode(ioNode, toolbox);
                    } catch (final Throwable ex) {
                        ioNodeExceptions[this.threadId] = ex;
                    }
                }
            });
            ioNodeThreads[i].start();
        }
    }

    // ----- From INodeSetLauncher -----

    /**
     * Ожидает окончания выполнения всех потоков данного запускальщика нод.
     *
     * @throws StorageException
     *          выкидывает исключение, если в одном из потоков оно сформировалось.
     */
    @Override
    public void waitFinish() throws StorageException {
        try {
            L.error("wait finish of central...");

            // Joins run central first, then work nodes, then I/O nodes. Failures are checked only
            // after all threads are joined.
            centralNodeThread.join();

            L.error("wait finish of works...");
            for (final Thread workNodeThread : workNodeThreads) {
                workNodeThread.join();
            }

            L.error("wait finish of ios...");
            for (final Thread ioNodeThread : ioNodeThreads) {
                ioNodeThread.join();
            }

            // Отслеживаем исключительные ситуации.
            if (centralNodeException != null) {
                throw new StorageException("Central node Exception", centralNodeException);
            }

            for (final Throwable workNodeException : workNodeExceptions) {
                if (workNodeException != null) {
                    throw new StorageException("Work node Excepion", workNodeException);
                }
            }

            for (final Throwable ioNodeException : ioNodeExceptions) {
                if (ioNodeException != null) {
                    throw new StorageException("I/O node Excepion", ioNodeException);
                }
            }
        }
        catch (final InterruptedException e) {
            // An interrupt during any join is wrapped, and the stored node throwables are then not
            // checked.
            throw new StorageException(e);
        }
    }

    @Override
    public IRunningService getInitialRunningService() throws StorageException {
        // Null when the constructor got no initial service.
        return this.initialRunnedService;
    }

}
