/*
 * Implements the system agent, which serves four message types through overloaded runProduction
 * methods: run an agent, run an authority, query an authority's status, and finish a running
 * authority. Each production delegates the work to SystemAgentToMasFacetImplBridge, passing the
 * MasFacetImpl obtained from masi(). It then answers the sender through the creators held by the
 * matching nested ResultCreator. A failure to start an agent or an authority is sent back as an
 * error reply. A failed or impossible stop is only logged, and a status query lets its exceptions
 * propagate.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningAuthority;
import ru.taldelin.iacp.is.iacpaas.mas.IoAgent;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AgentHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AuthorityHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AuthorityIsRunningMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.FinishAuthorityMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GetRunningAuthorityStatusMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunAuthorityMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunningAuthorityStatusMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Системный агент
 */
public class SystemAgentImpl extends IoAgent {
	public static final Logger L = LoggerFactory.getLogger(SystemAgentImpl.class);

    static {
        describeAgentProductionsSimple(SystemAgentImpl.class);
    }

    public SystemAgentImpl(IRunningAuthority ra, IInforesource agent) {
        super(ra, agent);
    }

    /**
     * Each nested ResultCreator exposes only the creators for the messages its production may
     * send.
     */
    public static class RunAgentMessageResultCreator extends ResultCreator {
        public final AgentHasFinishedMessage.Creator resultMessage = new AgentHasFinishedMessage.Creator(this);

        public RunAgentMessageResultCreator(MasFacet mas, IRunningAuthority ra) throws MasException {
            super(mas, ra);
        }
    }

    /**
     * This creator holds two creators because a launched authority gets a running reply, while a
     * rejected one gets a finished reply carrying the error.
     */
    public static class RunAuthorityMessageResultCreator extends ResultCreator {
        public final AuthorityIsRunningMessage.Creator resultAuthorityIsRunningMessage = new AuthorityIsRunningMessage.Creator(this);
        public final AuthorityHasFinishedMessage.Creator resultAuthorityHasFinishedMessage = new AuthorityHasFinishedMessage.Creator(this);

        public RunAuthorityMessageResultCreator(MasFacet mas, IRunningAuthority ra) throws MasException {
            super(mas, ra);
        }
    }

    public static class FinishAuthorityMessageResultCreator extends ResultCreator {
        public final AuthorityHasFinishedMessage.Creator resultAuthorityHasFinishedMessage = new AuthorityHasFinishedMessage.Creator(this);

        public FinishAuthorityMessageResultCreator(MasFacet mas, IRunningAuthority ra) throws MasException {
            super(mas, ra);
        }
    }

    public static class GetRunningAuthorityStatusMessageResultCreator extends ResultCreator {
        public final RunningAuthorityStatusMessage.Creator resultMessage = new RunningAuthorityStatusMessage.Creator(this);

        public GetRunningAuthorityStatusMessageResultCreator(MasFacet mas, IRunningAuthority ra) throws MasException {
            super(mas, ra);
        }
    }

    /**
     * запуск агентов
     * @param msg
     * @param rc
     * @throws PlatformException
     */
    public void runProduction(RunAgentMessage msg, RunAgentMessageResultCreator rc) throws PlatformException {
        // The reply is created before the launch so that the error path and the success path both
        // fill the same message.
        AgentHasFinishedMessage res = rc.resultMessage.create(rc.getSender());
        ResultCreator result;
        try {
            // The out and own inforesources are converted to generators before being passed; the
            // in inforesources are passed as they are.
            result = SystemAgentToMasFacetImplBridge.createAndRunAgent(
                masi(),
                msg.getAgentName(),
                msg.getMessage(),
                msg.getInInforesources(),
                MasUtils.convertToGenerators(msg.getOutInforesources()),
                MasUtils.convertToGenerators(msg.getOwnInforesources()),
                msg.getLog()
            );
        } catch (Exception ex) {
            // Any exception, not only PlatformException, is caught. The reply then records the
            // exception, the agent's inforesource looked up by name and the original message. The
            // return skips setResult, so one reply never carries both an error and a result.
            res.setErrorRunBlockProduction(
                ex,
                SystemAgentToMasFacetImplBridge.getAgentInforesource(masi(), msg.getAgentName(), runningAuthority),
                msg.getMessage()
            );
            return;
        }
        // On success the reply pairs the original message with the result creator returned by the
        // bridge.
        res.setResult(msg.getMessage(), result);
    }

