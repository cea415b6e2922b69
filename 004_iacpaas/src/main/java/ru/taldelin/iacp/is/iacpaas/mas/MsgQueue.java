/*
 * Keeps a message queue inside storage, where each element is a concept under the queue generator
 * that links a message inforesource to recipient and sender agents. addToQueue builds elements.
 * next moves the first element to the pulled collection and returns it as an Element, and delete
 * removes a concept. All public methods synchronize on the queue object, and every call reuses the
 * meta relations resolved in the constructor.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

class MsgQueue {
    private final IConceptGenerator queue;
    private final IConceptGenerator pulledElements;
    private IRelation toQueueElement;
    private IRelation toPulledQueueElement;
    private IRelation toRecepientMetaRel;
    private IRelation toSenderMetaRel;
    private IRelation toMessageMetaRel;

    /**
     * Meta relations are looked up once from the queue's metaconcept; the recipient and sender
     * relations lead through the element's child concepts to the agent structure.
     */
    MsgQueue(IConceptGenerator queue, IConceptGenerator pulledElements) throws StorageException {
        assert queue != null;
        assert pulledElements != null;

        this.queue = queue;
        this.pulledElements = pulledElements;
        toQueueElement = queue.getMetaConcept().getOutRelation("Элемент очереди сообщений");
        toPulledQueueElement = pulledElements.getMetaConcept().getOutRelation("Элемент очереди сообщений");
        IConcept qe = toQueueElement.getEnd();
        toRecepientMetaRel = qe.getOutRelation("получатель").getEnd().getOutRelation("Структура агента");
        toSenderMetaRel = qe.getOutRelation("отправитель").getEnd().getOutRelation("Структура агента");
        toMessageMetaRel = qe.getOutRelation("Структура шаблона сообщения");
    }


    static class Element {
        public final IInforesource message;
        public final AgentPtr recepient;
        public final AgentPtr sender;

        /**
         * The stored element concept; after next it is reachable from the pulled collection rather
         * than from the queue.
         */
        public final IConcept elem;

        Element(IInforesource message, AgentPtr recepient, AgentPtr sender, IConcept elem) {
            this.message = message;
            this.recepient = recepient;
            this.sender = sender;
            this.elem = elem;
        }
    }


    public synchronized boolean empty() throws StorageException {
        return queue.getChildren().length == 0;
    }

    /**
     * All three arguments are required; the asserts check this only when assertions are enabled.
     */
    public synchronized void addToQueue(IInforesource message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        assert message != null;
        assert recepient != null;
        assert sender != null;

        // An element links to the message, and its "получатель" and "отправитель" children link to
        // the recipient and sender agent structures. An element that fails to be built is deleted.
        IConceptGenerator qe = queue.generateCopy(toQueueElement);
        try {
            qe.generateLink(toMessageMetaRel, message);
            qe.generateCopy("получатель").generateLink(toRecepientMetaRel, recepient.getAgentInforesource());
            qe.generateCopy("отправитель").generateLink(toSenderMetaRel, sender.getAgentInforesource());
        } catch (StorageException e) {
            delete(qe);
            throw e;
        }
    }

    public synchronized Element next() throws StorageException {
        // The first outgoing relation is taken as the next element, so order follows what
        // getOutcomingRelations returns.
        IRelation[] linksToNextMessageElements = queue.getOutcomingRelations();
        if (linksToNextMessageElements.length == 0) {
            return null;
        }
        IRelationInt linkToNextMessageElement = (IRelationInt) linksToNextMessageElements[0];
        IConcept qe = linkToNextMessageElement.getEnd();
        assert toRecepientMetaRel != null;
        assert toMessageMetaRel != null;
        assert toSenderMetaRel != null;
        Element el = new Element(
                qe.next(toMessageMetaRel).getInforesource(),
                new AgentPtr(qe.next("получатель").next(toRecepientMetaRel).getInforesource()),
                new AgentPtr(qe.next("отправитель").next(toSenderMetaRel).getInforesource()),
                qe
        );
        // Linking before unlinking keeps the element concept reachable while it moves from the
        // queue to the pulled collection.
        pulledElements.generateLink(toPulledQueueElement, qe);
        linkToNextMessageElement.delete();
        return el;
    }

    public synchronized void delete(IConcept el) throws StorageException {
        ((IConceptInt)el).delete();
    }

    /**
     * Pulled elements no longer count here, because next deletes their queue relation.
     */
    public synchronized int getSize() throws StorageException {
        return queue.getOutcomingRelations().length;
    }

}
