/*
 * Runs a whole node set inside one process: a central node, one work node and any number of I/O
 * nodes, each on its own thread, all sharing one MasFacetImpl. The constructor runs the initial
 * authority and builds the central and work connectors. createIoNode then adds I/O agents with
 * their connectors, and must be called before launch, which starts one thread for each node known
 * at that moment. Each thread records any Throwable in a slot of a shared array instead of letting
 * it escape, and waitFinish joins every thread and rethrows the first recorded failure wrapped in
 * a StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.CentralNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.IoNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.mas.launcher.standalone.WorkNodeConnectorStandalone;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public final class ThreadedStandaloneNodeSetLauncher extends NodeSetLauncherUtils implements INodeSetLauncher {
    
    private final CentralNodeConnectorStandalone centralNode;
    private final WorkNodeConnectorStandalone workNode;
    /**
     * Not final because createIoNode replaces it with a copy one element longer; launch reads its
     * length to size the thread and exception arrays.
     */
    private IoNodeConnectorStandalone[] ioNodes;
    private final MasFacetImpl mas;
    /**
     * Null when the launcher was built without an initial authority; runAuthority(IAuthority)
     * passes it on as the parent, and with assertions on that call then fails.
     */
    private final IRunningAuthority initialRunnedAuthority;
    
    private Thread centralNodeThread;
    private Thread workNodeThread;
    private Thread[] ioNodeThreads;
    
    /**
     * Constructs new set of nodes and runs the initial authority.
     * 
     * @throws PlatformException 
     */
    public ThreadedStandaloneNodeSetLauncher(MasFacetImpl mas, IAuthority initialAuthority) throws PlatformException {
        assert mas != null;
        this.mas = mas;
        // The initial authority is run through mas before any connector exists, with no parent.
        if (initialAuthority != null)
            initialRunnedAuthority = mas.runAuthority(initialAuthority, null);
        else
            initialRunnedAuthority = null;
        
        this.centralNode = new CentralNodeConnectorStandalone();
        // The work node connector takes the central one, so the central connector has to be
        // created first.
        this.workNode = new WorkNodeConnectorStandalone(centralNode);
        this.ioNodes = new IoNodeConnectorStandalone[0];
    }
    
    public IRunningAuthority runAuthority(IAuthority authority) throws PlatformException {
        // Uses the initial authority as parent, so authorities started this way hang under it.
        return runAuthority(authority, initialRunnedAuthority);
    }

    public IRunningAuthority runAuthority(IAuthority authority, IRunningAuthority parentAuthority) throws PlatformException {
        assert authority != null;
        assert parentAuthority != null;
        return mas.runAuthority(authority, parentAuthority);
    }

    public <T extends IoAgent> T createIoNode(String ioAgentName, IRunningAuthority runningAuthority) throws PlatformException {
        assert runningAuthority != null;
        IoAgent ioAgent = (IoAgent) mas.createAgentImpl(ioAgentName, runningAuthority, true);
        IoNodeConnectorStandalone ioNode = new IoNodeConnectorStandalone(centralNode, ioAgent);
        // Grows the array by one: with two I/O nodes already present, ion has length 3, the old
        // two are copied to indexes 0 and 1, and the new connector goes to index 2.
        IoNodeConnectorStandalone[] ion = new IoNodeConnectorStandalone[ioNodes.length + 1];
        System.arraycopy(ioNodes, 0, ion, 0, ioNodes.length);
        ion[ion.length-1] = ioNode;
        ioNodes = ion;
        // Unchecked cast: the caller's T decides the type, and a mismatch fails with
        // ClassCastException where the result is used.
        return (T) ioAgent;
    }
    
    /**
     * Threads initialization.
     */
    @Override
    public void launch() {
        final IacpaasToolbox toolbox = IacpaasToolboxImpl.get();
        
        centralNodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("CENTRAL NODE");
                    try {
                        processCentralNode(centralNode, toolbox, mas);
                    } finally {
                        // Runs whether processing ends normally or throws, so the static connector
                        // is released before the error is stored.
                        CentralNodeConnector.free();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // Slot 0 holds the central node's failure and slot 1 the work node's;
                    // waitFinish reads them only after join, which makes these writes visible to
                    // the waiting thread.
                    exceptions[0] = ex;
                }
            }
        });
        
        centralNodeThread.start();
        
        workNodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("WORK NODE");
                    try {
                        processWorkNode(workNode, toolbox);
                    } finally {
                        WorkNodeConnector.free();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    exceptions[1] = ex;
                }
            }
        });
        workNodeThread.start();
        
        // Sized from ioNodes as it is now, so I/O nodes added after launch get no thread.
        ioNodeThreads = new Thread[ioNodes.length];
        ioNodeExceptions = new Throwable[ioNodes.length];
        
        for (int i = 0; i < ioNodes.length; i++) {
            final IoNodeConnectorStandalone ioNode = ioNodes[i];
            final int fi = i;
            ioNodeThreads[i] = new Thread(new Runnable() {
                // Copies the loop index so each thread writes only its own slot of
                // ioNodeExceptions.
                public final int threadId = fi;
                @Override
                public void run() {
                    try {
                        Thread.currentThread().setName("IO NODE - " + fi);
                        processIoNode(ioNode, toolbox);
                    } catch (Throwable ex) {
                        // Unlike the central and work threads, an I/O failure is only stored, not
                        // printed, and no connector is freed here.
                        ioNodeExceptions[threadId] = ex;
                    }
                }
            });
            ioNodeThreads[i].start();
        }
    }
    
    /**
     * Ожидание завершения нитей.
     * 
     * @throws StorageException
     */
    @Override
    public void waitFinish() throws StorageException {
        try {
            // launch must have run first; before it the thread fields are null.
            centralNodeThread.join();
            workNodeThread.join();
            // All threads are joined before any error is inspected, so one failing node does not
            // cut short the wait for the others.
            for (Thread t : ioNodeThreads) t.join();
            // Errors are checked in a fixed order: central, then work, then I/O nodes by index;
            // only the first one found is thrown, and the rest are dropped.
            if (exceptions[0] != null)
                throw new StorageException("Central node Exception", exceptions[0]);
            if (exceptions[1] != null)
                throw new StorageException("Work node Exception", exceptions[1]);
            for (Throwable ex : ioNodeExceptions) 
                if (ex != null)
                    throw new StorageException("I/O node Excepion", ex);
        } catch (InterruptedException e) {
            // An interrupt while joining is wrapped as well, and the threads not yet joined are
            // left running.
            throw new StorageException(e);
        }
    }
    
    private final Throwable[] exceptions = new Throwable[2];
    private Throwable[] ioNodeExceptions;

    @Override
    public IRunningAuthority getInitialRunningAuthority() throws StorageException {
        return initialRunnedAuthority;
    }
}
