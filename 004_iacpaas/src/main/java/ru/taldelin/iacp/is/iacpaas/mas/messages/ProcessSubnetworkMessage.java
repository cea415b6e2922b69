/*
 * Reads a process-subnetwork request on the receiving side and creates new ones through its
 * Creator for the message type "Обработать подсеть" in the editors folder. Concept, relation id
 * and lookup parameters come from SubnetworkHelper; parameters, files and the interface structure
 * are delegated to UiParamsHelper, and the language to SubnetworkHelper.getLanguage. getRelation
 * ties two stored values together by resolving the relation id among the incoming relations of the
 * concept that getConcept returns.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Request to edit (process) a subnetwork: the concept, the id of the relation it is reached
 * through, the lookup table parameters and the UI parameters, files and interface structure that
 * UiParamsMessage reads.
 */
public class ProcessSubnetworkMessage extends Message {

    public ProcessSubnetworkMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Редакторы и просмотрщики"), "Обработать подсеть");
        }

        /**
         * The overloads name the receiving agent by AgentPtr, by name or by the Long code. Each
         * cast assumes createInt built a ProcessSubnetworkMessage.
         */
        public ProcessSubnetworkMessage create(AgentPtr agent) throws MasException {
            return (ProcessSubnetworkMessage)createInt(agent);
        }

        public ProcessSubnetworkMessage create(String agentName) throws MasException {
            return (ProcessSubnetworkMessage)createInt(agentName);
        }

        public ProcessSubnetworkMessage create(Long agentIrCode) throws MasException {
            return (ProcessSubnetworkMessage)createInt(agentIrCode);
        }
    }

    public IConcept getConcept() throws StorageException {
        return SubnetworkHelper.getLink(this, "понятие");
    }

    /**
     * The incoming relation of the concept with the stored id.
     */
    public IRelation getRelation(Object caller) throws StorageException {
        // Searches incoming relations, unlike DeleteSubnetworkMessage, which searches outgoing
        // ones. Requires a stored id, since a null Long cannot fill the long parameter. Throws
        // StorageException if no incoming relation matches.
        return SubnetworkHelper.findRelation(getConcept(), SubnetworkHelper.getLong(this, "отношение"), true, caller);
    }

    /**
     * The editor sends this request when a concept is edited; showing a concept has its own
     * request (ShowSubnetworkMessage).
     */
    public boolean isModification() {
        // Constant for every instance, so this flag never distinguishes one process request from
        // another.
        return true;
    }

    public IConcept getLookupTableParameters() throws StorageException {
        return SubnetworkHelper.getLink(this, "параметры обращения");
    }

    public Map<String, Object> getAllParams() throws StorageException {
        return UiParamsHelper.getAllParams(this);
    }

    /**
     * Same as the two-argument form with a null default.
     */
    public String getParam(String key) throws StorageException {
        return UiParamsHelper.getParam(this, key, null);
    }

    public String getParam(String key, String defaultValue) throws StorageException {
        return UiParamsHelper.getParam(this, key, defaultValue);
    }

    public String[] getParamValues(String key) throws StorageException {
        return UiParamsHelper.getParamValues(this, key);
    }

    public Map<String, IConcept> getAllFiles() throws StorageException {
        return UiParamsHelper.getAllFiles(this);
    }

    public UiParamsMessage.File getFile(String paramfilename) throws StorageException {
        return UiParamsHelper.getFile(this, paramfilename);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        return UiParamsHelper.getUIAbstractModel(this);
    }

    /**
     * Expects the sender to have called setLanguage, because the lookup takes the first child
     * under the root's "Language" concept and casts its value to String.
     */
    public Locale getLanguage() throws StorageException {
        return SubnetworkHelper.getLanguage(this);
    }
}
