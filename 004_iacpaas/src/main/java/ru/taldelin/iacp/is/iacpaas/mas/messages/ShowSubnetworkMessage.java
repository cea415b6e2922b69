/*
 * Represents a request to display a subnetwork, and reads its parameters out of the message's
 * inforesource. The displayed concept is the link under "понятие". The relation is found by
 * matching the stored "отношение" id against that concept's incoming relations. Table lookup
 * parameters, UI parameters, files and the UI model are also read, and the last three go through
 * UiParamsHelper. The language comes from the "Language" node. The nested Creator builds instances
 * for a recipient agent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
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

public class ShowSubnetworkMessage extends Message {

    public ShowSubnetworkMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Binds to the message type named "Отобразить подсеть" under the joined platform path. The
     * three create overloads differ only in how the recipient agent is identified, and each casts
     * the result of createInt.
     */
    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join(
                    "Платформа IACPaaS", "Редакторы и просмотрщики"),
                    "Отобразить подсеть");
        }

        public ShowSubnetworkMessage create(AgentPtr agent) throws MasException {
            return (ShowSubnetworkMessage)createInt(agent);
        }

        public ShowSubnetworkMessage create(String agentName) throws MasException {
            return (ShowSubnetworkMessage)createInt(agentName);
        }

        public ShowSubnetworkMessage create(Long agentIrCode) throws MasException {
            return (ShowSubnetworkMessage)createInt(agentIrCode);
        }

    }

    public IConcept getConcept() throws StorageException {
        // Follows the single link stored at path "понятие" and returns the concept it points to.
        return messageInforesource.getSingleLinkedSuccessorByPath("понятие", this);
    }

    public IRelation getRelation(Agent caller) throws StorageException {
        // The relation id is the value of the root's direct successor with meta "отношение". The
        // Long cast is unboxed into a primitive, so a null value throws NullPointerException here.
        long relationId = (Long)messageInforesource.getRoot(this).
                getDirectSuccessorByMeta("отношение", this).getValue();

        // Scans the concept's incoming relations from the same inforesource, as visible to caller,
        // and returns the first one for which is(relationId) holds.
        for(IRelation inRel:getConcept().getIncomingRelationsFromSameInforesource(caller)) {
            if(inRel.is(relationId))
                return inRel;
        }

        // Reached when no incoming relation matches, including when the concept has none.
        throw new StorageException("Не найдено отношение");
    }

    /*
    * Table
    */
    public IConcept getLookupTableParameters() throws StorageException {
        return messageInforesource.getSuccessor("параметры обращения / параметры", this);
    }

    //-------------------------------------------------------------------------------------------------------------
    public Map<String, Object> getAllParams() throws StorageException {
        // Each UI accessor below passes this message to UiParamsHelper, which does the actual
        // reading.
        return UiParamsHelper.getAllParams(this);
    }

    public String getParam(String key) throws StorageException {
        // Same as the two-argument form with a null default.
        return UiParamsHelper.getParam(this, key, null);
    }

    public String getParam(String key, String defaultValue) throws StorageException {
        return UiParamsHelper.getParam(this, key, defaultValue);
    }

    //-------------------------------------------------------------------------------------------------------------
       public Map<String, IConcept> getAllFiles() throws StorageException {
        return UiParamsHelper.getAllFiles(this);
    }

    public UiParamsMessage.File getFile(String paramfilename) throws StorageException {
        return UiParamsHelper.getFile(this, paramfilename);
    }
    //-------------------------------------------------------------------------------------------------------------
    public IInforesource getUIAbstractModel() throws StorageException {
        return UiParamsHelper.getUIAbstractModel(this);
    }
    //-------------------------------------------------------------------------------------------------------------

    public Locale getLanguage() throws StorageException {
        // Takes only the first direct successor of the "Language" node, so an empty successor
        // array throws ArrayIndexOutOfBoundsException. Its string value becomes the language code,
        // for example "ru" gives new Locale("ru").
        IConcept cLang = messageInforesource.getRoot(this).getDirectSuccessor("Language", this).getDirectSuccessors(this)[0];
        return new Locale((String)cLang.getValue());
    }
    
   
}
