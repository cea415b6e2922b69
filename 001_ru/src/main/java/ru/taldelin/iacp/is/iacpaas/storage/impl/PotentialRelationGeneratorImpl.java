/*
 * Creates new concepts and links below one concept, conceptId, along one meta-relation. Each of
 * these writes is done under the cache write lock. generate() picks the new concept's type, name
 * and value from the meta-relation's end and its sp code. It then creates the concept and the
 * relation and records the creation. When a quota is exceeded, it deletes the partly built concept
 * and throws a quota error that names the inforesource and its owner's e-mail.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IPotentialRelationGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;

class PotentialRelationGeneratorImpl extends CacheObject implements IPotentialRelationGenerator {
	/**
	 * Meta-relation that every relation created here is an instance of.
	 */
	private long metaRelationId;
	private long inforesourceId;
	/**
	 * Begin concept of every relation created here. It is fixed when the object is built.
	 */
	private long conceptId;

	PotentialRelationGeneratorImpl(long metaRelationId, long inforesourceId
			, long defaultConceptId) throws StorageException {
		this.metaRelationId = metaRelationId;
		this.inforesourceId = inforesourceId;
		this.conceptId = defaultConceptId;
	}

	@Override
	public long getMetaRelationId() {
		return metaRelationId;
	}

	@Override
	public IConcept getMetaRelationEnd() throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return new ConceptImpl(cache().getRelationEndId(trid(), metaRelationId), false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConceptGenerator generate() throws StorageException {
		// The write lock covers every step from reading the meta data to recording the
		// modification, so other cache users never see a concept without its relation.
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			Cache c = cache();
			byte metaRelationEndSp = cache().getRelationEndSp(trid(), metaRelationId);
			long metaCid = c.getRelationEndId(trid(), metaRelationId);
			// ct is the type of the meta concept. resCt starts equal to it and changes only in the
			// cases below. For an sp code matched by no case, the concept gets type ct with no
			// name and no value.
			byte ct = c.getConceptType(trid(), metaCid);
			
			String attrName = null;
			Object attrValue = null;
			byte resCt = ct;
			
			switch(metaRelationEndSp) {
			case 0:
			case 1:
			case 4:
			case 5: {
				// Type 0 or 1 copies the meta concept's name and becomes 1. Type 2 becomes 3 with
				// no value. Type 3 copies the meta concept's terminal value and keeps type 3.
				switch(ct) {
				case 0:
				case 1:
					long nr = metaCid;
					attrName = DataConverter.getStringedValue(c.getConceptName(trid(), nr));
					resCt = 1;
					break;
				case 2:
					resCt = 3;
					break;
				case 3:
					attrValue = c.getConceptTerminalValueValue(trid(), metaCid);
					break;
				}
				break;
			}
			case 2:
			case 3:
			case 10:
			case 11: {
				// Here only the type changes (0 to 1, 2 to 3); no name or value is set.
				if (ct == 0) {
					resCt = 1;
				} else if (ct == 2) {
					resCt = 3;
				}
				break;
			}
			case 8:
			case 9: {
				// generated values are numbered after the existing successors of this meta-relation
				if (ct == 0 || ct == 1) {
					// For example, with two existing successors along this meta-relation the new
					// name is "3"; for type 2 the number itself becomes the value.
					attrName = String.valueOf(generateNextValue(c));
					resCt = 1;
				} else if (ct == 2) {
					attrValue = generateNextValue(c);
					resCt = 3;
				}
				break;
			}
			}
			
			long newCid;
			try {
				newCid = c.createConcept(trid(), inforesourceId, resCt);
			} catch (StorageOverQuotaException ex) { 
				IInforesource ir = IacpaasToolboxImpl.get().storage().getInforesource(inforesourceId);
				throw new StorageOverQuotaException("Не удалось создать новое понятие в инфоресурсе '"
						+ ir.getName() + "' (владелец: "
						+ getUserEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(ir))
						+ ") - превышение квоты на число понятий"); } 

			if (attrName != null) {
				try {
					c.setConceptName(trid(), newCid, attrName);
				} catch (StorageOverQuotaException ex) {
					// The concept already exists, so it is deleted before the error is thrown;
					// otherwise a concept without its name would be left behind.
					c.deleteConcept(trid(), newCid); 
					IInforesource ir = IacpaasToolboxImpl.get().storage().getInforesource(inforesourceId);
					throw new StorageOverQuotaException("Не удалось создать новое понятие в инфоресурсе '"
							+ ir.getName() + "' (владелец: "
							+ getUserEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(ir))
							+ ") - превышение квоты на размер"); }
			}
			if (attrValue != null) {
				try {
					c.setConceptTerminalValueValue(trid(), newCid, attrValue);
				} catch (StorageOverQuotaException ex) {
					c.deleteConcept(trid(), newCid); 
					IInforesource ir = IacpaasToolboxImpl.get().storage().getInforesource(inforesourceId);
					throw new StorageOverQuotaException("Не удалось создать новое понятие в инфоресурсе '"
							+ ir.getName() + "' (владелец: "
							+ getUserEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(ir))
							+ ") - превышение квоты на размер"); }
			}
			long relId;
			try {
				// The relation runs from conceptId to the new concept. Its meta inforesource is
				// the one that the cache maps to inforesourceId.
				relId = c.createRelation(trid(), conceptId, newCid , c.getMetaInforesourceId(trid(), inforesourceId)
						, metaRelationId, (byte) 0, InforesourceClone.notifyMetaRelation(conceptId));
			} catch (StorageOverQuotaException ex) { 
				// A relation quota failure also removes the new concept, which would otherwise
				// have no incoming relation.
				c.deleteConcept(trid(), newCid); 
				IInforesource ir = IacpaasToolboxImpl.get().storage().getInforesource(inforesourceId);
				throw new StorageOverQuotaException("Не удалось создать новое понятие и отношение в инфоресурсе '"
						+ ir.getName() + "' (владелец: "
						+ getUserEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(ir))
						+ ") - превышение квоты на число отношений"); } 
			// Marking and modification info are written only after the relation exists, because
			// both are keyed by its id.
			c.markCreateConceptWhenGenerate(trid(), relId);			
			c.setRelationModificationInfo(trid(), relId, 0, ModificationType.CREATION.id);
			
			// The new concept is paired with the meta concept at the meta-relation's end, so later
			// generation continues from that meta level.
			return new ConceptGeneratorImpl(newCid, inforesourceId, metaCid);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public IRelation generateLink(IConcept concept) throws StorageException {
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			Cache c = cache();

			long relId;
			try {
				relId = c.createRelation(trid(), conceptId, ((IConceptInt) concept).getId() , c.getMetaInforesourceId(trid(), inforesourceId)
						, metaRelationId, (byte) 0, InforesourceClone.notifyMetaRelation(conceptId));
			} catch (StorageOverQuotaException ex) {
				IInforesource ir = IacpaasToolboxImpl.get().storage().getInforesource(inforesourceId);
				throw new StorageOverQuotaException("Не удалось создать новое отношение в инфоресурсе '"
						+ ir.getName() + "' (владелец: "
						+ getUserEmailAsString(IacpaasToolboxImpl.get().fund().getInforesourceOwner(ir))
						+ ") - превышение квоты на число отношений"); }
			
			c.markCreateConceptWhenGenerate(trid(), relId);			
			c.setRelationModificationInfo(trid(), relId, 0, ModificationType.CREATION.id);
			
			return new RelationImpl(relId, false);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Counts the outgoing relations of conceptId whose meta-relation is metaRelationId and returns
	 * that count plus one. For example, with outgoing relations along metaRelationId,
	 * metaRelationId and some other meta-relation, the result is 3. With none, the result is 1.
	 */
	private long generateNextValue(Cache cache) throws StorageException {
		long childCount = 0;
		for (long r : cache.getOutcomingRelationsIds(trid(), conceptId)) {
			if (metaRelationId == cache.getMetaRelationId(trid(), r)) {
				childCount++;
			}
		}
		return ++childCount;
	}

	/**
	 * Returns "?" when there is no user, or when the user has no "e-mail" successor. Otherwise it
	 * returns that successor's value cast to String.
	 */
	static String getUserEmailAsString(IConceptInt user) throws StorageException {
		if (user == null) return "?";
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			IConcept emailC = user.getDirectSuccessorByMeta("e-mail");
			return emailC == null ? "?" : (String) emailC.getValue();
		} finally {
			rl.unlock();
		}
	}

}
