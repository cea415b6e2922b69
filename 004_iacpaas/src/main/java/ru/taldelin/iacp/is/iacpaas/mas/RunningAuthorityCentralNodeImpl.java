/*
 * Represents a running authority on the central node, stored as an inforesource that also holds
 * its message queue. The first constructor starts an authority: it creates the inforesource, links
 * the authority and any launching authority, and creates both queue sections. It then checks the
 * service declaration, queues the init message from the system agent to the root agent, and may
 * open a log. The second constructor wraps an already stored running authority, and its queue is
 * built lazily by getQueue, which every queue method goes through.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.AuthorityException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

public class RunningAuthorityCentralNodeImpl extends RunningAuthorityImpl{
    private MsgQueue queue = null;

    /*package-private*/ RunningAuthorityCentralNodeImpl(MasFacetImpl mas, IAuthority authority, IRunningAuthority parentAuthority, IInforesource runningAuthorityStructure) throws AuthorityException, MasException, StorageException {
        // The new inforesource is named by the authority root id, a space and the authority name;
        // for example, id 42 and name "A" give "42 A".
        super(mas, authority, ((IInforesourceInt)runningAuthorityStructure).getGeneratorByMeta().generate(((IConceptInt)authority.getRoot()).getId()+" "+authority.getName()));

        // Generator over the new inforesource's axiom, reused below for the queue sections and for
        // the log link.
        IConceptGenerator cig = ((IInforesourceInt)runningAuthority).getGenerator().generateFromAxiom();
        cig.generateULink("полномочие", authority.getRoot());
        if (parentAuthority != null) {
            IInforesource pa = parentAuthority.getInforesource();
            if (pa != null)
                cig.generateULink("запустившее полномочие", pa);
        }

        // Both queue sections are created here as fresh copies; the restoring constructor finds
        // existing ones by meta name instead.
        queue = new MsgQueue(
                cig.generateCopy("очередь сообщений"),
                cig.generateCopy("элементы очереди сообщений в обработке"));

        Message initMessage =mas.createMessageByTemplate(mas.getInitMessageStructure());

        IInforesource initAgent;
        boolean ifControllerAbsent;
        // The root agent is mandatory, so any failure reading it becomes an AuthorityException.
        // Setting ifControllerAbsent to true here means it keeps that value if the controller
        // lookup below throws.
        try {
            initAgent = authority.getServiceInfo().getInitAgentInforesource();
            ifControllerAbsent = true;
        } catch (Exception e) {
            throw new AuthorityException("Не удалось запустить полномочие, так как в декларативном описании сервиса \"" + FundUtils.getInforesourceFullName(authority.getServiceInfo().getServiceInforesource()) +
                    "\" не указан корневой агент.");
        }
        try {
            ifControllerAbsent = authority.getServiceInfo().getUiControllerAgentInforesource() == null;
        } catch (Exception e) {}
        String startPage = "";
        // A missing or unreadable start page leaves the empty string.
        try {
            startPage = (String) authority.getServiceInfo().getServiceInforesource().gotoByMeta("стартовая страница").getValue();
        } catch (Exception e) {}

        // Start is allowed only when the controller and the start page are both declared or both
        // absent. A missing controller with a start page reports the controller; a controller with
        // an empty start page reports the start page.
        if (ifControllerAbsent != "".equals(startPage))
            throw new AuthorityException("Не удалось запустить полномочие, так как в декларативном описании сервиса \"" + FundUtils.getInforesourceFullName(authority.getServiceInfo().getServiceInforesource()) +
                    "\" не указан"+(ifControllerAbsent ? " интерфейсный контроллер" : "а стартовая страница"));

        // The init message is addressed to the root agent, with the system agent as sender, and is
        // queued before any logging.
        queue.addToQueue(initMessage.getInforesource(), new AgentPtr(initAgent), new AgentPtr(mas.getSystemAgentInforesource()));


        IConceptGenerator service = ((IInforesourceInt)authority.getServiceInfo().getServiceInforesource()).getGenerator().generateFromAxiom();
        IConcept doLog = service.nextByMeta("вести лог");
        // Logging runs only when the service has a "вести лог" concept whose value is true.
        if (doLog != null && (Boolean) doLog.getValue()) {
            Date date = new Date();
            IConcept user = authority.getUser();
            String userFIOstr = "";
            IConcept userFIO = user.nextByMeta("ФИО");
            if (userFIO != null)
                userFIOstr = (String)userFIO.getValue();
            // When ФИО is missing or empty, the name falls back to "userId_" plus the user
            // concept's name.
            if (userFIOstr.length() == 0) userFIOstr = "userId_"+user.getName();
            IConceptGenerator log = mas.getLogStructure().getGeneratorByMeta()
                    .generate("Лог "+ ConceptAndAttrUtils.date2strNoMillisec(date) +" - "+userFIOstr+" - "+ authority.getName())
                    .generateFromAxiom();

            log.generateULink("пользователь", user);
            log.generateULink("полномочие", authority.getRoot());
            log.generateWithValue("время начала", date);
            // Links the log to the running authority so that getLogInforesource in the base class
            // can reach it.
            cig.generateULink("лог", log);

            IConcept logs = service.next("логи");
            if (logs == null)
                logs = service.generateCopy("логи");
            else {
                IRelation[] logRels = logs.getOutcomingRelations();
                // With MAX_LOGS_COUNT (20) or more outgoing relations, the relation at index 0 is
                // deleted before the new link is added, so a list of 20 stays at 20.
                if (logRels != null && logRels.length >= MAX_LOGS_COUNT)
                    ((IRelationInt)logRels[0]).delete();

            }
            ((IConceptGenerator) logs).generateLink(mas.getLogStructure().getAxiom(), log);
        }
    }

    /*package-private*/ RunningAuthorityCentralNodeImpl(MasFacetImpl mas, IInforesource runningAuthority) throws StorageException {
        // Restores a stored running authority: the authority is rebuilt from its "полномочие"
        // link, and queue stays null until getQueue is first called.
        super(mas, new AuthorityImpl(runningAuthority.getAxiom().getLinkFromMeta("полномочие")), runningAuthority);
    }

    public void pushToQueue(Message message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        getQueue().addToQueue(message.getInforesource(), recepient, sender);
    }

    public void pushToQueue(IInforesource message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        getQueue().addToQueue(message, recepient, sender);
    }

    public int getQueueSize() throws StorageException {
        return getQueue().getSize();
    }

    public MsgQueue.Element getNextMessage() throws StorageException {
        return getQueue().next();
    }

    public void deleteMessage(IConcept el) throws StorageException {
        getQueue().delete(el);
    }

    private MsgQueue getQueue() throws StorageException {
        // Only the restoring constructor leaves queue null; here the two sections are looked up,
        // not created.
        if (queue == null) {
            IConceptGenerator g = ((IInforesourceInt)runningAuthority).getGenerator().generateFromAxiom();
            queue = new MsgQueue((IConceptGenerator)g.gotoByMeta("очередь сообщений"),
                    (IConceptGenerator)g.gotoByMeta("элементы очереди сообщений в обработке"));
        }
        return queue;
    }

    public IRunningAuthority getParentAuthority() throws StorageException {
        IInforesource parentRunningAuthority = getParentRunningAuthority();
        if (parentRunningAuthority == null) {
            return null;
        } else {
            // Each call builds a new wrapper over the stored parent inforesource.
            return new RunningAuthorityCentralNodeImpl(mas, parentRunningAuthority);
        }
    }
}
