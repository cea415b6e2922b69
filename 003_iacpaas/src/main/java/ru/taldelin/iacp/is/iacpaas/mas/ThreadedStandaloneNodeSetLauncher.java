/*
 * Runs a whole node set in one process, each node on its own thread: one central node,
 * MasBootstrapper.workNodeCount work nodes sharing the central connector, and any IO nodes added
 * by createIoNode. Calls go in order: construct the launcher, call createIoNode for each UI agent,
 * call launch to start all threads, then call waitFinish to join them. Construction may grant
 * access to an initial service and start it as the default parent. Each thread saves any Throwable
 * in its own slot. Once all threads have ended, waitFinish rethrows the first saved Throwable,
 * checking central, then work, then IO nodes, wrapped in StorageException.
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
 * Agent starter (combination of end-to-end nodes)
 */
public final class ThreadedStandaloneNodeSetLauncher extends NodeSetLauncherUtils implements INodeSetLauncher {

	private final CentralNodeConnectorStandalone centralNode;
	private final WorkNodeConnectorStandalone[] workNodes;
	/**
	 * Not final because createIoNode replaces it with a longer copy; launch sizes the IO thread
	 * arrays from its length at that moment, so only IO nodes created before launch get threads.
	 */
	private IoNodeConnectorStandalone[] ioNodes;
	private final MasFacetImpl mas;

	private Thread centralNodeThread;
	private Thread[] workNodeThreads;
	private Thread[] ioNodeThreads;
	/**
	 * Written by node threads and read by waitFinish only after join, which makes the writes
	 * visible to the waiting thread.
	 */
	private Throwable centralNodeException;
	private Throwable[] workNodeExceptions;
	private Throwable[] ioNodeExceptions;
	private final IRunningService initialRunnedService;


	public ThreadedStandaloneNodeSetLauncher(MasFacetImpl mas, IService initialService, IConcept user) throws PlatformException {
		assert mas != null;
		this.mas = mas;

		if (initialService != null){
			mas.grantAccessToServiceAndComponents(user, initialService);
			// The running initial service becomes the parent used by the two-argument runService;
			// without an initial service it stays null.
			initialRunnedService = mas.runService(initialService, user, null);
		} else {
			initialRunnedService = null;
		}
		
		this.centralNode = new CentralNodeConnectorStandalone();
		ioNodes = new IoNodeConnectorStandalone[0];
		L.trace("Число WORK-NODEs: " + MasBootstrapper.workNodeCount);
		this.workNodes = new WorkNodeConnectorStandalone[MasBootstrapper.workNodeCount];
		for (int wnc = 0; wnc < MasBootstrapper.workNodeCount; wnc++) {
			this.workNodes[wnc] = new WorkNodeConnectorStandalone(centralNode);
		}
	}

	/**
	 * Precondition: the launcher was built with an initial service, because the overload below
	 * asserts a non-null parent.
	 */
	public IRunningService runService(IService service, IConcept user) throws PlatformException{
		return runService(service, user, initialRunnedService);
	}
	
	public IRunningService runService(IService service, IConcept user, IRunningService parentService) throws PlatformException{
		assert service != null;
		assert parentService != null;
		return mas.runService(service, user, parentService);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IoAgent> T createIoNode(String ioAgentName, IRunningService runningService) throws PlatformException {
		assert runningService != null;

		// When the running service already has a UI view inforesource, the IO agent is restored
		// from it instead of being created.
		IInforesource prevUiView = runningService.getUiView();
		IoAgent ioAgent;
		if (prevUiView == null){
			ioAgent = (IoAgent) mas.createAgentImpl(ioAgentName, runningService, true);
		} else {
			ioAgent = (IoAgent) mas.restoreAgent((IInforesourceInt)prevUiView, runningService);
		}

		IoNodeConnectorStandalone ioNode = new IoNodeConnectorStandalone(centralNode, ioAgent);

		// ioNodes.push(ioNode)
		IoNodeConnectorStandalone[] newIoNodes = new IoNodeConnectorStandalone[ioNodes.length + 1];
		System.arraycopy(ioNodes, 0, newIoNodes, 0, ioNodes.length);
		newIoNodes[newIoNodes.length - 1] = ioNode;
		ioNodes = newIoNodes;

		// The cast to T is unchecked here; a wrong T fails with ClassCastException where the
		// caller assigns the result.
		return (T) ioAgent;
	}

	public void launch() {
		final IacpaasToolbox toolbox = IacpaasToolboxImpl.get();

		// The central and work threads free their connector singleton in finally, so it is
		// released even when processing throws, then print and save the Throwable; IO threads only
		// save it.
		centralNodeThread = new Thread(() -> {
			try {
				Thread.currentThread().setName("CENTRAL NODE");
				try {
					processCentralNode(centralNode, toolbox, mas);
				} finally {
					CentralNodeConnector.free();
				}
			} catch (final Throwable ex) {
				ex.printStackTrace();
				centralNodeException = ex;
			}
		});
		centralNodeThread.start();

		workNodeThreads = new Thread[workNodes.length];
		workNodeExceptions = new Throwable[workNodes.length];
		for (int i = 0; i < workNodes.length; i++) {
			final WorkNodeConnectorStandalone workNode = workNodes[i];
			final int index = i;
			workNodeThreads[i] = new Thread(() -> {
				try {
					// Thread names are 1-based: index 0 is named "WORK NODE 1".
					Thread.currentThread().setName("WORK NODE " + (index+1));
					try {
						processWorkNode(workNode, toolbox);
					} finally {
						WorkNodeConnector.free();
					}
				} catch (final Throwable ex) {
					ex.printStackTrace();
					workNodeExceptions[index] = ex;
				}
			});
			workNodeThreads[i].start();
		}

		ioNodeThreads = new Thread[ioNodes.length];
		ioNodeExceptions = new Throwable[ioNodes.length];
		for (int i = 0; i < ioNodes.length; i++) {
			final IoNodeConnectorStandalone ioNode = ioNodes[i];
			final int index = i;
			ioNodeThreads[i] = new Thread(new Runnable() {
				public final int threadId = index;
				@Override
				public void run() {
					try {
						Thread.currentThread().setName("IO NODE " + (index+1));
						processIoNode(ioNode, toolbox);
					} catch (final Throwable ex) {
						ioNodeExceptions[threadId] = ex;
					}
				}
			});
			ioNodeThreads[i].start();
		}
	}

	public void waitFinish() throws StorageException {
		try {
			L.error("wait finish of central...");
			// Joins central, then work, then IO threads, so any failure is reported only after
			// every thread has ended.
			centralNodeThread.join();

			L.error("wait finish of works...");
			for (Thread workNodeThread : workNodeThreads) {
				workNodeThread.join();
			}

			L.error("wait finish of ios...");
			for (Thread ioNodeThread : ioNodeThreads) {
				ioNodeThread.join();
			}


			// Only the first saved failure is rethrown; any others stay in their slots.
			if (centralNodeException != null) {
				throw new StorageException("Central node Exception", centralNodeException);
			}

			for (Throwable workNodeException : workNodeExceptions) {
				if (workNodeException != null) {
					throw new StorageException("Work node Excepion", workNodeException);
				}
			}

			for (Throwable ioNodeException : ioNodeExceptions) {
				if (ioNodeException != null) {
					throw new StorageException("I/O node Excepion", ioNodeException);
				}
			}

		} catch (InterruptedException e) {
			throw new StorageException(e);
		}
	}
	
	public IRunningService getInitialRunningService() throws StorageException {
		return initialRunnedService;
	}

}
