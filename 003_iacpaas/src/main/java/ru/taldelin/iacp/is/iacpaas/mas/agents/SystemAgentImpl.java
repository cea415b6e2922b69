/*
 * Handles four kinds of system messages: running an agent, starting a service, asking whether a
 * running service is active, and stopping a running service. Each runProduction overload takes the
 * incoming message and a matching result creator. It passes the real work to
 * SystemAgentToMasFacetImplBridge, together with the MAS facet taken from the toolbox. It then
 * builds its reply through a field of the creator. Run-agent and start-service failures become
 * error or incomplete-info replies, while exceptions from the status and stop calls propagate to
 * the caller.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.IServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.IoAgent;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.RCHolder;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AgentHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.FinishServiceMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GetRunningServiceStatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunServiceMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunningServiceStatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceIsRunningMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

 /**
 * Системный агент
 */
public class SystemAgentImpl extends IoAgent {

	public static final Logger L = LoggerFactory.getLogger(SystemAgentImpl.class);
	
	/**
	 * Result creator for RunAgentMessage; its resultMessage field builds the
	 * AgentHasFinishedMessage reply for both success and error.
	 */
	public static class RunAgentMessageResultCreator extends ResultCreator {
		public final AgentHasFinishedMessage.Creator resultMessage =
				new AgentHasFinishedMessage.Creator(this);

		public RunAgentMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}

	/**
	 * Holds two reply builders: one for a successful start, and one for a finished reply used
	 * whenever the service is refused or fails to start.
	 */
	public static class RunServiceMessageResultCreator extends ResultCreator {
		public final ServiceIsRunningMessage.Creator resultServiceIsRunningMessage =
				new ServiceIsRunningMessage.Creator(this);
		public final ServiceHasFinishedMessage.Creator resultServiceHasFinishedMessage =
				new ServiceHasFinishedMessage.Creator(this);

		public RunServiceMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}

	/**
	 * Builds the finished reply for a stop request, either as interrupted or as not found.
	 */
	public static class FinishServiceMessageResultCreator extends ResultCreator {
		public final ServiceHasFinishedMessage.Creator resultServiceHasFinishedMessage =
				new ServiceHasFinishedMessage.Creator(this);

		public FinishServiceMessageResultCreator(MasFacet mas, IRunningService runningService)
				throws MasException {
			super(mas, runningService);
		}
	}



    /**
     * Builds the reply carrying the boolean status of a running service.
     */
    public static class GetRunningServiceStatusMessageResultCreator extends ResultCreator {
        public final RunningServiceStatusMessage.Creator resultMessage =
                new RunningServiceStatusMessage.Creator(this);

        public GetRunningServiceStatusMessageResultCreator(MasFacet mas, IRunningService runningService)
                throws MasException {
            super(mas, runningService);
        }
    }

	/**
	 * Casts the toolbox's MAS facet to the implementation class the bridge needs; a facet of
	 * another class would throw ClassCastException here.
	 */
	private MasFacetImpl masi() {
		return (MasFacetImpl) IacpaasToolboxImpl.get().mas();
	}
	
	
    /**
     * The reply is created before the attempt so the success and error paths fill the same
     * message. RCHolder receives the result creator from the run, and getRC reads it in either
     * path. Input inforesources are passed as they are, while output, own, own-read and temp ones
     * are converted to generators first.
     */
    public void runProduction(RunAgentMessage msg, RunAgentMessageResultCreator rc)
			throws PlatformException {
		AgentHasFinishedMessage res = rc.resultMessage.create(rc.getSender());
		RCHolder rch = new RCHolder();
		try {
			SystemAgentToMasFacetImplBridge.createAndRunAgent(
					masi(), 
					msg.getAgentName(), 
					msg.getMessage(), 
					msg.getInInforesources(), 
					FundUtils.convertToGenerators(msg.getOutInforesources()), 
					FundUtils.convertToGenerators(msg.getOwnInforesources()), 
					FundUtils.convertToGenerators(msg.getOwnReadInforesources()), 
					FundUtils.convertToGenerators(msg.getTempInforesources()),
					msg.getLog(), 
					msg.getUser(), 
					rch
					);
		} catch (Exception ex) {
			// Any exception, not only PlatformException, is turned into an error reply. The
			// agent's inforesource is looked up by name under this agent's own runningService, and
			// rch holds whatever the run stored before failing.
			res.setErrorRunBlockProduction(ex, 
					SystemAgentToMasFacetImplBridge.getAgentInforesource(masi(), msg.getAgentName(), runningService), 
					msg.getMessage(), rch.getRC());
			return;
		}
		// On success the reply carries the original message and the result creator filled in by
		// the run.
		res.setResult(msg.getMessage(), rch.getRC());

    }

