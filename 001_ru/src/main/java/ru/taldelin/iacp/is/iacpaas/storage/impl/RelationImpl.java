/*
 * Represents a relation between two concepts whose data is held in the shared Cache. Reads take
 * Cache.lock's read lock and look the relation up by trid() and its own id, then wrap the ids
 * found into concept, relation or inforesource objects. An end specifier and three generation
 * flags are stored per relation, and the specifier predicates and the restrictor type are derived
 * from them. delete() takes the write lock and removes the relations generated from this one, and
 * end concepts that become unreachable, before removing the relation itself from the cache.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.Date;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

class RelationImpl extends FundObjectImpl implements IRelation, IRelationInt {

	public static final Logger L = LoggerFactory.getLogger(RelationImpl.class);

	RelationImpl(long id) throws StorageException {
		super(id, (byte) 5);
	}

	/**
	 * When checkType is false, 0 is passed to the super constructor instead of 5;
	 * getMetaRelation() builds its result this way from an id read from the cache.
	 */
	RelationImpl(long id, boolean checkType) throws StorageException {
		super(id, checkType ? (byte) 5 : (byte) 0);
	}

	// going from the stored id we just set begin concept object
	@Override
	public IConcept getBegin() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// Both end ids and the direction flag are handed to translateConcept so that an
			// overriding method can see the opposite end; the implementation here uses only the
			// target id.
			return translateConcept(cache().getRelationBeginId(trid(), id), cache().getRelationEndId(trid(), id), true);
		} finally {
			rl.unlock();
		}
	}

	// going from the stored id we just set end concept object
	@Override
	public IConcept getEnd() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// Same lookup as getBegin with the ids swapped and the flag false, so translateConcept
			// sees the end as its target.
			return translateConcept(cache().getRelationEndId(trid(), id), cache().getRelationBeginId(trid(), id), false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelationInt getMetaRelation() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return new RelationImpl(cache().getMetaRelationId(trid(), id), false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation getMetaRelation(Object caller) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// The access check runs under the same read lock as the lookup, and getMetaRelation()
			// takes the read lock again, so Cache.lock must let one thread take it more than once.
			checkReadAccess(caller);

			return getMetaRelation();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public RelationSpecifierType getEndSp() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return RelationSpecifierType.translate(cache().getRelationEndSp(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public RelationRestrictorType getRestrictorType() throws StorageException {
		// The three generation flags are copied out under the read lock; the lock is released
		// before the eight combinations are mapped, since that step needs no cache access.
		boolean canCreateLink, canCreateConcept, canCreateClonedConcept;

		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			Cache cache = cache();

			canCreateLink = cache.isMarkedCreateLinkWhenGenerate(trid(), id);
			canCreateConcept = cache.isMarkedCreateConceptWhenGenerate(trid(), id);
			canCreateClonedConcept = cache.isMarkedCreateClonedConceptWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}

		if (canCreateLink && !canCreateConcept && !canCreateClonedConcept) {
			return RelationRestrictorType.LINK_ONLY;
		} else if (!canCreateLink && canCreateConcept && !canCreateClonedConcept) {
			return RelationRestrictorType.NEW_ONLY;
		} else if (!canCreateLink && !canCreateConcept && canCreateClonedConcept) {
			return RelationRestrictorType.CLONE_ONLY;
		} else if (canCreateLink && canCreateConcept && !canCreateClonedConcept) {
			return RelationRestrictorType.LINK_NEW;
		} else if (canCreateLink && !canCreateConcept) {
			return RelationRestrictorType.LINK_CLONE;
		} else if (!canCreateLink && canCreateConcept) {
			return RelationRestrictorType.NEW_CLONE;
		} else if (canCreateLink) {
			return RelationRestrictorType.ALL;
		} else {
			return RelationRestrictorType.NONE;
		}
	}

	@Override
	public boolean isCopySp() throws StorageException {
		// Each is*Sp test accepts a specifier and its _MM form, which differ only in being
		// mandatory or facultative.
		RelationSpecifierType rst = getEndSp();

		return rst == RelationSpecifierType.COPY || rst == RelationSpecifierType.COPY_MM;
	}

	@Override
	public boolean isOneSp() throws StorageException {
		RelationSpecifierType rst = getEndSp();

		return rst == RelationSpecifierType.EXACTLY_ONE || rst == RelationSpecifierType.EXACTLY_ONE_MM;
	}

	@Override
	public boolean isSetSp() throws StorageException {
		RelationSpecifierType rst = getEndSp();

		return rst == RelationSpecifierType.NOT_EMPTY_SET || rst == RelationSpecifierType.NOT_EMPTY_SET_MM;
	}

	@Override
	public boolean isSeqSp() throws StorageException {
		RelationSpecifierType rst = getEndSp();

		return rst == RelationSpecifierType.NOT_EMPTY_SEQ || rst == RelationSpecifierType.NOT_EMPTY_SEQ_MM;
	}

	@Override
	public boolean isListSp() throws StorageException {
		RelationSpecifierType rst = getEndSp();

		return rst == RelationSpecifierType.NOT_EMPTY_LIST || rst == RelationSpecifierType.NOT_EMPTY_LIST_MM;
	}

	@Override
	public boolean isMandatorySp() throws StorageException {
		// isMandatorySp and isFacultativeSp split the five paired specifiers. Any other value,
		// such as PROXY, makes both return false.
		RelationSpecifierType endSp = getEndSp();

		return endSp == RelationSpecifierType.COPY || endSp == RelationSpecifierType.EXACTLY_ONE
				|| endSp == RelationSpecifierType.NOT_EMPTY_SET || endSp == RelationSpecifierType.NOT_EMPTY_SEQ
				|| endSp == RelationSpecifierType.NOT_EMPTY_LIST;
	}

	@Override
	public boolean isFacultativeSp() throws StorageException {
		RelationSpecifierType endSp = getEndSp();

		return endSp == RelationSpecifierType.COPY_MM || endSp == RelationSpecifierType.EXACTLY_ONE_MM
				|| endSp == RelationSpecifierType.NOT_EMPTY_SET_MM || endSp == RelationSpecifierType.NOT_EMPTY_SEQ_MM
				|| endSp == RelationSpecifierType.NOT_EMPTY_LIST_MM;
	}

	@Override
	public boolean mustCreateLink() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			Cache cache = cache();

			// True only when the link flag is the sole flag set; any extra flag makes the
			// combination a mixed restrictor. The two methods below follow the same rule for their
			// flags.
			return !cache.isMarkedCreateConceptWhenGenerate(trid(), id)
					&& !cache.isMarkedCreateClonedConceptWhenGenerate(trid(), id)
					&& cache.isMarkedCreateLinkWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean mustCreateConcept() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			Cache cache = cache();

			return !cache.isMarkedCreateLinkWhenGenerate(trid(), id)
					&& !cache.isMarkedCreateClonedConceptWhenGenerate(trid(), id)
					&& cache.isMarkedCreateConceptWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean mustCreateClonedConcept() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			Cache cache = cache();

			return !cache.isMarkedCreateLinkWhenGenerate(trid(), id)
					&& !cache.isMarkedCreateConceptWhenGenerate(trid(), id)
					&& cache.isMarkedCreateClonedConceptWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean isMarkedCreateLinkWhenGenerate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return cache().isMarkedCreateLinkWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean isMarkedCreateConceptWhenGenerate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return cache().isMarkedCreateConceptWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean isMarkedCreateClonedConceptWhenGenerate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return cache().isMarkedCreateClonedConceptWhenGenerate(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IInforesource getMetaInforesource() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// The meta inforesource id comes from the relation's cached data record rather than a
			// dedicated cache getter.
			return new InforesourceImpl(cache().getRelationData(trid(), id).metaInforesourceId);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IInforesource getMetaInforesource(Object caller) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			checkReadAccess(caller);

			return getMetaInforesource();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getMetaRelationEnd() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// The meta relation is resolved first, and its end is then read through that
			// relation's own getEnd.
			return getMetaRelation().getEnd();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getMetaRelationEnd(Object caller) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			checkReadAccess(caller);

			return getMetaRelationEnd();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public String getComment() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return cache().getRelationComment(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelationInt[] getGeneratedRelations() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// makeRelationObjects turns each cached id into a relation object; false is its second
			// argument, as in getMetaRelation.
			return makeRelationObjects(cache().getGeneratedRelationsIds(trid(), id), false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IRelation[] getGeneratedRelations(Object caller) throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			checkReadAccess(caller);

			return getGeneratedRelations();
		} finally {
			rl.unlock();
		}
	}

	@Override
	public long getGeneratedRelationsAmount() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return cache().getGeneratedRelationsAmount(trid(), id);
		} finally {
			rl.unlock();
		}
	}

	protected IConceptInt translateConcept(long targetCId, long otherCId, boolean isGetBegin)
			throws StorageException {
		return new ConceptImpl(targetCId, false);
	}

	@Override
	public IRelationEditor getEditor() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// Editing is allowed only when at least one end concept is meta information; otherwise
			// a StorageException is thrown and no editor is created.
			if (!getBegin().isMetaInformation() && !getEnd().isMetaInformation()) {
				throw new StorageException("Изменять спецификатор и ограничитель отношения допускается только в метаинформации");
			}
		} finally {
			rl.unlock();
		}

		// The editor is built after the read lock is released, because construction needs only the
		// id.
		return new RelationEditorImpl(id);
	}

	@Override
	public IRelationEditor getEditorUnsafe() throws StorageException {
		// Skips the meta-information check that getEditor makes.
		return new RelationEditorImpl(id);
	}

	@Override
	public long delete() throws StorageException {
		// Sums the counts returned by every nested delete call, so cascaded deletions are
		// included.
		long deletedConceptsCount = 0;
		// The write lock is held for the whole cascade; the getters called inside take the read
		// lock while this thread holds the write lock.
		final Lock wl = Cache.lock.writeLock();
		wl.lock();

		try {
			final Cache cache = cache();

			IConceptInt endC = (IConceptInt) getEnd();
			IRelationInt[] incomingRelsFromSameIr = endC.getIncomingRelationsFromSameInforesource();

			// If this relation is the end concept's only incoming relation from the same
			// inforesource, and the end is not the root, the work goes to deleting the end
			// concept.
			if (incomingRelsFromSameIr.length == 1 && incomingRelsFromSameIr[0].is(id)
					&& endC.getType() != ConceptType.ROOT) {
				deletedConceptsCount += endC.delete();
			} else {
				// Relations that only refer to the concept are ignored here. An end with one real
				// incoming relation, this one, plus reference-only ones is still deleted as a
				// whole.
				IRelation[] notRefOnlyIncomingRelsFromSameIr = ConceptAndAttrUtils
						.selectRelations(incomingRelsFromSameIr).notRefOnlyRelations;

				if (notRefOnlyIncomingRelsFromSameIr.length == 1 && notRefOnlyIncomingRelsFromSameIr[0].is(id)
						&& endC.getType() != ConceptType.ROOT) {
					deletedConceptsCount += endC.delete();
				} else {
					IRelationInt metaRelation;

					// For a meta relation with a sequence specifier, the ConceptAndAttrUtils
					// predelete actions run with this relation's id and the meta relation's id.
					if ((metaRelation = getMetaRelation()).isSeqSp()) {
						new ConceptAndAttrUtils().performPredeleteActions(id, metaRelation.getId());
					}

					IRelationInt[] generatedRelations;

					// The list is fetched again after every deletion and the last entry removed.
					// The loop ends only when the cache reports none left, so each delete must
					// drop its relation from this list.
					while ((generatedRelations = getGeneratedRelations()).length > 0) {
						deletedConceptsCount += generatedRelations[generatedRelations.length - 1].delete();
					}

					// For a proxy end, relations leaving the proxy concept in the meta level may
					// have generated relations that start at an instance of this relation's begin
					// concept; those are removed as well.
					if (getEndSp() == RelationSpecifierType.PROXY) {
						IConcept metaBegin = getBegin();

						for (IRelationInt afterProxyRelInMeta : endC.getOutcomingRelationsSkippingProxy()) {
							boolean restart = true;

							// After each deletion the scan restarts with a fresh array, because
							// the array being iterated no longer matches the cache.
							while (restart) {
								restart = false;
								for (IRelationInt generatedRelation : afterProxyRelInMeta.getGeneratedRelations()) {
									// A generated relation is removed when its begin concept's
									// meta concept is this relation's begin concept; the others
									// are left in place.
									if (generatedRelation.getBegin().getMetaConcept().is(metaBegin)) {
										deletedConceptsCount += generatedRelation.delete();
										restart = true;

										break;
									}
								}
							}
						}
					}

					// By this point every generated relation should be gone; with assertions
					// enabled, any left over stops the deletion before the cache entry is removed.
					assert cache.getGeneratedRelationsIds(trid(), id).length == 0;
					cache.deleteRelation(trid(), id);

					// The check comes after this relation is removed, so a path to the root found
					// now does not pass through it. An empty path array means the end concept is
					// orphaned.
					if (endC.getType() != ConceptType.ROOT
							&& InforesourcePathes.getPathToRoot(endC).length <= 0) {

						// the end concept is no longer reachable from the root: drop its remaining
						// incoming relations and delete it
						for (IRelationInt incomingRelation : endC.getIncomingRelations()) {
							IRelationInt[] grs;

							// Generated relations of each incoming relation are removed
							// last-first, as above, before the incoming relation itself is removed
							// from the cache.
							while ((grs = incomingRelation.getGeneratedRelations()).length > 0) {
								deletedConceptsCount += grs[grs.length - 1].delete();
							}

							cache.deleteRelation(trid(), incomingRelation.getId());
						}

						deletedConceptsCount += endC.delete();
					}
				}
			}
		} finally {
			wl.unlock();
		}

		return deletedConceptsCount;
	}

	@Override
	public boolean equals(Object otherRelation) {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// Equality and equalsIgnoreComments both go to isEquals; the flag decides whether
			// comments take part in the comparison.
			return isEquals(otherRelation, false);
		} finally {
			rl.unlock();
		}
	}

	@Override
	public boolean equalsIgnoreComments(Object otherRelation) {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return isEquals(otherRelation, true);
		} finally {
			rl.unlock();
		}
	}

	private boolean isEquals(Object otherRelation, boolean ignoreComments) {
		if (otherRelation == null)
			return false;

		if (this == otherRelation)
			return true;

		if (!(otherRelation instanceof IRelation))
			return false;

		RelationImpl castedRelation = (RelationImpl) otherRelation;

		// After the null, identity and type checks, the comparison is delegated to
		// InforesourceEquals with the same ignoreComments flag.
		return InforesourceEquals.isEquals(this, castedRelation, ignoreComments).isEquals();
	}

	@Override
	public String toString() {
		// The hex id is used only when a lookup fails: id 31 gives "?{0x1f}:".
		String sid = "{0x" + Long.toHexString(id) + "}:";

		try {
			final Lock rl = Cache.lock.readLock();
			rl.lock();

			try {
				// Specifier and restrictor are printed only for relations whose begin concept is
				// meta information, for example "[A → spec restrictor B]"; for other relations the
				// output is just "[A → B]".
				boolean isMetaInfo = getBegin().isMetaInformation();

				return "[" + getBegin() + " \u2192 "
						+ (isMetaInfo ? (getEndSp() + " " + getRestrictorType() + " ") : "") + getEnd() + "]";
			} finally {
				rl.unlock();
			}
		} catch (StorageException e) {
			return "?" + sid;
		}
	}

	@Override
	public IConcept getCreator() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			IConceptInt usersFolder = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
					.getSuccessor(Names.USERS_FOLDER_FULL_NAME);
			// A creator id of 0 means no creator is recorded, so null is returned. Any other id is
			// written in decimal and looked up as a direct successor of the users folder; 42 looks
			// up "42".
			long creatorId = Cache.getInstance().getRelationCreatorId(trid(), id);

			if (creatorId == 0) {
				return null;
			} else {
				return usersFolder.getDirectSuccessor(Long.toString(creatorId));
			}
		} finally {
			rl.unlock();
		}
	}

	@Override
	public Date getCreationDate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// The cache stores the creation date as a long that is passed to the Date constructor
			// as is.
			return new Date(cache().getRelationCreationDate(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IConcept getModifier() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			IConceptInt usersFolder = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
					.getSuccessor(Names.USERS_FOLDER_FULL_NAME);
			// Resolved the same way as getCreator, from the modifier id: 0 gives null, and any
			// other id names a direct successor of the users folder.
			long creatorId = Cache.getInstance().getRelationModifierId(trid(), id);

			if (creatorId == 0) {
				return null;
			} else {
				return usersFolder.getDirectSuccessor(Long.toString(creatorId));
			}
		} finally {
			rl.unlock();
		}
	}

	@Override
	public Date getModificationDate() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			return new Date(cache().getRelationModificationDate(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public ModificationType getModificationType() throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();

		try {
			// The stored modification type code is mapped to the enum by
			// ModificationType.translate.
			return ModificationType.translate(cache().getRelationModificationType(trid(), id));
		} finally {
			rl.unlock();
		}
	}

	@Override
	public IInforesourceInt getInforesource() throws StorageException {
		// The inforesource id is computed from this relation's own id by masking bits, so no cache
		// read or lock is needed.
		return new InforesourceImpl(id & ~0x800000ffffffffL);
	}

}
