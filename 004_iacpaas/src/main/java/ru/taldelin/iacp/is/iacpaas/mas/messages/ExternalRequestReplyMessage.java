/*
 * Models the reply to an external HTTP request. Creator addresses the reply to the sender of the
 * message being handled and writes only the token. The getters read the ответ, статус, тип and
 * токен children from the message root, and the first three return null when their node is absent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class ExternalRequestReplyMessage extends Message {

    public ExternalRequestReplyMessage(IInforesource messageInforesource,
            MasFacet mas) {
        super(messageInforesource, mas);
    }

    public final static class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(
                    rc,
                    Pathes.join("Платформа IACPaaS", "HTTP-взаимодействие с веб-серверами"),
                    "Ответ на внешний запрос");
        }

        public ExternalRequestReplyMessage create(long token)
                throws MasException, StorageException {
            ExternalRequestReplyMessage msg;

            // Addressing the reply to rc.getSender() sends it back to whoever sent the message
            // being handled; the body, status and type are not written here.
            msg = (ExternalRequestReplyMessage) createInt(this.rc.getSender());

            IConceptGenerator msgGen = msg.msgGen();
            // Carries the request's token so the requester can match this reply to its
            // ExternalRequestDataMessage.
            msgGen.generateWithValue("токен", token);
            return msg;
        }
    }

    public Blob getContent() throws StorageException {
        IConcept content = messageInforesource.getRoot(this).getDirectSuccessorByMeta("ответ", this);
        // Returns null when there is no ответ node; otherwise the stored value must be a Blob, or
        // the cast throws ClassCastException.
        return content != null ? (Blob) content.getValue() : null;
    }

    public String getStatus() throws StorageException {
        IConcept status = messageInforesource.getRoot(this).getDirectSuccessorByMeta("статус", this);
        // Status and content type follow the same pattern, and both stored values must be Strings.
        return status != null ? (String) status.getValue() : null;
    }

    public String getContentType() throws StorageException {
        IConcept contentType = messageInforesource.getRoot(this).getDirectSuccessorByMeta("тип", this);
        return contentType != null ? (String) contentType.getValue() : null;
    }

    /**
     * Unlike the getters above, there is no null check: a missing token throws NullPointerException.
     */
    public long getToken() throws StorageException {
        return (Long) messageInforesource.getRoot(this).getDirectSuccessorByMeta("токен", this).getValue();
    }

}