    /**
     * Runs three steps in order: service completeness, solver completeness, then the start. Each
     * failure replies with a finished message carrying the service root and returns, so an
     * incomplete service or solver is never started.
     */
    public void runProduction(RunServiceMessage msg, RunServiceMessageResultCreator rc)
			throws PlatformException {
		// проверяем полноту запускаемого сервиса
		try {
			((IInforesourceInt) msg.getService().getInforesource()).checkCompleteness(MasUtils.getServiceTraverser());
			L.info("Проверка сервиса завершена успешно!");
		} catch (StorageException ex) {
			L.warn("Системный агент не стал запускать сервис, так как обнаружена неполнота сервиса");
			L.warn(ex.toString());
			// The StorageException itself goes into the reply so the sender can see what is
			// incomplete.
			rc.resultServiceHasFinishedMessage.create(rc.getSender()).setIncompleteInfo(ex).
				setServiceRoot(((IServiceInt) msg.getService()).getRoot());
			return;
		}
		// проверяем полноту запускаемого решателя
		try {
			((ISolverInt)msg.getService().getSolver()).getSolverInforesource().
				checkCompleteness(MasUtils.getSolverTraverser());
			L.info("Проверка решателя завершена успешно!");
		} catch (PlatformException ex) {
			L.warn("Системный агент не стал запускать сервис, так как обнаружена неполнота "+
				"декларативного описания решателя (или его агентов)");
			L.warn(ex.toString());
			// Same reply shape as the service check, but here any PlatformException from the
			// solver or its agents is caught.
			rc.resultServiceHasFinishedMessage.create(rc.getSender()).setIncompleteInfo(ex).
				setServiceRoot(((IServiceInt) msg.getService()).getRoot());
			return;
		}
		// запускаем сервис
		IRunningService rs;
		try {
			// The system agent's own running service is passed along with the requested service
			// and user.
			rs = SystemAgentToMasFacetImplBridge.runService(masi(), msg.getService(), msg.getUser(), runningService);
			L.info("Системный агент запустил сервис.");
		} catch (PlatformException ex) {
			L.info("Системный агент не стал запускать сервис в связи с возниконовение ошибки:");
			L.info(ex.toString());
			rc.resultServiceHasFinishedMessage.create(rc.getSender()).
				setErrorWithInfo("ошибка при запуске сервиса", ex).
				setServiceRoot(((IServiceInt) msg.getService()).getRoot());
			return;
		}
		// After a successful start the reply names the inforesource of the new running service.
		IInforesourceInt rsIr = ((IRunningServiceInt)rs).getInforesource();
		ServiceIsRunningMessage res = rc.resultServiceIsRunningMessage.create(rc.getSender()).
			setRunningService(rsIr);
		// Walks from the running service through its single "сервис" link to the service concept,
		// then back to a predecessor with meta "сервисы в разделе". When no such predecessor
		// exists, the reply is left without a section name.
		IConceptInt servicesInSectionHead = rsIr.getSingleLinkedSuccessorByPath("сервис"). // рядом с каждым РС есть только один
			getDirectPredecessorByMeta("сервисы в разделе");
		if (servicesInSectionHead != null) {
			res.setSectionName(servicesInSectionHead.
				getDirectSuccessorByMeta("раздел").getName());
		}
		// Only logs; the reply was already created through the creator above.
		L.info("Отправляется сообщение о запуске сервиса.");

    }

    public void runProduction(GetRunningServiceStatusMessage msg, GetRunningServiceStatusMessageResultCreator rc) throws PlatformException {
        // The bridge's boolean is copied into the reply unchanged, and a PlatformException from
        // the lookup is not caught here.
        boolean runningServiceStatus = SystemAgentToMasFacetImplBridge.getRunningServisStatus(masi(), msg.getRunningService());
        rc.resultMessage.create(rc.getSender()).setStatus(runningServiceStatus);
    }

    public void runProduction(FinishServiceMessage msg, FinishServiceMessageResultCreator rc)
			throws PlatformException {
		long rsId = msg.getRunningServiceId();
		// Looks up the running service by id; null means no running service has that id.
		IRunningService runningService = SystemAgentToMasFacetImplBridge.getRunningService(masi(), rsId);
		L.trace("СИС АГЕНТ ОСТАНАВЛИВАЕНТ СЕРВИС c id ир = " + rsId);
		if (runningService != null) {
			L.trace("СИС АГЕНТ ОСТАНАВЛИВАЕНТ СЕРВИС с именем = " + ((IRunningServiceInt) runningService).getInforesource().getName());
			// The service concept is read before stopRunningService is called and is then sent as
			// the service root in the interrupted reply.
			IConcept service = ((IRunningServiceInt)runningService).getInforesource().
					getSingleLinkedSuccessorByPath("сервис");
			SystemAgentToMasFacetImplBridge.stopRunningService(masi(), rsId);
			L.info("Остановка работающего сервиса инициирована успешно!");
			rc.resultServiceHasFinishedMessage.create(rc.getSender()).setInterrupted().setServiceRoot(service);
		} else {
			L.info("Остановка работающего сервиса не выполнена - отсутствует указанный сервис!");
			// The not-found reply carries no service root.
			rc.resultServiceHasFinishedMessage.create(rc.getSender()).setNotFound();
		}

    }

	public SystemAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}
	
	static {
		// Passes this class to describeAgentProductionsSimple once, when the class is loaded.
		describeAgentProductionsSimple(SystemAgentImpl.class);
	}
}
