package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IkbiMasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class RunAgentMessage extends Message {
    public final static String section = Names.MAS_SECTION_FULL_NAME, messageName = "Запустить агент";
    public RunAgentMessage(IInforesource messageInforesource, IkbiMasFacet mas) {super(messageInforesource, mas);}

    public RunAgentMessage setAgentName(String agentName) throws StorageException {
        msgGen().generateWithValue("название агента", agentName);
        return this;
    }
    
    public String getAgentName() throws StorageException {
        return (String)messageInforesource.gotoByMeta("название агента").getValue();
    }
    
    public RunAgentMessage setMessage(Message msg) throws StorageException {
        msgGen().generateULink("сообщение", msg.getInforesource());
        return this;
    }
    
    public IInforesource getMessage() throws StorageException {
        return messageInforesource.gotoByMetaULink("сообщение").getInforesource();
    }
    
    /**
     * Reuses an existing "контекст" node and creates it only on first use, so the log link and any
     * added inforesources share one context.
     */
    public RunAgentMessage setLog(IInforesource logInforesource) throws StorageException {
        IConceptGenerator context = (IConceptGenerator) msgGen().next("контекст");
        if (context == null) {
            context = msgGen().generateCopy("контекст");
        }
        context.generateULink("лог", logInforesource);
        return this;
    }
    
    public IInforesource getLog() throws StorageException {
        // The path goes through "контекст", so this finds only a log written by setLog.
        return messageInforesource.gotoByMetaULink("контекст/лог").getInforesource();
    }
    
    /**
     * A null inforesource is skipped and the message is returned unchanged. The context node and
     * the group node named by path are each created once and then reused, so repeated calls append
     * to the same group.
     */
    private RunAgentMessage addInforesourceForProcessing(String path, IInforesource inforesource) throws StorageException {
        if (inforesource != null) {
            IConceptGenerator context = (IConceptGenerator) msgGen().next("контекст");
            if (context == null) {
                context = msgGen().generateCopy("контекст");
            }
            IConceptGenerator someIrs = (IConceptGenerator) context.next(path);
            if (someIrs == null) {
                someIrs = context.generateCopy(path);
            }
            // Links the inforesource's axiom. The getters read it back through each child's
            // getInforesource.
            someIrs.generateLink("инфоресурс", inforesource.getAxiom());
        }
        return this;
    }
    
    /**
     * Добавить инфоресурс для обработки (из числа входных для полномочия)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addInInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("входные инфоресурсы", inforesource);
    }
    
    /**
     * Добавить инфоресурс для обработки (из числа выходных для полномочия)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addOutInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("выходные инфоресурсы", inforesource);
    }
    
    /**
     * Добавить инфоресурс для обработки (из собственных для полномочия)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addOwnInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("собственные инфоресурсы", inforesource);
    }
    
    /**
     * Returns one entry per child of "контекст/<path>", in child order.
     */
    private IInforesource[] getInforesourceForProcessing(String path) throws StorageException {
        try {
            IConcept[] ins = messageInforesource.gotoByMeta("контекст/"+path).getChildren();
            IInforesource[] res = new IInforesource[ins.length];
            for (int i=0; i<ins.length; i++)
                res[i] = ins[i].getInforesource();
            return res;
        }
        catch (NullPointerException ex) {
            return new IInforesourceInt[0];
        }
    }
    
    public IInforesource[] getInInforesources() throws StorageException {
        return getInforesourceForProcessing("входные инфоресурсы");
    }
    
    public IInforesource[] getOutInforesources() throws StorageException {
        return getInforesourceForProcessing("выходные инфоресурсы");
    }
    
    public IInforesource[] getOwnInforesources() throws StorageException {
        return getInforesourceForProcessing("собственные инфоресурсы");
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName);}
        public RunAgentMessage create(AgentPtr agent) throws MasException { return (RunAgentMessage) createInt(agent); }
    }    
}
