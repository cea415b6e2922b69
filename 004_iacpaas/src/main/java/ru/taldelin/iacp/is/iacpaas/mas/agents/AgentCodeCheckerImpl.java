/*
 * Agent that checks submitted Java class bytecode against package rules and answers each
 * verification request with a report message. Each of the three productions creates its reply
 * through the matching nested result creator, addressed back to the sender. It then runs
 * checkClassCode on every bytecode entry and records the entry in the reply, either as passed or
 * as a format error with the exception message. Agent and template requests go through
 * checkSentCode, which also marks the whole reply successful when all entries pass, while code
 * requests record only per-entry results.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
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
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.utils.bytecode.CodeChecker;

public final class AgentCodeCheckerImpl extends Agent {

    public final static Logger L = LoggerFactory.getLogger(AgentCodeCheckerImpl.class);
    
    static {
        // Runs once, when the class is initialized, and hands this class to the inherited
        // describeAgentProductionsSimple.
        describeAgentProductionsSimple(AgentCodeCheckerImpl.class);
    }

    public AgentCodeCheckerImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public static class VerifyAgentMessageResultCreator extends ResultCreator {
        public VerifyAgentMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }

        public final AgentVerificationHasFinishedMessage.Creator agentVerificationHasFinishedResultMessage;
        {
            // Assigned in an instance initializer, which runs after the ResultCreator constructor,
            // so the factory receives a fully built result creator; the other two creators follow
            // the same pattern.
            agentVerificationHasFinishedResultMessage = new AgentVerificationHasFinishedMessage.Creator(this);
        }
    }
    
    public static class VerifyTemplateMessageResultCreator extends ResultCreator {
        public VerifyTemplateMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }

        public final TemplateVerificationHasFinishedMessage.Creator templateVerificationHasFinishedResultMessage;
        {
            templateVerificationHasFinishedResultMessage = new TemplateVerificationHasFinishedMessage.Creator(this);
        }
    }
    
    public static class VerifyCodeMessageResultCreator extends ResultCreator {
        public VerifyCodeMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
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
        
        // Method references adapt the reply's setters to the EntryResult and EntryError callbacks,
        // so checkSentCode serves agent and template replies alike.
        if (checkSentCode(msg.getBytecodeConcepts(), res::setEntrySuccessful, res::setClassFormatError)) {
            res.setSuccessful();
        }
    }
    
    public void runProduction(VerifyTemplateMessage msg, VerifyTemplateMessageResultCreator rc) throws PlatformException {
        TemplateVerificationHasFinishedMessage res = rc.templateVerificationHasFinishedResultMessage.create(rc.getSender());
        IInforesource verifiedTemplate = msg.getMessageTemplate();
        res.setVerifiedMessageTemplate(verifiedTemplate);
        
        if (checkSentCode(msg.getBytecodeConcepts(), res::setEntrySuccessful, res::setClassFormatError)) {
            res.setSuccessful();
        }
    }
    
    public void runProduction(VerifyCodeMessage msg, VerifyCodeMessageResultCreator rc) throws PlatformException {
        CodeVerificationHasFinishedMessage res = rc.codeVerificationHasFinishedResultMessage.create(rc.getSender());
        res.setVerifiedAgent(msg.getAgent());
        
        for (IConcept c : msg.getCodeEntries()) {
            // Each code entry holds its bytecode in a direct child whose meta is "байткод"; the
            // entry itself supplies only the name that is reported.
            IConcept code = ((IConceptInt) c).getDirectSuccessorByMeta("байткод");
            try {
                // Here entries are named by the concept name, while checkSentCode names them by
                // the blob's own name.
                if (checkClassCode(code)) {
                    res.setEntrySuccessful(c.getName(), (Blob)code.getValue());
                }
            } catch (Throwable t) {
                // Any Throwable from the checker becomes a per-entry error, and the loop goes on
                // to the next entry; the message is passed as is and may be null.
                res.setClassFormatError(c.getName(), (Blob)code.getValue(), t.getMessage());
            }
        }
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Проверка кодов">

    private interface EntryResult {
        void set(String entryName, Blob code) throws PlatformException;
    }

    private interface EntryError {
        void set(String entryName, Blob code, String error) throws PlatformException;
    }

    /**
     * Checks each class sent for verification (named by its blob) and reports it as an element of the
     * reply; true if there were classes and all passed.
     */
    private boolean checkSentCode(IConcept[] bytecodes, EntryResult ok, EntryError bad) throws PlatformException {
        // An empty array yields false, so a request with no code is never reported as successful.
        boolean allOk = bytecodes.length > 0;
        for (IConcept code : bytecodes) {
            Blob b = (Blob) code.getValue();
            try {
                // A pass is reported and skips the allOk reset below.
                if (checkClassCode(code)) {
                    ok.set(b.getName(), b);
                    continue;
                }
            } catch (Throwable t) {
                // String.valueOf turns a missing exception message into the text "null".
                bad.set(b.getName(), b, String.valueOf(t.getMessage()));
            }
            // Reached after a throw or a false result, and a false result is reported to neither
            // callback. For example, three blobs where the second throws give two ok calls, one
            // bad call and a false return.
            allOk = false;
        }
        return allOk;
    }
    
    private boolean checkAgentOrMessageCode(IConceptInt agentOrMessage, boolean isMessage) throws Throwable {
        IConceptInt codes = agentOrMessage.getDirectSuccessor("исполняемый код");
        if (codes != null) {
            IConceptInt[] allCodes = codes.getDirectSuccessors();
            if (allCodes.length > 0) {
                for (IConceptInt someCode : allCodes) {
                    if (!isMessage || !"системный байткод".equals(someCode.getName()))
                        for (IConcept bytecode : someCode.getDirectSuccessorsByMeta("байткод")) {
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

    /**
     * The class may use the packages of ALLOWED_PACKAGES but none of FORBIDDEN_CLASSES (CodeChecker
     * masks); a class that is not one, or that breaks the rule, throws.
     */
    private boolean checkClassCode(IConcept bytecode) throws Throwable {
        // A new CodeChecker is made for each class, so no checker state carries over between
        // entries.
        return new CodeChecker().checkClassPackages(((Blob) bytecode.getValue()).getBytes(), ALLOWED_PACKAGES, FORBIDDEN_CLASSES);
    }

    private static final String[] ALLOWED_PACKAGES = {"java/lang/*", "java/util/*", "java/text/*", "java/math/*",
            "org/slf4j/*", "ru/taldelin/iacp/is/iacpaas/*"};
    private static final String[] FORBIDDEN_CLASSES = {"java/lang/System", "java/lang/Runtime", "java/lang/ProcessBuilder",
            "java/lang/Thread", "java/lang/reflect/*", "ru/taldelin/iacp/is/iacpaas/storage/cache/*"};
    
    // </editor-fold>
}
