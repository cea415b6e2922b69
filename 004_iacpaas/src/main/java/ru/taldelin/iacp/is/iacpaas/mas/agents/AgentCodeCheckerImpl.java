package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningAuthority;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AgentVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.CodeVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TemplateVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyAgentMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyCodeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyTemplateMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;

public final class AgentCodeCheckerImpl extends Agent {

    public final static Logger L = LoggerFactory.getLogger(AgentCodeCheckerImpl.class);
    
    static {
        describeAgentProductionsSimple(AgentCodeCheckerImpl.class);
    }

    public AgentCodeCheckerImpl(IRunningAuthority runningAuthority, IInforesource agentInforesource) {
        super(runningAuthority, agentInforesource);
    }

    public static class VerifyAgentMessageResultCreator extends ResultCreator {
        public VerifyAgentMessageResultCreator(MasFacet mas, IRunningAuthority runningAuthority) throws MasException {
            super(mas, runningAuthority);
        }

        public final AgentVerificationHasFinishedMessage.Creator agentVerificationHasFinishedResultMessage;
        {
            agentVerificationHasFinishedResultMessage = new AgentVerificationHasFinishedMessage.Creator(this);
        }
    }
    
    public static class VerifyTemplateMessageResultCreator extends ResultCreator {
        public VerifyTemplateMessageResultCreator(MasFacet mas, IRunningAuthority runningAuthority) throws MasException {
            super(mas, runningAuthority);
        }

        public final TemplateVerificationHasFinishedMessage.Creator templateVerificationHasFinishedResultMessage;
        {
            templateVerificationHasFinishedResultMessage = new TemplateVerificationHasFinishedMessage.Creator(this);
        }
    }
    
    public static class VerifyCodeMessageResultCreator extends ResultCreator {
        public VerifyCodeMessageResultCreator(MasFacet mas, IRunningAuthority runningAuthority) throws MasException {
            super(mas, runningAuthority);
        }

        public final CodeVerificationHasFinishedMessage.Creator codeVerificationHasFinishedResultMessage;
        {
            codeVerificationHasFinishedResultMessage = new CodeVerificationHasFinishedMessage.Creator(this);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Продукции">
    
    public void runProduction(VerifyAgentMessage msg, VerifyAgentMessageResultCreator rc) throws PlatformException {
        AgentVerificationHasFinishedMessage res = rc.agentVerificationHasFinishedResultMessage.create(rc.getSender());
        IInforesource verifiedAgent = msg.getAgent();
        res.setVerifiedAgent(verifiedAgent);
        
        try {
            if (checkAgentOrMessageCode(verifiedAgent.getAxiom(), false)) {
                res.setSuccessful();
            }
        } catch (Throwable t) {
            res.setClassFormatError(t.getMessage());
        }
    }
    
    public void runProduction(VerifyTemplateMessage msg, VerifyTemplateMessageResultCreator rc) throws PlatformException {
        TemplateVerificationHasFinishedMessage res = rc.templateVerificationHasFinishedResultMessage.create(rc.getSender());
        IInforesource verifiedTemplate = msg.getMessageTemplate();
        res.setVerifiedMessageTemplate(verifiedTemplate);
        
        try {
            if (checkAgentOrMessageCode(verifiedTemplate.getAxiom(), true)) {
                res.setSuccessful();
            }
        } catch (Throwable t) {
            res.setClassFormatError(t.getMessage());
        }
    }
    
    public void runProduction(VerifyCodeMessage msg, VerifyCodeMessageResultCreator rc) throws PlatformException {
        CodeVerificationHasFinishedMessage res = rc.codeVerificationHasFinishedResultMessage.create(rc.getSender());
        res.setVerifiedAgent(msg.getAgent());
        
        for (IConcept c : msg.getCodeEntries()) {
            IConcept code = c.nextByMeta("байткод");
            try {
                if (checkClassCode(code)) {
                    res.setEntrySuccessful(c.getName(), (Blob)code.getValue());
                }
            } catch (Throwable t) {
                res.setClassFormatError(c.getName(), (Blob)code.getValue(), t.getMessage());
            }
        }
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Проверка кодов">
    
    private boolean checkAgentOrMessageCode(IConcept agentOrMessage, boolean isMessage) throws Throwable {
        IConcept codes = agentOrMessage.next("код");
        if (codes != null) {
            IConcept[] allCodes = codes.getChildren();
            if (allCodes.length > 0) {
                for (IConcept someCode : allCodes) {
                    if (!isMessage || !"системный байткод".equals(someCode.getName()))
                        for (IConcept bytecode : someCode.nextSetByMeta("байткод")) {
                            if (!checkClassCode(bytecode)) {
                                return false;
                            }
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Bytecode is not actually verified; every class is accepted.
    private boolean checkClassCode(IConcept bytecode) throws Throwable {
        return true;
    }
    
    // </editor-fold>
}
