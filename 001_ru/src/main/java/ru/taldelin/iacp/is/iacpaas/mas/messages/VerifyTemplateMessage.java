/*
 * Builds and reads a request to verify a message template: the message links the template
 * inforesource under "шаблон" and carries bytecode blobs as "байткод" values on its root. The
 * nested Creator makes instances from the "Проверить шаблон" entry in the core folder, addressed
 * either to a given agent pointer or by default to "Верификатор кода" in that folder.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class VerifyTemplateMessage extends Message {

    public static final String folder = Names.CORE_FOLDER_FULL_NAME;

    public VerifyTemplateMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public VerifyTemplateMessage setMessageTemplate(IInforesource mtIr) throws StorageException {
        msgGen().generateULink("шаблон", mtIr);
        return this;
    }

    public IInforesource getMessageTemplate() throws StorageException {
        return messageInforesource.getSingleLinkedSuccessorByMetaPath("шаблон", this).getInforesource();
    }

    public VerifyTemplateMessage setBytecodeBlobs(Blob[] bytecodes) throws StorageException {
        // Each blob becomes its own "байткод" value, in array order; an empty array adds nothing
        // and a null array throws NullPointerException.
        for (Blob bc : bytecodes) {
            msgGen().generateWithValue("байткод", bc);
        }
        return this;
    }

    public IConcept[] getBytecodeConcepts() throws StorageException {
        // Only direct successors of the root are returned, which is where setBytecodeBlobs puts
        // them.
        return messageInforesource.getRoot(this).getDirectSuccessorsByMeta("байткод", this);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(rc, folder, "Проверить шаблон");
        }

        public VerifyTemplateMessage create(AgentPtr agent) throws MasException {
            return (VerifyTemplateMessage) createInt(agent);
        }

        public VerifyTemplateMessage create() throws MasException {
            // With no agent given, the message is created for the path formed by joining folder
            // with "Верификатор кода".
            return (VerifyTemplateMessage) createInt(Pathes.join(folder, "Верификатор кода"));
        }
    }
}