    /**
     * запуск полномочий
     * @param msg
     * @param rc
     * @throws PlatformException
     */
    public void runProduction(RunAuthorityMessage msg, RunAuthorityMessageResultCreator rc) throws PlatformException {
        try {
            // The completeness check comes first. If it throws, runAuthority is never called and
            // the catch below sends the error reply instead.
            msg.getAuthority().getServiceInfo().getServiceInforesource()
                .checkCompleteness(MasUtils.getServiceTraverser());
            IRunningAuthority ra = SystemAgentToMasFacetImplBridge.runAuthority(masi(), msg.getAuthority(), runningAuthority);
            
            L.info("Проверка сервиса завершена успешно!");
            
            // The running message is created before the domain lookup, so the sender gets it even
            // when the lookup below fails.
            AuthorityIsRunningMessage mm = rc.resultAuthorityIsRunningMessage
                    .create(rc.getSender()).setRunningAuthority(ra.getInforesource());
            try {
                // The domain name is found by walking the graph: follow the "полномочие" link,
                // step back by the meta "полномочия в ПО", then step forward by the meta
                // "предметная область".
                mm.setDomainName(ra.getInforesource().goToULink("полномочие")
                                              .previousByMeta("полномочия в ПО")
                                              .nextByMeta("предметная область")
                                              .getName());
            } catch (PlatformException dex) {
                // A failed lookup is only logged, leaving the running message without a domain
                // name.
                L.warn("Не удалось определить предметную область запущенного полномочия.", dex);
            }
            L.info("Системный агент запустил полномочие.");
            
        } catch (PlatformException ex) {
        	// A PlatformException from runAuthority also lands in this block, and it gets the same
        	// finished reply carrying the error and the authority root.
        	L.info("Системный агент не стал запускать полномочие, так как обнаружена неполнота декларативного описания сервиса (или его агентов):");
            L.info(ex.toString());
            rc.resultAuthorityHasFinishedMessage.create(rc.getSender()).setErrorInfo(ex).setAuthorityRoot(msg.getAuthority().getRoot());
        }
    }

    public void runProduction(GetRunningAuthorityStatusMessage msg, GetRunningAuthorityStatusMessageResultCreator rc) throws PlatformException {
        // There is no catch here, so any exception from the bridge propagates to the caller, and
        // no status reply is sent.
        boolean rs = SystemAgentToMasFacetImplBridge.getRunningAuthorityStatus(masi(), msg.getRunningAuthority());
        rc.resultMessage.create(rc.getSender()).setStatus(rs);
    }

    public void runProduction(FinishAuthorityMessage msg, FinishAuthorityMessageResultCreator rc) throws PlatformException {
        try {
            // The root concept is fetched before the stop call so that the interrupted reply can
            // carry it.
            IConcept rootConcept = SystemAgentToMasFacetImplBridge.getAuthorityConcept(masi(), msg.getRunningAuthorityId());
            // A false result means no such running authority exists. That case is only logged, and
            // the sender receives no reply.
            if (SystemAgentToMasFacetImplBridge.stopRunningAuthority(masi(), msg.getRunningAuthorityId())) {

            	L.info("Остановка работающего полномочия завершена успешно!");

                rc.resultAuthorityHasFinishedMessage.create(rc.getSender())
                        .setInterrupted().setAuthorityRoot(rootConcept);
            } else {
            	L.info("Остановка работающего полномочия не выполнена - отсутствует указанное полномочие!");
            }
        } catch (StorageException e) {
        	// The StorageException itself is not logged or returned, and no reply is sent.
        	L.info("Обнаружена неизвестная ошибка при остановке работающего полномочия.");
        }

    }

    /**
     * Each production passes this result to the bridge methods. The cast assumes the toolbox's mas
     * facet is a MasFacetImpl, so any other type fails with ClassCastException.
     */
    private MasFacetImpl masi() {
        return (MasFacetImpl) IacpaasToolboxImpl.get().mas();
    }
}
