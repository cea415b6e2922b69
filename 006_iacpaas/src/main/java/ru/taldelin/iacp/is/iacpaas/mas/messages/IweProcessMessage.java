/*
 * An abstract base for editor action messages that carry UI parameters as string params, plus a
 * sender kept as a "агент вид" link. setParams and setFiles copy data from another UiParamsMessage
 * through UiParamsHelper, and they also copy the sender when the source is an IweProcessMessage.
 * Typed getters read the language and the concept, metaconcept, relation and meta-relation ids
 * back from params, where "0" or a missing key means absent. Id getters resolve ids to live
 * objects through the global storage, and relation lookups depend on the concept id being set.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public abstract class IweProcessMessage extends UiParamsIntMessage {
    public IweProcessMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Returns this so the setters can be chained after Creator.create.
     */
    public IweProcessMessage setParams(UiParamsMessage msg) throws MasException, StorageException {
        UiParamsHelper.setParams(msgGen(), msg);
        if(msg instanceof IweProcessMessage) {
            //获取该消息的发送者
            setSender(((IweProcessMessage)msg).getSender());
        }
        return this;
    }

    public IweProcessMessage setFiles(UiParamsMessage msg) throws MasException, StorageException {
        UiParamsHelper.setFiles(msgGen(), msg);
        if(msg instanceof IweProcessMessage) {
            setSender(((IweProcessMessage)msg).getSender());
        }
        return this;
    }

    /**
     * Stores the sender as a link to the agent's inforesource rather than as a value; getSender
     * follows the same "агент вид" path back.
     */
    public IweProcessMessage setSender(AgentPtr sender) throws StorageException{
        msgGen().generateULink("агент вид", sender.getAgentInforesource());
        return this;
    }

    public AgentPtr getSender() throws MasException, StorageException {
        return getAgentPtr(messageInforesource.getSingleLinkedSuccessorByPath("агент вид", this));
    }

    public IweProcessMessage setCurrentLanguage(Locale language) throws StorageException {
        // Locale.toString yields forms like "en_US" or plain "ru", which getCurrentLanguage splits
        // back apart.
        addParam("lang", language.toString());
        return this;
    }

    public Locale getCurrentLanguage() throws StorageException {
        final String lang = getParam("lang", "");
        if("".equals(lang))
            return null;
        // Limit 3 keeps any further underscores inside the variant: "en_US" gives two parts and
        // becomes new Locale("en","US"), "ru" gives one part, and "ja_JP_JP" gives variant "JP".
        final String[] parts = lang.split("_", 3);
        return parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
    }

    public long getParamConceptId() throws StorageException {
        // A missing param reads as "0"; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(getParam("cId", "0"));
    }

    /**
     * Private because only getParamMetaconcept uses it.
     */
    private long getParamMetaconceptId() throws StorageException {
        return Long.parseLong(getParam("mcId", "0"));
    }

    public long getParamEndMetaconceptId() throws StorageException {
        return Long.parseLong(getParam("emcI", "0"));
    }

    public IConceptInt getParamConcept() throws StorageException {
        final long cid = getParamConceptId();
        if(cid == 0)
            return null;

        // A CacheException from storage becomes null, so callers see a failed lookup the same way
        // as an unset id.
        try {
            return IacpaasToolboxImpl.get().storage().getConcept(cid);
        } catch (CacheException ex) {
            return null;
        }
    }

    public long getParamRelationId() throws StorageException {
        return Long.parseLong(getParam("rId", "0"));
    }

    /**
     * Needs both "rId" and "cId": the relation is found only among the param concept's relations,
     * outgoing first and then incoming, returning the first one whose is(relId) matches.
     */
    public IRelationInt getParamRelation() throws StorageException {
        final long relId = getParamRelationId();
        if(relId == 0)
            return null;

        final IConceptInt concept = getParamConcept();
        if(concept != null) {
            for (IRelationInt rel : concept.getOutcomingRelations()) {
                if(rel.is(relId)) {
                    return rel;
                }
            }
            for (IRelationInt rel : concept.getIncomingRelations()) {
                if(rel.is(relId)) {
                    return rel;
                }
            }
        }

        return null;
    }

    public long getParamMetaRelationId() throws StorageException {
        return Long.parseLong(getParam("mrId", "0"));
    }

    /**
     * Searches the potential meta-relations offered by the param concept's generator, so it
     * returns null if "cId" is unset or unresolvable even when "mrId" is set.
     */
    public IRelation getParamMetaRelation() throws StorageException {
        final long metaRelId = getParamMetaRelationId();
        if(metaRelId == 0)
            return null;

        final IConceptInt concept = getParamConcept();
        if(concept != null) {
            for (IRelation metaRel : concept.getGenerator().getPotentialMetaRelations()) {
                if(metaRel.is(metaRelId)) {
                    return metaRel;
                }
            }
        }

        return null;
    }

    public IConceptInt getParamMetaconcept() throws StorageException {
        final long metaCid = getParamMetaconceptId();
        if(metaCid == 0)
            return null;

        try {
            return IacpaasToolboxImpl.get().storage().getConcept(metaCid);
        } catch (CacheException ex) {
            return null;
        }
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            // The message name is null here because create supplies a full name for each action.
            super(rc, Names.EDIT_VIEW_FOLDER_FULL_NAME, null);
        }

        /**
         * The unchecked cast lets callers pick T; a wrong T fails only where the caller assigns
         * the result. The name is the fixed prefix plus the action, e.g. action "save" gives
         * "Редактор - Обработать действие save".
         */
        public <T extends IweProcessMessage>
        T create(AgentPtr agent, String action) throws MasException {
            return (T)createInt(agent, "Редактор - Обработать действие " + action);
        }
    }
}
