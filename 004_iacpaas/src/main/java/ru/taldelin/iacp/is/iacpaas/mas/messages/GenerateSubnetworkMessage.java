package ru.taldelin.iacp.is.iacpaas.mas.messages;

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

/**
 * Request to build a subnetwork from a concept, its metaconcept and a metarelation id. It also
 * carries UI parameters and files.
 */
public class GenerateSubnetworkMessage
		extends Message {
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
	}

	public GenerateSubnetworkMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
	
	public IConcept getConcept()
			throws StorageException {
		return messageInforesource.goToULink("понятие");
	}
	
	public IConcept getMetaConcept()
			throws StorageException {
		return messageInforesource.goToULink("метапонятие");
	}

	/**
	 * setData stores the value as Long. If it is absent, nextByMeta yields null and this throws.
	 */
	public long getMetaRelationId()
			throws StorageException {
		return (Long) messageInforesource
			.getAxiom()
			.nextByMeta("метаотношение")
			.getValue();
	}
	
	/**
	 * Scans the metaconcept's outgoing relations linearly. Throws instead of returning null when
	 * none matches the stored id.
	 */
	public IRelation getMetaRelation()
			throws StorageException {
		final long metaRelId = getMetaRelationId();
		
		for (IRelation rel : getMetaConcept().getOutcomingRelations()) {
			if (rel.is(metaRelId)) {
				return rel;
			}
		}
		
		throw new StorageException("Не найдено требуемое метаотношение, исходящее из метапонятия " + getMetaConcept());
	}
	
	public IConcept getLookupTableParameters()
			throws StorageException {
		return messageInforesource.goTo("параметры обращения / параметры");
	}
	
	/**
	 * Parameter and file handling is delegated to UiParamsHelper on this message's generator.
	 */
	public Map<String, Object> getAllParams()
			throws StorageException {
		return UiParamsHelper.getAllParams(msgGen());
	}
	
	public String getParam(String key)
			throws StorageException {
		return UiParamsHelper.getParam(msgGen(), key, null);
	}
	
	public String getParam(String key, String defaultValue)
			throws StorageException {
		return UiParamsHelper.getParam(msgGen(), key, defaultValue);
	}
	
	public Map<String, IConcept> getAllFiles()
			throws StorageException {
		return UiParamsHelper.getAllFiles(msgGen());
	}
	
	public UiParamsMessage.File getFile(final String paramfilename)
			throws StorageException {
		return UiParamsHelper.getFile(msgGen(), paramfilename);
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
	 * exactly one of each. "понятие" and "метапонятие" are looked up with next, "метаотношение"
	 * with nextByMeta.
	 */
	public GenerateSubnetworkMessage setData(IConcept conc, IConcept metaConc,
			long metaRelId)
			throws StorageException {
		IConceptGenerator msgGen = msgGen();
		IConcept tmpConc = msgGen.next("понятие");

		if (tmpConc != null) {
			tmpConc.delete(this);
		}
		
		msgGen.generateULink("понятие", conc);
		
		tmpConc = msgGen.next("метапонятие"); 
		
		if (tmpConc != null) {
			tmpConc.delete(this);
		}
		
		msgGen.generateULink("метапонятие", metaConc);
		
		tmpConc = msgGen.nextByMeta("метаотношение");
		
		if (tmpConc != null) {
			tmpConc.delete(this);
		}
		
		msgGen.generateWithValue("метаотношение", Long.valueOf(metaRelId));
		
		return this;
	}
	
	/**
	 * Only the old relation is removed, not the concept it pointed to.
	 */
	public GenerateSubnetworkMessage setLookupTableParameters(IConcept params)
			throws StorageException {
		IConceptGenerator msgGen = msgGen();
		IRelation tmpRel = msgGen.getOutRelation("параметры обращения");
		
		if (tmpRel != null) { // clear previous parameters
			tmpRel.delete(this);
		}
		
		msgGen.generateULink("параметры обращения", params);
		
		return this;
	}
	
	/**
	 * Does nothing when no interface data is present.
	 */
	public void clearIfaceData()
			throws MasException, StorageException {
		IConcept iFaceData = msgGen().next("данные из интерфейса");
		
		if (iFaceData != null) {
			iFaceData.delete(this);
		}
	}
}
