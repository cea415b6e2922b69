/*
 * Carries a request to the platform core to form a subnetwork for a concept: links to the concept,
 * its metaconcept and lookup parameters, a metarelation id and a language, plus UI parameters,
 * files and an abstract UI model. Links, numbers and language are stored through SubnetworkHelper,
 * and parameters, files and the UI model through UiParamsHelper, each given this message or its
 * generator. getMetaRelation resolves the stored id against the metaconcept's outgoing relations,
 * so setData must run before it. Creator offers three ways to address the receiving agent.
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
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class GenerateSubnetworkMessage
		extends Message {
	/**
	 * The three create overloads pass an agent pointer, an agent name or an agent inforesource
	 * code to createInt and cast the result.
	 */
	public static final class Creator
			extends Message.Creator {
		public Creator(final ResultCreator rc)
				throws MasException {
			super(rc,
					Pathes.join("Платформа IACPaaS", "Ядро платформы"),
					"Сформировать подсеть");
		}

		public GenerateSubnetworkMessage create(final AgentPtr agent)
				throws MasException {
			return (GenerateSubnetworkMessage) createInt(agent);
		}

		public GenerateSubnetworkMessage create(final String agent)
				throws MasException {
			return (GenerateSubnetworkMessage) createInt(agent);
		}

		public GenerateSubnetworkMessage create(final Long agentIrCode)
				throws MasException {
			return (GenerateSubnetworkMessage) createInt(agentIrCode);
		}
	}

	public GenerateSubnetworkMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	
	public IConcept getConcept()
			throws StorageException {
		return SubnetworkHelper.getLink(this, "понятие");
	}
	
	public IConcept getMetaConcept()
			throws StorageException {
		return SubnetworkHelper.getLink(this, "метапонятие");
	}

	/**
	 * setData stores the value as Long. If it is absent, this throws on unboxing.
	 */
	public long getMetaRelationId()
			throws StorageException {
		return SubnetworkHelper.getLong(this, "метаотношение");
	}
	
	public IRelation getMetaRelation(Object caller)
			throws StorageException {
		// The id is read once, before the loop, and each relation is tested with is(id); if
		// setData stored 42, the first outgoing relation for which is(42) holds is returned.
		final long metaRelId = getMetaRelationId();
		
		for (IRelation rel : getMetaConcept().getOutcomingRelations(caller)) {
			if (rel.is(metaRelId)) {
				return rel;
			}
		}
		
		// Reached when no relation matches; getMetaConcept is called a second time only to build
		// the message text.
		throw new StorageException("Не найдено требуемое метаотношение, исходящее из метапонятия " + getMetaConcept());
	}
	
	public IConcept getLookupTableParameters()
			throws StorageException {
		return SubnetworkHelper.getLink(this, "параметры обращения");
	}
	
	public Map<String, Object> getAllParams()
			throws StorageException {
		return UiParamsHelper.getAllParams(this);
	}
	
	public String getParam(String key)
			throws StorageException {
		// Same lookup as the two-argument form, with null passed as the default.
		return UiParamsHelper.getParam(this, key, null);
	}
	
	public String getParam(String key, String defaultValue)
			throws StorageException {
		return UiParamsHelper.getParam(this, key, defaultValue);
	}
	
	public Map<String, IConcept> getAllFiles()
			throws StorageException {
		return UiParamsHelper.getAllFiles(this);
	}
	
	public UiParamsMessage.File getFile(final String paramfilename)
			throws StorageException {
		return UiParamsHelper.getFile(this, paramfilename);
	}

	public String[] getParamValues(String key)
			throws StorageException {
		return UiParamsHelper.getParamValues(this, key);
	}

	public IInforesource getUIAbstractModel()
			throws StorageException {
		return UiParamsHelper.getUIAbstractModel(this);
	}

	public Locale getLanguage()
			throws StorageException {
		return SubnetworkHelper.getLanguage(this);
	}
	
	public GenerateSubnetworkMessage setParams(UiParamsMessage msg)
            throws MasException, StorageException {
    	UiParamsHelper.setParams(msgGen(), msg);
    	
    	return this;
    }
    
	public GenerateSubnetworkMessage setFiles(final UiParamsMessage msg)
            throws MasException, StorageException {
		UiParamsHelper.setFiles(msgGen(), msg);
		
    	return this;
    }

	public void addParam(String key, String value)
			throws StorageException {
		UiParamsHelper.addParam(msgGen(), key, value);
	}

	public void addFile(UiParamsMessage.File f)
			throws StorageException {
		UiParamsHelper.addFile(msgGen(), f);
	}
	
	/**
	 * Each of the three fields is deleted before it is regenerated, so repeated calls leave
	 * exactly one of each.
	 */
	public GenerateSubnetworkMessage setData(IConcept conc, IConcept metaConc,
			long metaRelId)
			throws StorageException {
		// One generator is fetched and shared by the three writes.
		IConceptGenerator msgGen = msgGen();
		SubnetworkHelper.setLink(this, msgGen, "понятие", conc);
		SubnetworkHelper.setLink(this, msgGen, "метапонятие", metaConc);
		SubnetworkHelper.setLong(this, msgGen, "метаотношение", metaRelId);
		
		return this;
	}
	
	/**
	 * Only the old link is removed, not the concept it pointed to.
	 */
	public GenerateSubnetworkMessage setLookupTableParameters(IConcept params)
			throws StorageException {
		SubnetworkHelper.setLink(this, msgGen(), "параметры обращения", params);
		
		return this;
	}

	public GenerateSubnetworkMessage setUIAbstractModel(IInforesource irUI)
			throws StorageException {
		UiParamsHelper.setUIAbstractModel(msgGen(), irUI);
		
		return this;
	}

	public GenerateSubnetworkMessage setLanguage(Locale lang)
			throws StorageException {
		SubnetworkHelper.setLanguage(msgGen(), lang);
		
		return this;
	}
	
	/**
	 * Removes the "данные из интерфейса" subtree when present; calling it when the subtree is
	 * absent changes nothing.
	 */
	public void clearIfaceData()
			throws MasException, StorageException {
		// The subtree is looked up as a direct successor of the message generator, with this as
		// the caller.
		IConcept iFaceData = msgGen().getDirectSuccessor("данные из интерфейса", this);
		
		if (iFaceData != null) {
			iFaceData.delete(this);
		}
	}
}
