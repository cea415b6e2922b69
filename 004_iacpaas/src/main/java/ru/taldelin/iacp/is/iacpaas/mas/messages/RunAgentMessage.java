package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * Сообщение системному агенту о запуске агента во временном запущенном сервисе, построенном из
 * перечисленных в сообщении инфоресурсов.
 */
public class RunAgentMessage extends Message {
    public final static String section = Names.CORE_FOLDER_FULL_NAME, messageName = "Запустить агент";
    public RunAgentMessage(IInforesource messageInforesource, MasFacet mas) {super(messageInforesource, mas);}

    public RunAgentMessage setAgentName(String agentName) throws StorageException {
        msgGen().generateWithValue("название агента", agentName);
        return this;
    }

    public String getAgentName() throws StorageException {
        return (String) messageInforesource.getSuccessorByMeta("название агента", this).getValue();
    }

    public RunAgentMessage setMessage(Message msg) throws StorageException {
        msgGen().generateULink("сообщение", msg.getInforesource());
        return this;
    }

    public IInforesource getMessage() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("сообщение", this).getInforesource();
    }

    public RunAgentMessage setUser(IConcept user) throws StorageException {
        msgGen().generateULink("пользователь", user);
        return this;
    }

    public IConcept getUser() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByPath("пользователь", this);
    }

    /**
     * Понятие "контекст" создаётся при первом обращении и далее переиспользуется, поэтому лог и
     * инфоресурсы для обработки находятся в одном контексте.
     */
    private IConceptGenerator getContext() throws StorageException {
        IConcept context = msgGen().getDirectSuccessor("контекст", this);
        return context == null ? msgGen().generateCopy("контекст") : context.getGenerator(this);
    }

    public RunAgentMessage setLog(IInforesource logInforesource) throws StorageException {
        getContext().generateULink("лог", logInforesource);
        return this;
    }

    public RunAgentMessage setLsdIr(IInforesource lsdInforesource) throws StorageException {
        getContext().generateULink("ЛСД", lsdInforesource);
        return this;
    }

    public IInforesource getLog() throws StorageException {
        // Путь идёт через "контекст", поэтому находится только лог, записанный setLog.
        return messageInforesource.getSingleLinkedSuccessorByPath("контекст / лог", this).getInforesource();
    }

    /**
     * null пропускается. Группа с именем path создаётся один раз, повторные вызовы дополняют её.
     */
    private RunAgentMessage addInforesourceForProcessing(String path, IInforesource inforesource) throws StorageException {
        if (inforesource != null) {
            IConceptGenerator context = getContext();
            IConcept someIrs = context.getDirectSuccessor(path, this);
            (someIrs == null ? context.generateCopy(path) : someIrs.getGenerator(this))
                    .generateLink("инфоресурс", inforesource);
        }
        return this;
    }

    /**
     * Добавить инфоресурс для обработки (из числа входных)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addInInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("входные инфоресурсы", inforesource);
    }

    /**
     * Добавить инфоресурс для обработки (из числа выходных)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addOutInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("выходные инфоресурсы", inforesource);
    }

    /**
     * Добавить инфоресурс для обработки (из собственных)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addOwnInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("собственные инфоресурсы", inforesource);
    }

    /**
     * Добавить инфоресурс для обработки (из собственных на чтение)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addOwnReadInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("собственные инфоресурсы на чтение", inforesource);
    }

    /**
     * Добавить инфоресурс для обработки (из временных)
     * @param inforesource инфоресурс
     * @return это сообщение
     */
    public RunAgentMessage addTempInforesource(IInforesource inforesource) throws StorageException {
        return addInforesourceForProcessing("временные инфоресурсы", inforesource);
    }

    /**
     * По одному инфоресурсу на каждого потомка "контекст / path" в их порядке; пустой массив, если
     * такой группы нет.
     */
    private IInforesource[] getInforesourceForProcessing(String path) throws StorageException {
        IConcept irs = messageInforesource.getSuccessor("контекст / " + path, this);
        if (irs == null)
            return new IInforesource[0];
        IConcept[] ins = irs.getDirectSuccessors(this);
        IInforesource[] res = new IInforesource[ins.length];
        for (int i = 0; i < ins.length; i++)
            res[i] = ins[i].getInforesource();
        return res;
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

    public IInforesource[] getOwnReadInforesources() throws StorageException {
        return getInforesourceForProcessing("собственные инфоресурсы на чтение");
    }

    public IInforesource[] getTempInforesources() throws StorageException {
        return getInforesourceForProcessing("временные инфоресурсы");
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName);}
        public RunAgentMessage create(AgentPtr agent) throws MasException { return (RunAgentMessage) createInt(agent); }
    }
}
