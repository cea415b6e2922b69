/*
 * Keeps a message queue in storage: each queued element is a concept under the queue head that
 * links a message inforesource with recipient and sender agent inforesources. The constructor
 * resolves the meta-relations once, and addToQueue, next and getProcessedElems all build or read
 * elements through them. next() walks the queue in link order, hands out the first element it does
 * not skip, and moves that element's link from the queue head to the pulledElements head.
 * getProcessedElems rebuilds Element objects from what is still linked under pulledElements, and
 * delete removes an element concept outright.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

class MsgQueue {

    public static final Logger L = LoggerFactory.getLogger(MsgQueue.class);

    /**
     * Head concept whose outgoing links are the waiting elements; isEmpty and getSize count what
     * hangs off it.
     */
    private final IConceptGenerator queue;
    /**
     * Head concept that keeps links to elements already taken by next(); getProcessedElems reads
     * them back.
     */
    private final IConceptGenerator pulledElements;

    /**
     * These are set in the constructor: the two element links come from the heads' meta concepts,
     * and the other three come from the element meta concept at the end of toQueueElement.
     */
    private IRelation toQueueElement;
    private IRelation toPulledQueueElement;
    private IRelation toRecepientMetaRel;
    private IRelation toSenderMetaRel;
    private IRelation toMessageMetaRel;

    ///////////////////////////////////////////////////////////////////////////
    // конструктор
    ///////////////////////////////////////////////////////////////////////////

    MsgQueue(IConceptGenerator queue, IConceptGenerator pulledElements) throws StorageException {
        assert queue != null;
        assert pulledElements != null;
        this.queue = queue;
        this.pulledElements = pulledElements;

        // Both heads use a relation of the same name in their meta concepts; the end of the
        // queue's relation is the element meta concept from which recipient, sender and message
        // relations are resolved.
        toQueueElement = ((IConceptInt) queue.getMetaConcept()).getOutcomingRelation("Элемент очереди сообщений");
        toPulledQueueElement = ((IConceptInt) pulledElements.getMetaConcept()).getOutcomingRelation("Элемент очереди сообщений");

        IConcept qe = toQueueElement.getEnd();
        ///^получатель^.^Структура^агента^
        toRecepientMetaRel = ((IConceptInt) ((IConceptInt) qe)
                .getOutcomingRelation("получатель").getEnd())
                .getOutcomingRelation("Структура агента");
        ///^отправитель^.^Структура^агента^
        toSenderMetaRel = ((IConceptInt) ((IConceptInt) qe)
                .getOutcomingRelation("отправитель").getEnd())
                .getOutcomingRelation("Структура агента");

        ///^Структура^шаблона^сообщения^
        toMessageMetaRel = ((IConceptInt) qe).getOutcomingRelation("Структура шаблона сообщения");
    }

    /**
     * One element as read back: its message, recipient and sender, the element concept itself for
     * a later delete, and whether the message is a UI request. When built by getProcessedElems,
     * message may be null.
     */
    static class Element {
        public final IInforesourceInt message;
        public final AgentPtr recepient;
        public final AgentPtr sender;

        private final boolean uiParams;
        final IConceptInt elem;

        Element(IInforesourceInt message, AgentPtr recepient, AgentPtr sender, IConcept elem, boolean uiParams) {
            this.message = message;
            this.recepient = recepient;
            this.sender = sender;
            this.elem = (IConceptInt) elem;
            this.uiParams = uiParams;
        }

        public boolean isUiParams() {
            return uiParams;
        }
    }

    /**
     * Counts direct successors of the queue head, while getSize counts its outgoing relations.
     */
    public boolean isEmpty() throws StorageException {
        return (((IConceptInt) queue).getDirectSuccessors().length == 0);
    }

    void addToQueue(IInforesource message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        assert message != null;
        assert recepient != null;
        assert sender != null;
        // The element is built step by step, and the "ready" comment is written last. next() waits
        // for that mark, so a reader never takes an element whose links are only half made; an
        // element that fails to be built is deleted, so next() never waits for it.
        IConceptGenerator qe = queue.generateCopy(toQueueElement);
        try {
            // The message is linked directly under the element, and recipient and sender go under
            // child concepts 'получатель' and 'отправитель'; next() and getProcessedElems read
            // them back along the same path.
            qe.generateLink(toMessageMetaRel, message);
            qe.generateCopy("получатель").generateLink(toRecepientMetaRel, recepient.getAgentInforesource());
            qe.generateCopy("отправитель").generateLink(toSenderMetaRel, sender.getAgentInforesource());
            ((IConceptInt)qe).getEditor().setComment("ready");
        } catch (StorageException e) {
            // Deleting the half-built element keeps it out of the queue; the original exception is
            // then rethrown to the caller.
            delete((IConceptInt) qe);
            throw e;
        }
    }

    /**
     * Returns null when the queue head has no links, when every element is skipped, or when the
     * wait is interrupted. With isUiParamsProcessing true, messages whose meta-inforesource is the
     * UI request template are skipped and left queued; runningServiceIr is used only in the trace
     * text.
     */
    public Element next(boolean isUiParamsProcessing, IInforesource runningServiceIr) throws StorageException {
        IRelation[] linksToNextMessageElements = ((IConceptInt) queue).getOutcomingRelations();
        if (linksToNextMessageElements.length == 0)
            return null; //queue.isEmpty
        // The template is fetched from the UI folder on each call and compared by is() with each
        // message's meta-inforesource.
        IInforesource uiParamsMsgT = IacpaasToolboxImpl.get().storage().getInforesource(
                Pathes.join(Names.UI_FOLDER_FULL_NAME, "Шаблон Запрос от агента Вид")
        );
        for (IRelation linkToNextMessageElement : linksToNextMessageElements) {
            IConcept qe = linkToNextMessageElement.getEnd();
            try {
               // Polls every 2 ms with no timeout, so an element never marked "ready" blocks the
               // caller. An interrupt ends the wait, and next() then returns null, leaving the
               // element in the queue.
               while (!"ready".equals(qe.getComment())) {
                   L.trace("... sleep ...");
                   Thread.sleep(2);
               }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }

            assert (toRecepientMetaRel != null);
            assert (toMessageMetaRel != null);
            assert (toSenderMetaRel != null);

            IInforesourceInt msgIr = (IInforesourceInt) ((IConceptInt) qe).getDirectSuccessorByMeta(toMessageMetaRel).getInforesource();
            boolean isUiParams = msgIr.getMetaInforesource().is(uiParamsMsgT);
            // For example, with isUiParamsProcessing true and a queue of [UI request, ordinary
            // message], the first stays in place and the second is returned.
            if (isUiParams && isUiParamsProcessing) {
                L.trace("Skip UiParams (id= " + msgIr.getId() + ", created=" + msgIr.getCreationDate() + ") processing for " + runningServiceIr.getName());
                continue; // ищем следующее сообщение, если оно еще есть
            }

            Element el = new Element(
                    msgIr,
                    new AgentPtr(((IConceptInt) qe).getDirectSuccessor("получатель").getDirectSuccessorByMeta(toRecepientMetaRel).getInforesource()),
                    new AgentPtr(((IConceptInt) qe).getDirectSuccessor("отправитель").getDirectSuccessorByMeta(toSenderMetaRel).getInforesource())
                    , qe, isUiParams);
            // Linking under pulledElements before deleting the queue link means the element is
            // never detached from both heads; if the delete throws, it is linked from both. Only
            // the link is deleted, not the element concept.
            pulledElements.generateLink(toPulledQueueElement, qe);
            ((IRelationInt) linkToNextMessageElement).delete();
            return el;
        }
        return null;
    }

    /**
     * Removes the element concept itself, not just a link to it.
     */
    public void delete(IConceptInt el) throws StorageException {
        el.delete();

    }

    public int getSize() throws StorageException {
        return ((IConceptInt) queue).getOutcomingRelations().length;
    }

    /**
     * Rebuilds one Element per link under pulledElements, in link order. If the message node is
     * gone, a warning is logged and the Element gets a null message with isUiParams false;
     * recipient and sender are read as in next().
     */
    public List<Element> getProcessedElems() throws StorageException {
        List<Element> processedElems = new ArrayList<>();

        IInforesource uiParamsMsgT = IacpaasToolboxImpl.get().storage().getInforesource(
                Pathes.join(Names.UI_FOLDER_FULL_NAME, "Шаблон Запрос от агента Вид")
        );

        for (IRelationInt relToProcessedElem : ((IConceptInt) pulledElements).getOutcomingRelations()) {
            IConcept qe = relToProcessedElem.getEnd();
            IConcept messageRoot = ((IConceptInt) qe).getDirectSuccessorByMeta(toMessageMetaRel);
            IInforesourceInt msgIr = null;
            boolean isUiParams = false;
            if (messageRoot == null) {
                L.warn("Не смог найти сообщение, которое при предыдущей работе платформы было в обработке. Оно успело удалиться?");
            } else {
                msgIr = (IInforesourceInt) messageRoot.getInforesource();
                isUiParams = msgIr.getMetaInforesource().is(uiParamsMsgT);
            }

            Element el = new Element(
                    msgIr,
                    new AgentPtr(((IConceptInt) qe).getDirectSuccessor("получатель").getDirectSuccessorByMeta(toRecepientMetaRel).getInforesource()),
                    new AgentPtr(((IConceptInt) qe).getDirectSuccessor("отправитель").getDirectSuccessorByMeta(toSenderMetaRel).getInforesource())
                    , qe, isUiParams);
            processedElems.add(el);
        }
        return processedElems;
    }
}
