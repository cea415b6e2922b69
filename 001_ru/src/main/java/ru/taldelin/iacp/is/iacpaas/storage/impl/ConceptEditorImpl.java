/*
 * Implements editing of one stored concept, addressed by its id within the transaction given by
 * trid(), by reading and writing the shared cache. Every public change holds the cache-wide write
 * lock of Cache.lock for its whole run, and the public preview queries hold the read lock.
 * Renaming and revaluing follow a fixed order: check the type code and the meta-relation rules,
 * delete conflicting relations on concepts cloned from this one, write the new name or value, copy
 * it to dependent copies, then delete sibling relations the change would break. Other operations
 * reorder incoming or outgoing relations, renumber sequence elements, convert values when the sort
 * changes, and switch a group of outgoing relations between list and alternative.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditorInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptMetaEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.exceptions.StorageEditException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * One object serves the ordinary editing interface and the meta-level one, so other concepts can
 * reach the gathering queries near the end through getMetaEditor(). The only state kept here is
 * the id handed to ConceptImpl; every read and write goes through cache() with trid().
 */
class ConceptEditorImpl extends ConceptImpl
        implements IConceptEditor, IConceptEditorInt, IConceptMetaEditor {

	ConceptEditorImpl(long id) {
		super(id);
	}

	// Коды типов понятий в кэше: 0 - корень, 1 - нетерминал,
	// 2 - терминал-сорт, 3 - терминал-значение

	@Override
	public void setRootName(String name)
			throws StorageException {
		// The name is checked by ParamChecker before the lock is taken, so a bad argument is
		// rejected without waiting for other writers.
		ParamChecker.checkObjectsAndStrings(
				"Имя корневого понятия в setRootName()", name);
		ParamChecker.checkStringsForWhiteSpaces(
				"Имя корневого понятия в setRootName()", name);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Only code 0, the root, may be renamed here; setName refuses the root, so this is the
			// only path for it. setNameInt then applies the clone, meta and uniqueness rules.
			final byte cType = cache().getConceptType(trid(), id);
			if (cType != 0)
				throw new StorageEditException("Операция изменения имени корня "
						+ "применима только к понятиям типа '"
						+ ConceptType.ROOT + "'");
			setNameInt(name);
		} finally {
			// Released in finally so that a failed check does not leave every other reader and
			// writer of the cache blocked.
			wl.unlock();
		}
	}

	/**
	 * Renames a nonterminal or a terminal sort (codes 1 and 2); terminal values change through
	 * setValue and the root through setRootName. The type is read under the same lock hold as the
	 * write done by setNameInt.
	 */
	@Override
	public void setName(String name)
			throws StorageException {
		ParamChecker.checkObjectsAndStrings(
				"Имя понятия в setName()", name);
		ParamChecker.checkStringsForWhiteSpaces(
				"Имя понятия в setName()", name);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			switch (cache().getConceptType(trid(), id)) {
			case 0:
			case 3:
				throw new StorageEditException("Операция изменения имени "
						+ "неприменима к понятиям типа '" + ConceptType.ROOT
						+ "' и '" + ConceptType.TERMINAL_VALUE + "'");
			default: break;
			}
			setNameInt(name);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Shared body of setRootName and setName, always entered with the write lock already held.
	 * Every check that can throw runs before the first delete or write, so a refused name leaves
	 * the cache as it was. When the new name equals the current one, nothing is deleted and the
	 * only possible write turns a cloned name into a stored one.
	 */
	private void setNameInt(String name) throws StorageException {
		final boolean isMetaInformation = isMetaInformation();
		// a). понятию со склонированным именем нельзя присвоить строковое имя,
		// если оно порождено по метаотношению с ограничителем клона
		final boolean hasClonedName = getOriginalConcept() != null;
		// A concept that holds a cloned name and was created through a meta-relation requiring a
		// clone must keep the link, so an explicit name is refused for it; meta-information
		// concepts skip this test.
		if (!isMetaInformation && hasClonedName) {
			for (IRelationInt incomingRelation: getIncomingRelations()) {
				if (incomingRelation.getMetaRelation().mustCreateClonedConcept())
					throw new StorageEditException("Операция изменения "
							+ "имени с присвоением строкового имени не может "
							+ "быть применена к понятию, имеющему "
							+ "склонированное имя и порождённому по "
							+ "метаотношению с ограничителем '"
							+ RelationRestrictorType.CLONE_ONLY + "'");
			}
		}
		// Если имя изменяется...
		if (!name.equals(getName())) {
			// Start empty so that the propagation and deletion loops further down do nothing in
			// the non-meta branch, where nothing is gathered.
			IConceptInt[] conceptsForModification = new IConceptInt[0];
			IRelationInt[] violatedRelations = new IRelationInt[0];
			// Meta-information and ordinary concepts are checked differently: a meta concept must
			// not collide with an alternative sibling and has its copies updated, while an
			// ordinary concept is checked against the meta-relation of each incoming relation.
			if (isMetaInformation) {
				checkCanChangeNameOrValueInMeta(name, "имени");
				// Кроме этого, если далее понятие присваивает себе имя,
				// то нужно проконтролировать целостность метаинформационного
				// описания всех разделов, в которых оно является копией
				final ModifiedConceptsViolatedRelations mcvr =
						getConceptsForModificationAndViolatedRelations(name);
				conceptsForModification = mcvr.conceptsForModification;
				violatedRelations = mcvr.violatedRelations;
			} else {
				// б.2). проверяем, что входящие отношения допускают изменение имени
				for (IRelationInt incomingRelation: getIncomingRelations()) {
					// A sequence meta-relation, or a copy that is not from meta-information to a
					// non-meta concept, forbids renaming outright; a set meta-relation only
					// forbids a name a sibling already has. For example, under a set, renaming 'b'
					// to 'a' fails when the parent already has a child 'a' through that same
					// meta-relation.
					checkCanChangeNameOrValue(incomingRelation, "имя");
					if (incomingRelation.getMetaRelation().isSetSp()) {
						checkCanSetThisNameOrValue(incomingRelation, name);
					}
				}
			}

			// Так как имя присуждается новое, то все имена-отношения,
			// присуждаемые всем предполагаемым клонам, нужно удалить
			final IRelationInt[] incomingRelationsToNeighboursOfClonedConceptsForDeletion =
					getIncomingRelationsToNeighboursOfClonedConceptsForDeletion(name);
			// Runs while the clones still show the old name and before the new one is stored; a
			// relation that no longer exists when its turn comes, for example because it was
			// listed twice, is skipped through the caught exception.
			for (IRelationInt rel: incomingRelationsToNeighboursOfClonedConceptsForDeletion) {
				try {
					rel.delete();
				} catch (NoObjectWithThisIdException ex) { /*ignore*/ }
			}

			// The own name is stored before the copies are updated and before the violated
			// relations are deleted, so those deletions run against the renamed state.
			cache().setConceptName(trid(), id, name);

			// Если понятие является представляющим метаинформацию, то для всех
			// оставшихся копий метаинформации нужно проставить такое же имя
			for (IConceptInt c: conceptsForModification) {
				// Copies receive the plain name through the cache directly, not through setName,
				// so their incoming relations are not checked again and no further propagation
				// starts from them.
				cache().setConceptName(trid(), c.getId(), name);
			}
			// Удаляем отношения, целостность которых нарушается новым именем
			for (IRelationInt r: violatedRelations) {
				// Each violated relation leads to a sibling that already carries the new name
				// under a set meta-relation; removing that relation keeps names unique while the
				// renamed copy stays.
				try {
					r.delete();
				} catch (NoObjectWithThisIdException ignored) { }
			}
		} else if (hasClonedName) {
			// имя не изменилось, но было склонированным - записываем его явно
			cache().setConceptName(trid(), id, name);
		}
	}

	/**
	 * Links this concept's name to the name, or the stringed value for a terminal value, of
	 * originalConcept instead of storing a string. Unlike setNameInt it never writes a plain name
	 * for this concept; only the copies get the derived string, and this concept gets the
	 * original's id at the end.
	 */
	@Override
	public void setClonedName(IConcept originalConcept)
			throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The name is derived first, and the parameter check then validates both the concept
			// and the derived string while the lock is held.
			final String name = DataConverter.getConceptNameOrStringedValue(originalConcept);
			ParamChecker.checkObjectsAndStrings("Исходное понятие в "
					+ "setClonedName()", originalConcept,
					"Имя или строковое значение исходного понятия в "
					+ "setClonedName()", name);
			ParamChecker.checkStringsForWhiteSpaces("Имя или строковое "
					+ "значение исходного понятия в setClonedName()", name);
			switch (cache().getConceptType(trid(), id)) {
			case 0:
			case 3:
				throw new StorageEditException("Операция изменения имени "
						+ "неприменима к понятиям типа '" + ConceptType.ROOT
						+ "' и '" + ConceptType.TERMINAL_VALUE + "'");
			default: break;
			}
			final boolean isMetaInformation = isMetaInformation();
			// a). понятию со склонированным именем нельзя присвоить новое
			// склонированное имя, если оно порождено по метаотношению
			// с ограничителем нового понятия
			if (!isMetaInformation && getOriginalConcept() != null) {
				// Mirrors the rule in setNameInt from the other side: a concept already holding a
				// cloned name and created through a meta-relation that demands a new concept may
				// not take another cloned name.
				for (IRelationInt incomingRelation: getIncomingRelations()) {
					if (incomingRelation.getMetaRelation().mustCreateConcept())
						throw new StorageEditException("Операция изменения "
								+ "имени с присвоением склонированного имени не "
								+ "может быть применена к понятию, порождённому "
								+ "по метаотношению с ограничителем '"
								+ RelationRestrictorType.NEW_ONLY + "'");
				}
			}
			// Цепочка исходных понятий не должна содержать само это понятие
			for (IConcept c = originalConcept; c != null; c = c.getOriginalConcept()) {
				// Walks the clone chain from originalConcept upward; reaching this concept would
				// close a loop. Example: if the name of B is cloned from this concept A, then
				// setClonedName(B) on A finds A as B's original and is refused, and so is
				// setClonedName(A).
				if (c.is(id))
					throw new StorageEditException("Аргументом операции "
							+ "изменения имени с присвоением склонированного "
							+ "имени не может быть это же самое понятие "
							+ "('" + this + "') или понятие, имя или значение "
							+ "которого было непосредственно или "
							+ "опосредованно склонировано от '" + this + "'");
			}
			// The same validation and propagation as in setNameInt, run only when the visible name
			// changes; the clone link below is written in every case.
			if (!name.equals(getName())) {
				// Если понятие представляет метаинформацию, то нужно
				// проконтролировать целостность метаинформационного
				// описания всех разделов, в которых оно является копией
				IConceptInt[] conceptsForModification = new IConceptInt[0];
				IRelationInt[] violatedRelations = new IRelationInt[0];
				if (isMetaInformation) {
					checkCanChangeNameOrValueInMeta(name, "имени");
					final ModifiedConceptsViolatedRelations mcvr =
							getConceptsForModificationAndViolatedRelations(name);
					conceptsForModification = mcvr.conceptsForModification;
					violatedRelations = mcvr.violatedRelations;
				} else {
					// б.2). проверяем, что входящие отношения допускают изменение имени
					for (IRelationInt incomingRelation: getIncomingRelations()) {
						checkCanChangeNameOrValue(incomingRelation, "имя");
						if (incomingRelation.getMetaRelation().isSetSp()) {
							checkCanSetThisNameOrValue(incomingRelation, name);
						}
					}
				}
				final IRelationInt[] incomingRelationsToNeighboursOfClonedConceptsForDeletion =
						getIncomingRelationsToNeighboursOfClonedConceptsForDeletion(name);
				for (IRelationInt rel: incomingRelationsToNeighboursOfClonedConceptsForDeletion) {
					try {
						rel.delete();
					} catch (NoObjectWithThisIdException ex) { /*ignore*/ }
				}
				// Если понятие является представляющим метаинформацию, то для всех
				// оставшихся копий метаинформации нужно проставить такое же имя
				for (IConceptInt c: conceptsForModification) {
					cache().setConceptName(trid(), c.getId(), name);
				}
				// Удаляем отношения, целостность которых нарушается новым именем
				for (IRelationInt r: violatedRelations) {
					try {
						r.delete();
					} catch (NoObjectWithThisIdException ignored) { }
				}
			}
			// Only the original's id is stored, and this happens even when the derived name equals
			// the current one.
			cache().setConceptClonedName(trid(), id, ((IConceptInt)originalConcept).getId());
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Assigns a new value to a terminal value concept (code 3). The value must fit the concept's
	 * sort, and then the clone, meta and uniqueness rules used for names apply, with values
	 * compared and matched in their stringed form.
	 */
	@Override
	public void setValue(Object value)
			throws StorageException {
		ParamChecker.checkObjects(
				"Значение понятия в setValue()", value);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (cache().getConceptType(trid(), id) != 3)
				throw new StorageEditException("Операция изменения значения "
						+ "применима только к понятиям типа '"
						+ ConceptType.TERMINAL_VALUE + "'");
			// Type compatibility is checked before the clone rule and any deletion, so a wrong
			// type fails without side effects.
			checkSameValueType(this, value);

			final boolean isMetaInformation = isMetaInformation();
			// a). понятию со склонированным значением нельзя присвоить новое
			// значение, если оно порождено по метаотношению с ограничителем клона
			final boolean hasClonedName = getOriginalConcept() != null;
			if (!isMetaInformation && hasClonedName) {
				for (IRelationInt incomingRelation: getIncomingRelations()) {
					if (incomingRelation.getMetaRelation().mustCreateClonedConcept())
						throw new StorageEditException("Операция изменения "
								+ "значения с присвоением некоторого объекта в "
								+ "качестве значения не может быть применена к "
								+ "понятию, имеющему склонированное значение и "
								+ "порождённому по метаотношению с ограничителем"
								+ " '" + RelationRestrictorType.CLONE_ONLY + "'");
				}
			}
			// Если значение изменяется...
			final String strValue = DataConverter.getStringedValue(value);
			// Comparison is on string forms, since sibling uniqueness and copy matching also work
			// on stringed values; equal forms count as no change, and only a cloned value is then
			// rewritten as a stored one.
			if (!strValue.equals(DataConverter.getStringedValue(getValue()))) {
				// Если понятие представляет метаинформацию, то нужно
				// проконтролировать целостность метаинформационного
				// описания всех разделов, в которых оно является копией
				IConceptInt[] conceptsForModification = new IConceptInt[0];
				IRelationInt[] violatedRelations = new IRelationInt[0];
				if (isMetaInformation) {
					checkCanChangeNameOrValueInMeta(strValue, "значения");
					final ModifiedConceptsViolatedRelations mcvr =
							getConceptsForModificationAndViolatedRelations(strValue);
					conceptsForModification = mcvr.conceptsForModification;
					violatedRelations = mcvr.violatedRelations;
				} else {
					// б.2). проверяем, что входящие отношения допускают изменение значения
					for (IRelationInt incomingRelation: getIncomingRelations()) {
						checkCanChangeNameOrValue(incomingRelation, "значение");
						if (incomingRelation.getMetaRelation().isSetSp()) {
							checkCanSetThisNameOrValue(incomingRelation, strValue);
						}
					}
				}
				final IRelationInt[] incomingRelationsToNeighboursOfClonedConceptsForDeletion =
						getIncomingRelationsToNeighboursOfClonedConceptsForDeletion(strValue);
				for (IRelationInt rel: incomingRelationsToNeighboursOfClonedConceptsForDeletion) {
					try {
						rel.delete();
					} catch (NoObjectWithThisIdException ex) { /*ignore*/ }
				}
				// Unlike setClonedValue, this writes the value for this concept itself before
				// updating its copies.
				cache().setConceptTerminalValueValue(trid(), id, value);

				// Если понятие является представляющим метаинформацию, то для всех
				// оставшихся копий метаинформации нужно проставить такое же значение
				for (IConceptInt c: conceptsForModification) {
					cache().setConceptTerminalValueValue(trid(), c.getId(), value);
				}
				// Удаляем отношения, целостность которых нарушается новым значением
				for (IRelationInt r: violatedRelations) {
					try {
						r.delete();
					} catch (NoObjectWithThisIdException ignored) { }
				}
			} else if (hasClonedName) {
				// значение не изменилось, но было склонированным - записываем его явно
				cache().setConceptTerminalValueValue(trid(), id, value);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Links this terminal value to originalConcept, which may be a terminal value (its value is
	 * used) or a concept of another type (its name is used). Copies of meta-information receive
	 * the derived object itself, while this concept only stores the original's id at the end.
	 */
	@Override
	public void setClonedValue(IConcept originalConcept)
			throws StorageException {
		ParamChecker.checkObjects("Исходное понятие в setClonedValue()",
				originalConcept);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (cache().getConceptType(trid(), id) != 3)
				throw new StorageEditException("Операция изменения значения "
						+ "применима только к понятиям типа '"
						+ ConceptType.TERMINAL_VALUE + "'");
			// значение (или имя) исходного понятия должно подходить к сорту этого понятия
			checkSameValueType(this, ConceptType.TERMINAL_VALUE
					== originalConcept.getType() ?
						originalConcept.getValue() : originalConcept.getName());

			// As in setClonedName, a concept with a cloned value created through a meta-relation
			// that requires a new concept may not be re-cloned.
			final boolean isMetaInformation = isMetaInformation();
			if (!isMetaInformation && getOriginalConcept() != null) {
				for (IRelationInt incomingRelation: getIncomingRelations()) {
					if (incomingRelation.getMetaRelation().mustCreateConcept())
						throw new StorageEditException("Операция изменения "
								+ "значения с присвоением склонированного "
								+ "значения не может быть применена к "
								+ "понятию, порождённому по метаотношению "
								+ "с ограничителем '"
								+ RelationRestrictorType.NEW_ONLY + "'");
				}
			}
			// Цепочка исходных понятий не должна содержать само это понятие
			for (IConcept c = originalConcept; c != null; c = c.getOriginalConcept()) {
				if (c.is(id))
					throw new StorageEditException("Аргументом операции "
							+ "изменения значения с присвоением склонированного "
							+ "значения не может быть это же самое понятие "
							+ "('" + this + "') или понятие, имя или значение "
							+ "которого было непосредственно или "
							+ "опосредованно склонировано от '" + this + "'");
			}
			// When this derived string equals the current stringed value, the checks, copy updates
			// and deletions are all skipped and only the clone link is written.
			final String strValue = DataConverter.getConceptNameOrStringedValue(originalConcept);
			// если значение меняется...
			if (!strValue.equals(DataConverter.getStringedValue(getValue()))) {
				// Если понятие представляет метаинформацию, то нужно
				// проконтролировать целостность метаинформационного
				// описания всех разделов, в которых оно является копией
				IConceptInt[] conceptsForModification = new IConceptInt[0];
				IRelationInt[] violatedRelations = new IRelationInt[0];
				if (isMetaInformation) {
					checkCanChangeNameOrValueInMeta(strValue, "значения");
					final ModifiedConceptsViolatedRelations mcvr =
							getConceptsForModificationAndViolatedRelations(strValue);
					conceptsForModification = mcvr.conceptsForModification;
					violatedRelations = mcvr.violatedRelations;
				} else {
					// б.2). проверяем, что входящие отношения допускают изменение значения
					for (IRelationInt incomingRelation: getIncomingRelations()) {
						checkCanChangeNameOrValue(incomingRelation, "значение");
						if (incomingRelation.getMetaRelation().isSetSp()) {
							checkCanSetThisNameOrValue(incomingRelation, strValue);
						}
					}
				}
				final IRelationInt[] incomingRelationsToNeighboursOfClonedConceptsForDeletion =
						getIncomingRelationsToNeighboursOfClonedConceptsForDeletion(strValue);
				for (IRelationInt rel: incomingRelationsToNeighboursOfClonedConceptsForDeletion) {
					try {
						rel.delete();
					} catch (NoObjectWithThisIdException ex) { /*ignore*/ }
				}
				// Если понятие является представляющим метаинформацию, то для всех
				// оставшихся копий метаинформации нужно проставить такое же значение
				final Object value = ConceptType.TERMINAL_VALUE == originalConcept.getType() ?
						originalConcept.getValue() : originalConcept.getName();
				// The object for the copies is taken from the original in the same way as for
				// checkSameValueType above, so they get the kind of value that check approved.
				for (IConceptInt c: conceptsForModification) {
					cache().setConceptTerminalValueValue(trid(), c.getId(), value);
				}
				// Удаляем отношения, целостность которых нарушается новым значением
				for (IRelationInt r: violatedRelations) {
					try {
						r.delete();
					} catch (NoObjectWithThisIdException ignored) { }
				}
			}
			cache().setConceptTerminalValueClonedValue(trid(), id,
					((IConceptInt)originalConcept).getId());
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Adds longValue to a nonterminal whose name is an integer, or to a terminal value, and
	 * returns the result; roots and sorts are refused. The new number is written through setName
	 * or setValue, so all rename or revalue checks and propagation apply, and a refused check
	 * leaves the old number in place.
	 */
	@Override
	public Long increaseAndGet(Long longValue) throws StorageException {
		ParamChecker.checkObjects("Целое число, на которое нужно "
				+ "увеличить текущее значение понятия, в "
				+ "increaseAndGet()", longValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final byte conceptType = cache().getConceptType(trid(), id);
			switch (conceptType) {
			case 0:
			case 2:
				throw new StorageEditException("Операция "
						+ "увеличения целочисленного значения понятия "
						+ "на целое число неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.TERMINAL_SORT + "'");
			case 1:
				final String name = DataConverter.getStringedValue(cache().getConceptName(trid(), id));
				// For code 1 the name is parsed as a long. Example: name '41' and longValue 5 give
				// 46, which is stored as the name '46' and returned.
				if (name != null) {
					long currentLongName;
					try {
						currentLongName = Long.parseLong(name);
					} catch (NumberFormatException ex) {
						throw new StorageEditException("Операция увеличения "
								+ "целочисленного значения неприменима к "
								+ "аргументу, не являющемуся целым числом ("
								+ name + ")");
					}
					// Adding zero returns the current number without calling setName, so no checks
					// or writes take place.
					if (longValue == 0) return currentLongName;
					currentLongName += longValue;
					// setName takes the write lock again while this method holds it, so this path
					// needs a lock that the holding thread can re-enter.
					setName(Long.toString(currentLongName));
					return currentLongName;
				}
				throw new StorageEditException("Операция получения имени понятия "
						+ id + " вернула null");
			case 3:
				final Object value = cache().getConceptTerminalValueValue(trid(), id);
				if (!(value instanceof Number))
					throw new StorageEditException("Операция увеличения "
							+ "целочисленного значения неприменима к "
							+ "аргументу, не являющемуся числом ("
							+ value + ")");
				// Zero again returns the stored value unchanged. Example: a stored 10 and
				// longValue 3 give 13, passed to setValue, which checks it against the concept's
				// sort before writing.
				if (longValue == 0) return (Long)value;
				final long newLongValue = (Long)value + longValue;
				setValue(newLongValue);
				return newLongValue;
			default:
				throw new StorageEditException("Обнаружено понятие "
						+ id + " недопустимого типа = " + conceptType);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Mirror of increaseAndGet(Long) with subtraction: name '10' minus 4 is stored as '6' and 6 is
	 * returned; zero returns the current number with no write.
	 */
	@Override
	public Long decreaseAndGet(Long longValue) throws StorageException {
		ParamChecker.checkObjects("Целое число, на которое нужно "
				+ "уменьшить текущее значение понятия, в "
				+ "decreaseAndGet()", longValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final byte conceptType = cache().getConceptType(trid(), id);
			switch (conceptType) {
			case 0:
			case 2:
				throw new StorageEditException("Операция "
						+ "уменьшения целочисленного значения понятия "
						+ "на целое число неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.TERMINAL_SORT + "'");
			case 1:
				final String name = DataConverter.getStringedValue(cache().getConceptName(trid(), id));
				if (name != null) {
					long currentLongName;
					try {
						currentLongName = Long.parseLong(name);
					} catch (NumberFormatException ex) {
						throw new StorageEditException("Операция уменьшения "
								+ "целочисленного значения неприменима к "
								+ "аргументу, не являющемуся целым числом ("
								+ name + ")");
					}
					if (longValue == 0) return currentLongName;
					currentLongName -= longValue;
					setName(Long.toString(currentLongName));
					return currentLongName;
				}
				throw new StorageEditException("Операция получения имени понятия "
						+ id + " вернула null");
			case 3:
				final Object value = cache().getConceptTerminalValueValue(trid(), id);
				if (!(value instanceof Number))
					throw new StorageEditException("Операция уменьшения "
							+ "целочисленного значения неприменима к "
							+ "аргументу, не являющемуся числом ("
							+ value + ")");
				if (longValue == 0) return (Long)value;
				final long newLongValue = (Long)value - longValue;
				setValue(newLongValue);
				return newLongValue;
			default:
				throw new StorageEditException("Обнаружено понятие "
						+ id + " недопустимого типа = " + conceptType);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Floating-point counterpart of increaseAndGet(Long). A nonterminal name is parsed with
	 * Double.parseDouble and written back with Double.toString, so '2' plus 0.5 becomes '2.5' and
	 * '2' plus 1.0 becomes '3.0'.
	 */
	@Override
	public Double increaseAndGet(Double doubleValue) throws StorageException {
		ParamChecker.checkObjects("Вещественное число, на которое нужно "
				+ "увеличить текущее значение понятия, в "
				+ "increaseAndGet()", doubleValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final byte conceptType = cache().getConceptType(trid(), id);
			switch (conceptType) {
			case 0:
			case 2:
				throw new StorageEditException("Операция "
						+ "увеличения вещественного значения понятия "
						+ "на вещественное число неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.TERMINAL_SORT + "'");
			case 1:
				final String name = DataConverter.getStringedValue(cache().getConceptName(trid(), id));
				if (name != null) {
					double currentDoubleName;
					try {
						currentDoubleName = Double.parseDouble(name);
					} catch (NumberFormatException ex) {
						throw new StorageEditException("Операция увеличения "
								+ "целочисленного значения неприменима к "
								+ "аргументу, не являющемуся вещественным числом ("
								+ name + ")");
					}
					// The unboxed comparison treats both 0.0 and -0.0 as zero, returning the
					// current number without a write.
					if (doubleValue == 0) return currentDoubleName;
					currentDoubleName += doubleValue;
					setName(Double.toString(currentDoubleName));
					return currentDoubleName;
				}
				throw new StorageEditException("Операция получения имени понятия "
						+ id + " вернула null");
			case 3:
				final Object value = cache().getConceptTerminalValueValue(trid(), id);
				if (!(value instanceof Number))
					throw new StorageEditException("Операция увеличения "
							+ "вещественного значения неприменима к "
							+ "аргументу, не являющемуся числом ("
							+ value + ")");
				if (doubleValue == 0) return (Double)value;
				final double newDoubleValue = (Double)value + doubleValue;
				setValue(newDoubleValue);
				return newDoubleValue;
			default:
				throw new StorageEditException("Обнаружено понятие "
						+ id + " недопустимого типа = " + conceptType);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Subtracting counterpart: name '5' minus 1.5 is stored as '3.5', and a terminal value 2.0
	 * minus 0.5 becomes 1.5 through setValue.
	 */
	@Override
	public Double decreaseAndGet(Double doubleValue) throws StorageException {
		ParamChecker.checkObjects("Вещественное число, на которое нужно "
				+ "уменьшить текущее значение понятия, в "
				+ "decreaseAndGet()", doubleValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final byte conceptType = cache().getConceptType(trid(), id);
			switch (conceptType) {
			case 0:
			case 2:
				throw new StorageEditException("Операция "
						+ "уменьшения вещественного значения понятия "
						+ "на вещественное число неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.TERMINAL_SORT + "'");
			case 1:
				final String name = DataConverter.getStringedValue(cache().getConceptName(trid(), id));
				if (name != null) {
					double currentDoubleName;
					try {
						currentDoubleName = Double.parseDouble(name);
					} catch (NumberFormatException ex) {
						throw new StorageEditException("Операция уменьшения "
								+ "целочисленного значения неприменима к "
								+ "аргументу, не являющемуся вещественным числом ("
								+ name + ")");
					}
					if (doubleValue == 0) return currentDoubleName;
					currentDoubleName -= doubleValue;
					setName(Double.toString(currentDoubleName));
					return currentDoubleName;
				}
				throw new StorageEditException("Операция получения имени понятия "
						+ id + " вернула null");
			case 3:
				final Object value = cache().getConceptTerminalValueValue(trid(), id);
				if (!(value instanceof Number))
					throw new StorageEditException("Операция уменьшения "
							+ "вещественного значения неприменима к "
							+ "аргументу, не являющемуся числом ("
							+ value + ")");
				if (doubleValue == 0) return (Double)value;
				final double newDoubleValue = (Double)value - doubleValue;
				setValue(newDoubleValue);
				return newDoubleValue;
			default:
				throw new StorageEditException("Обнаружено понятие "
						+ id + " недопустимого типа = " + conceptType);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Flips a boolean held either as a nonterminal's name or as a terminal value's Boolean, writes
	 * the result through setName or setValue so the usual checks run, and returns the new state.
	 */
	@Override
	public Boolean invertAndGet()
			throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			final byte conceptType = cache().getConceptType(trid(), id);
			switch (conceptType) {
			case 0:
			case 2:
				throw new StorageEditException("Операция "
						+ "инвертирования логического значения понятия "
						+ "неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.TERMINAL_SORT + "'");
			case 1:
				final String name = DataConverter.getStringedValue(cache().getConceptName(trid(), id));
				if (name != null) {
					// Each spelling flips within its own pair, so 'истина' becomes 'ложь' and '1'
					// becomes '0'; the first four cases return false. A String switch matches
					// exactly, so 'True' or 'TRUE' fall to the error.
					switch (name) {
					case "true":
						setName("false");
						return false;
					case "истина":
						setName("ложь");
						return false;
					case "1":
						setName("0");
						return false;
					case "+":
						setName("-");
						return false;
					case "false":
						setName("true");
						return true;
					case "ложь":
						setName("истина");
						return true;
					case "0":
						setName("1");
						return true;
					case "-":
						setName("+");
						return true;
					default:
						throw new StorageEditException("Операция "
								+ "инвертирования логического значения "
								+ "для понятия типа '" + ConceptType.NONTERMINAL
								+ "' неприменима, если имя этого понятия ("
								+ name + ") отлично от одного из следующих "
								+ "значений: 'true', 'false', 'истина', "
								+ "'ложь', '+', '-', '1', '0'");
					}
				} else {
					throw new StorageEditException("Операция получения имени понятия "
							+ id + " вернула null");
				}
			case 3:
				final Object value = cache().getConceptTerminalValueValue(trid(), id);
				if (!(value instanceof Boolean))
					throw new StorageEditException("Операция "
							+ "инвертирования логического значения "
							+ "для понятия типа '"
							+ ConceptType.TERMINAL_VALUE
							+ "' неприменима, если тип значения этого понятия "
							+ "отличен от '" + ValueType.BOOLEAN + "' ("
							+ "текущее значение понятия = " + value + ")");
				// After the instanceof test the value is unboxed; a stored true is written back as
				// false and false is returned.
				final boolean newBoolValue = !((boolean)value);
				setValue(newBoolValue);
				return newBoolValue;
			default:
				throw new StorageEditException("Обнаружено понятие "
						+ id + " недопустимого типа = " + conceptType);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Changes the sort of a terminal concept (codes 2 and 3) and converts or drops what was
	 * generated from it. When the stored sort code already equals the requested one, nothing is
	 * checked or written.
	 */
	@Override
	public void setValueType(ValueType valueType)
			throws StorageException {
		ParamChecker.checkObjects("Тип значения (сорт) понятия "
				+ "в setValueType()", valueType);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			switch (cache().getConceptType(trid(), id)) {
			case 0:
			case 1:
				throw new StorageEditException("Операция изменения "
						+ "типа значения (сорта) неприменима к понятиям типа '"
						+ ConceptType.ROOT + "' и '"
						+ ConceptType.NONTERMINAL + "'");
			default: break;
			}
			if (valueType.id != cache().getConceptTerminalSortType(trid(), id)) {
				for (IRelation r: getIncomingRelations()) {
					// Any incoming relation with a sequence specifier blocks every target sort
					// except INTEGER; this check comes before any value is converted.
					if (r.isSeqSp() && valueType != ValueType.INTEGER)
						throw new StorageEditException("Невозможно "
								+ "выполнить установку сорта '"
								+ valueType.toHumanString() + "' у понятия '"
								+ this + "', поскольку при наличии "
								+ "спецификатора '"
								+ RelationSpecifierType.NOT_EMPTY_SEQ
										.toHumanString() + "' или '"
								+ RelationSpecifierType.NOT_EMPTY_SEQ_MM
										.toHumanString() + "' допустим только "
								+ "сорт '" + ValueType.INTEGER
										.toHumanString() + "'");
				}
				// Called with true, so the values of generated concepts are rewritten in the new
				// type right here, before this concept's sort changes; only the relations whose
				// ends cannot be converted are kept for deletion below.
				final IRelationInt[] violatedRelations =
						getViolatedRelationsAndModifyConceptsValues(valueType, true)
								.violatedRelations;

				// Stored by its ValueType id, the same numbering that getConceptTerminalSortType
				// later returns to the conversion switch.
				cache().setConceptTerminalSortType(trid(), id, valueType.id);

				for (IRelationInt r: violatedRelations) {
					try {
						r.delete();
					} catch (NoObjectWithThisIdException ignored) { }
				}
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Written only when it differs from the stored comment, so setting the same text causes no
	 * cache write.
	 */
	@Override
	public void setComment(String comment) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (!cache().getConceptComment(trid(), id).equals(comment))
				cache().setConceptComment(trid(), id, comment);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Moves an outgoing relation one step toward the end of this concept's ordered list, or with
	 * riseTop all the way to the last place. The top variant repeats single steps until one
	 * returns false or throws; the exception raised once the relation is last is swallowed, and
	 * that branch always returns false.
	 */
	@Override
	public boolean riseOutcomingRelation(IRelation outcomingRelation,
			boolean riseTop) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (riseTop) {
				try {
					while (riseOutcomingRelation(outcomingRelation)) { }
				} catch (StorageException ignored) { }
				return false;
			} else {
				return riseOutcomingRelation(outcomingRelation);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * One step of the rise: the relation must be given, the concept must be a nonterminal with
	 * outgoing relations, and the relation must not be last. Returns false when the relation is
	 * not among this concept's outgoing ids, otherwise whatever the cache move reports.
	 */
	private boolean riseOutcomingRelation(IRelation outcomingRelation)
			throws StorageException {
		if (outcomingRelation == null)
			throw new StorageEditException("Операция увеличения порядкового "
					+ "номера исходящего из понятия '" + this + "' "
					+ "отношения неприменима к несуществующему (null) "
					+ "отношению");

		final long[] outcomingRelsIds = cache().getOutcomingRelationsIds(trid(), id);
		if (isTerminal() || outcomingRelsIds.length <= 0)
			throw new StorageEditException("Операция увеличения "
					+ "порядкового номера исходящего из понятия '" + this
					+ "' отношения неприменима к понятиям типа '"
					+ ConceptType.TERMINAL_SORT + "' и '"
					+ ConceptType.TERMINAL_VALUE + "', а также к понятиям, "
					+ "не имеющим исходящих отношений");

		if (outcomingRelation.is(outcomingRelsIds[outcomingRelsIds.length - 1]))
			throw new StorageEditException("Операция увеличения "
					+ "порядкового номера исходящего из понятия '" + this
					+ "' отношения '" + outcomingRelation + "' неприменима к "
					+ "последнему по порядку отношению");
		// Stops before the last index, so i + 1 below always names a valid neighbour.
		for (int i = 0; i < outcomingRelsIds.length - 1; i++) {
			if (outcomingRelation.is(outcomingRelsIds[i])) {
				// riseOutcomingRelation passes true as the first flag and sinkOutcomingRelation
				// false; the outgoing variants pass false as the last flag and the incoming ones
				// true.
				final boolean success =
						cache().moveRelation(trid(), id, outcomingRelsIds[i], true, false);
				if (success) {
					// Для отношений последовательности (спецификаторы 8 и 9)
					// соседние понятия с тем же метаотношением обмениваются
					// своими порядковыми номерами
					final long outcomingMetaRelationId =
							cache().getMetaRelationId(trid(), outcomingRelsIds[i]);
					// The specifier comes from the moved relation's meta-relation; renumbering
					// happens only when the neighbour was created by the same meta-relation, so
					// elements of different sequences are left alone.
					switch (cache().getRelationEndSp(trid(), outcomingMetaRelationId)) {
					case 8:
					case 9:
						if (outcomingMetaRelationId ==
								cache().getMetaRelationId(trid(), outcomingRelsIds[i + 1])) {
							final long endC = cache().getRelationEndId(trid(), outcomingRelsIds[i]);
							final long nextEndC = cache().getRelationEndId(trid(), outcomingRelsIds[i+1]);
							// Ids come from the array read before the move, so i + 1 is the
							// relation that followed this one. A nonterminal element keeps its
							// number as its name, a terminal one as a Long value. Example: moved
							// element numbered 3 gets 4 and its neighbour gets 3.
							if (cache().getConceptType(trid(), endC) == 1) {
								final long cValue = Long.parseLong(
										DataConverter.getStringedValue(cache().getConceptName(trid(), endC)));
								cache().setConceptName(trid(), endC, String.valueOf(cValue + 1L));
								cache().setConceptName(trid(), nextEndC, String.valueOf(cValue));
							} else {
								final long cValue = (Long) cache().getConceptTerminalValueValue(trid(), endC);
								cache().setConceptTerminalValueValue(trid(), endC, cValue + 1L);
								cache().setConceptTerminalValueValue(trid(), nextEndC, cValue);
							}
						}
						break;
					default: break;
					}
				}
				return success;
			}
		}
		return false;
	}

	/**
	 * Counterpart of riseOutcomingRelation toward the start of the list; with sinkBottom it steps
	 * until the first place and always returns false.
	 */
	@Override
	public boolean sinkOutcomingRelation(IRelation outcomingRelation,
			boolean sinkBottom) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (sinkBottom) {
				try {
					while (sinkOutcomingRelation(outcomingRelation)) { }
				} catch (StorageException ignored) { }
				return false;
			} else {
				return sinkOutcomingRelation(outcomingRelation);
			}
		} finally {
			wl.unlock();
		}
	}

	/**
	 * One step toward the front; the first relation cannot sink. Sequence renumbering mirrors the
	 * rise: a moved element numbered 5 becomes 4 and the one before it is set to 5.
	 */
	private boolean sinkOutcomingRelation(IRelation outcomingRelation)
			throws StorageException {
		if (outcomingRelation == null)
			throw new StorageEditException("Операция уменьшения порядкового "
					+ "номера исходящего из понятия '" + this + "' "
					+ "отношения неприменима к несуществующему (null) "
					+ "отношению");

		final long[] outcomingRelsIds = cache().getOutcomingRelationsIds(trid(), id);
		if (isTerminal() || outcomingRelsIds.length <= 0)
			throw new StorageEditException("Операция уменьшения "
					+ "порядкового номера исходящего из понятия '" + this
					+ "' отношения неприменима к понятиям типа '"
					+ ConceptType.TERMINAL_SORT + "' и '"
					+ ConceptType.TERMINAL_VALUE + "', а также к понятиям, "
					+ "не имеющим исходящих отношений");

		if (outcomingRelation.is(outcomingRelsIds[0]))
			throw new StorageEditException("Операция уменьшения "
					+ "порядкового номера исходящего из понятия '" + this
					+ "' отношения '" + outcomingRelation + "' неприменима к "
					+ "первому по порядку отношению");
		// Starting at 1 keeps i - 1 a valid index for the preceding neighbour.
		for (int i = 1; i < outcomingRelsIds.length; i++) {
			if (outcomingRelation.is(outcomingRelsIds[i])) {
				final boolean success =
						cache().moveRelation(trid(), id, outcomingRelsIds[i], false, false);
				if (success) {
					// Для отношений последовательности (спецификаторы 8 и 9)
					// соседние понятия с тем же метаотношением обмениваются
					// своими порядковыми номерами
					final long outcomingMetaRelationId =
							cache().getMetaRelationId(trid(), outcomingRelsIds[i]);
					switch (cache().getRelationEndSp(trid(), outcomingMetaRelationId)) {
					case 8:
					case 9:
						if (outcomingMetaRelationId ==
								cache().getMetaRelationId(trid(), outcomingRelsIds[i - 1])) {
							final long endC = cache().getRelationEndId(trid(), outcomingRelsIds[i]);
							final long prevEndC = cache().getRelationEndId(trid(), outcomingRelsIds[i-1]);
							if (cache().getConceptType(trid(), endC) == 1) {
								final long cValue = Long.parseLong(
										DataConverter.getStringedValue(cache().getConceptName(trid(), endC)));
								cache().setConceptName(trid(), endC, String.valueOf(cValue - 1L));
								cache().setConceptName(trid(), prevEndC, String.valueOf(cValue));
							} else {
								final long cValue = (Long) cache().getConceptTerminalValueValue(trid(), endC);
								cache().setConceptTerminalValueValue(trid(), endC, cValue - 1L);
								cache().setConceptTerminalValueValue(trid(), prevEndC, cValue);
							}
						}
						break;
					default: break;
					}
				}
				return success;
			}
		}
		return false;
	}

	/**
	 * Reorders this concept's incoming relations like the outgoing ones, but without sequence
	 * renumbering and without the terminal check, so terminal concepts may reorder their incoming
	 * relations too.
	 */
	@Override
	public boolean riseIncomingRelation(IRelation incomingRelation,
			boolean riseTop) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (riseTop) {
				try {
					while (riseIncomingRelation(incomingRelation)) { }
				} catch (StorageException ignored) { }
				return false;
			} else {
				return riseIncomingRelation(incomingRelation);
			}
		} finally {
			wl.unlock();
		}
	}

	private boolean riseIncomingRelation(IRelation incomingRelation)
			throws StorageException {
		if (incomingRelation == null)
			throw new StorageEditException("Операция увеличения порядкового "
					+ "номера входящего в понятие '" + this + "' "
					+ "отношения неприменима к несуществующему (null) "
					+ "отношению");

		final long[] incomingRelsIds = cache().getIncomingRelationsIds(trid(), id);
		if (incomingRelsIds.length <= 0)
			throw new StorageEditException("Операция увеличения "
					+ "порядкового номера входящего в понятие '" + this
					+ "' отношения неприменима к понятиям, не имеющим "
					+ "входящих отношений");

		if (incomingRelation.is(incomingRelsIds[incomingRelsIds.length - 1]))
			throw new StorageEditException("Операция увеличения "
					+ "порядкового номера входящего в понятие '" + this
					+ "' отношения '" + incomingRelation + "' неприменима к "
					+ "последнему по порядку отношению");
		for (int i = 0; i < incomingRelsIds.length - 1; i++) {
			if (incomingRelation.is(incomingRelsIds[i])) {
				// The last flag true selects the incoming list in the cache move; no renumbering
				// follows.
				return cache().moveRelation(trid(), id, incomingRelsIds[i], true, true);
			}
		}
		return false;
	}

	@Override
	public boolean sinkIncomingRelation(IRelation incomingRelation,
			boolean sinkBottom) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			if (sinkBottom) {
				try {
					while (sinkIncomingRelation(incomingRelation)) { }
				} catch (StorageException ignored) { }
				return false;
			} else {
				return sinkIncomingRelation(incomingRelation);
			}
		} finally {
			wl.unlock();
		}
	}

	private boolean sinkIncomingRelation(IRelation incomingRelation)
			throws StorageException {
		if (incomingRelation == null)
			throw new StorageEditException("Операция уменьшения порядкового "
					+ "номера входящего в понятие '" + this + "' "
					+ "отношения неприменима к несуществующему (null) "
					+ "отношению");

		final long[] incomingRelsIds = cache().getIncomingRelationsIds(trid(), id);
		if (incomingRelsIds.length <= 0)
			throw new StorageEditException("Операция уменьшения "
					+ "порядкового номера входящего в понятие '" + this
					+ "' отношения неприменима к понятиям, не имеющим "
					+ "входящих отношений");

		if (incomingRelation.is(incomingRelsIds[0]))
			throw new StorageEditException("Операция уменьшения "
					+ "порядкового номера входящего в понятие '" + this
					+ "' отношения '" + incomingRelation + "' неприменима к "
					+ "первому по порядку отношению");
		for (int i = 1; i < incomingRelsIds.length; i++) {
			if (incomingRelation.is(incomingRelsIds[i])) {
				return cache().moveRelation(trid(), id, incomingRelsIds[i], false, true);
			}
		}
		return false;
	}

	/**
	 * Switches outgoing relations between list and alternative and lets the caller decide whether
	 * relations broken by the switch are deleted; with no successor name, the later of two
	 * conflicting groups is the one dropped.
	 */
	@Override
	public void invertOutcomingRelationsCollectionType(boolean deleteViolatedRelations)
			throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			invertOutcomingRelationsCollectionType(null, deleteViolatedRelations);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Variant that always deletes violated relations and uses the given successor name to pick
	 * which of two conflicting groups survives; the name is checked before the lock is taken.
	 */
	@Override
	public void invertOutcomingRelationsCollectionType(
			String directMetaSuccessorNameOrStringedValue)
					throws StorageException {
		ParamChecker.checkObjectsAndStrings("Имя или значение понятия в "
				+ "invertOutcomingRelationsCollectionType()",
				directMetaSuccessorNameOrStringedValue);
		ParamChecker.checkStringsForWhiteSpaces("Имя или значение понятия в "
				+ "invertOutcomingRelationsCollectionType()",
				directMetaSuccessorNameOrStringedValue);
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			invertOutcomingRelationsCollectionType(directMetaSuccessorNameOrStringedValue, true);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Works on the outgoing relations whose meta-relation ends in the 'описать вариант
	 * альтернативы' or 'описать элемент списка' concept. The first of them decides the direction;
	 * each is then repointed to the opposite sibling meta-relation of the shared meta begin,
	 * specifiers are adjusted or cycles checked, and the relations collected as violated are
	 * deleted last.
	 */
	private void invertOutcomingRelationsCollectionType(
			String directMetaSuccessorNameOrStringedValue,
			boolean deleteViolatedRelations) throws StorageException {
		final IRelationInt[] outcomingRelations = getOutcomingRelations();
		final long altVariantConceptId = getAltVariantConceptId();
		final long listElementConceptId = getListElementConceptId();
		final List<IRelationInt> outcomingRels = new ArrayList<>();
		for (IRelationInt outcomingRelation: outcomingRelations) {
			final long metaRelationEndId = ((IConceptInt)
					outcomingRelation.getMetaRelationEnd()).getId();
			if (metaRelationEndId == altVariantConceptId
					|| metaRelationEndId == listElementConceptId) {
				outcomingRels.add(outcomingRelation);
			}
		}
		// An empty selection means there is neither a list nor an alternative to switch, so the
		// call is refused before anything changes.
		if (outcomingRels.size() <= 0)
			throw new StorageEditException("Невозможно изменить тип набора "
					+ "исходящих отношений у понятия '" + this + "', "
					+ "поскольку данная операция применима только к "
					+ "понятию, имеющему исходящие отношения понятием-концом "
					+ "отношений-прототипов которых является "
					+ "'описать элемент списка' или "
					+ "'описать вариант альтернативы'");

		// При переходе от списка к альтернативе нужно проверить отсутствие
		// повторяющихся имён или значений у прямых потомков и, при
		// необходимости, собрать дублирующие отношения для удаления
		final Map<Long, IRelationInt> violatedRelations = new HashMap<>();
		final IRelationInt metaRelation = outcomingRels.get(0).getMetaRelation();
		// Only the first relation decides the direction, and every selected relation is switched
		// the same way.
		final boolean invertFromListToAlt = metaRelation.getEnd().is(listElementConceptId);
		if (invertFromListToAlt) {
			final Set<String> nameOrValuesSet = new HashSet<>();
			for (IRelation outcomingRel: outcomingRels) {
				// Alternatives need distinct successors, so a repeated name or stringed value
				// among the ends blocks the switch: ends 'a', 'b', 'a' fail on the second 'a',
				// before anything is written.
				if (!nameOrValuesSet.add(DataConverter.getConceptNameOrStringedValue(outcomingRel.getEnd()))) {
					throw new StorageEditException("Невозможно изменить "
							+ "тип набора исходящих отношений у понятия '"
							+ this + "', со 'СПИСОК' на 'АЛЬТЕРНАТИВА', "
							+ "поскольку среди его прямых потомков есть "
							+ "понятия с одинаковыми именами/значениями");
				}
			}

			// Отношения с разными метаотношениями из одного и того же
			// начального понятия после инвертирования нарушат целостность;
			// из каждой такой пары в удаляемые попадает только одна группа
			if (deleteViolatedRelations && outcomingRels.size() > 1) {
				// Groups of relations sharing a meta-relation are compared pairwise, each with
				// every later group, and inside each group relations are split further by their
				// begin concept.
				final List<List<IRelationInt>> relsWithSameMetaRelationList = new ArrayList<>();
				for (List<IRelationInt> relsWithSameMetaRelation:
						ConceptAndAttrUtils.getRelationsWithSameMetaRelation(outcomingRels).values()) {
					relsWithSameMetaRelationList.add(relsWithSameMetaRelation);
				}
				for (int i = 0; i < relsWithSameMetaRelationList.size(); i++) {
					for (List<IRelationInt> sourceRelsWithSameBeginConcept:
							ConceptAndAttrUtils.getRelationsWithSameBeginConcepts(
									relsWithSameMetaRelationList.get(i).toArray(
											new IRelationInt[relsWithSameMetaRelationList.get(i).size()]))) {
						for (int j = i + 1; j < relsWithSameMetaRelationList.size(); j++) {
							for (List<IRelationInt> otherRelsWithSameBeginConcept:
									ConceptAndAttrUtils.getRelationsWithSameBeginConcepts(
											relsWithSameMetaRelationList.get(j).toArray(
											new IRelationInt[relsWithSameMetaRelationList.get(j).size()]))) {
								// Skipped when the first relation of the source sub-group is
								// already marked, so a group already dropped is not used to drop
								// another.
								if (!violatedRelations.containsKey(sourceRelsWithSameBeginConcept.get(0).getId())) {
									if (sourceRelsWithSameBeginConcept.get(0).getBegin()
											.is(otherRelsWithSameBeginConcept.get(0).getBegin())) {
										// Without a successor name the later group's relations are
										// marked. With a name, this concept's outgoing relation to
										// that successor decides: if its id equals the later
										// group's meta-relation id, the earlier group is marked
										// instead. Example: groups A then B, the named relation is
										// B's meta-relation, so A goes and B stays.
										if (directMetaSuccessorNameOrStringedValue == null) {
											for (IRelationInt rel: otherRelsWithSameBeginConcept) {
												violatedRelations.put(rel.getId(), rel);
											}
										} else {
											final IRelationInt relToMetaConceptNameOrValue =
													getOutcomingRelation(directMetaSuccessorNameOrStringedValue);
											// With no outgoing relation of that name no side can
											// be preferred, so this pair is left as it is.
											if (relToMetaConceptNameOrValue == null) continue;
											final long relToMetaConceptNameOrValueId =
													relToMetaConceptNameOrValue.getId();
											final long otherMetaRelationId = otherRelsWithSameBeginConcept
													.get(0).getMetaRelation().getId();
											if (relToMetaConceptNameOrValueId == otherMetaRelationId) {
												for (IRelationInt rel: sourceRelsWithSameBeginConcept) {
													violatedRelations.put(rel.getId(), rel);
												}
											} else {
												for (IRelationInt rel: otherRelsWithSameBeginConcept) {
													violatedRelations.put(rel.getId(), rel);
												}
											}
										}
										// Ends the innermost loop after one match, so a source
										// sub-group is matched with at most one sub-group of each
										// later group.
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		final IConceptInt metaRelationBegin = (IConceptInt) metaRelation.getBegin();
		// Both target meta-relations are found by name among the outgoing relations of the current
		// meta-relation's begin, and the one opposite to the current direction is chosen.
		final long iruoLangRelationToList = metaRelationBegin
				.getOutcomingRelation("описать элемент списка").getId();
		final long iruoLangRelationToAlt = metaRelationBegin
				.getOutcomingRelation("описать вариант альтернативы").getId();
		final long iruoLangRelationToListOrAlt = invertFromListToAlt
				? iruoLangRelationToAlt : iruoLangRelationToList;

		for (IRelationInt outcomingRelation: outcomingRels) {
			// All relations are switched first; the cycle check below runs on the switched state
			// and undoes this loop when it fails.
			cache().setMetaRelationId(trid(),
					outcomingRelation.getId(), iruoLangRelationToListOrAlt, false);
		}

		// При переходе к альтернативе факультативные спецификаторы
		// заменяются парными им нефакультативными
		if (invertFromListToAlt) {
			// Facultative specifiers are not kept in an alternative; each such relation gets its
			// paired code through setContraSp.
			for (IRelationInt outcomingRelation: outcomingRels) {
				if (outcomingRelation.isFacultativeSp()) {
					setContraSp(outcomingRelation);
				}
			}
		} else {
			// при переходе к списку проверяем, не образуется ли цикл;
			// если образуется - восстанавливаем прежние метаотношения
			final InforesourceCompleteness inforesourceCompleteness =
					new InforesourceCompleteness();
			for (IRelationInt outcomingRelation: outcomingRels) {
				final RelationSpecifierType relSp = outcomingRelation.getEndSp();
				// Only a copy restricted to new concepts, a non-empty sequence or a proxy is
				// tested for a cycle from end back to begin, matching the error below about
				// looping during automatic generation.
				if ((RelationSpecifierType.COPY == relSp
							&& RelationRestrictorType.NEW_ONLY == outcomingRelation.getRestrictorType())
						|| RelationSpecifierType.NOT_EMPTY_SEQ == relSp
						|| RelationSpecifierType.PROXY == relSp) {
					try {
						inforesourceCompleteness.checkCycle(
								outcomingRelation.getEnd(), outcomingRelation.getBegin(), false, true, relSp);
					} catch (StorageException ex) {
						// On a cycle every selected relation is pointed back at the alternative
						// meta-relation before the error is thrown, which restores the state
						// before the switch; violated relations are only gathered in the other
						// direction, so nothing else needs undoing.
						for (IRelationInt outRelation: outcomingRels) {
							cache().setMetaRelationId(trid(),
									outRelation.getId(), iruoLangRelationToAlt, false);
						}
						throw new StorageEditException("Невозможно изменить "
								+ "тип набора исходящих отношений у понятия '"
								+ this + "', с 'АЛЬТЕРНАТИВА' на 'СПИСОК', "
								+ "поскольку в этом случае в информационном "
								+ "ресурсе '" + getInforesource().getName()
								+ "' образуется петля или цикл, допускающий "
								+ "зацикливание в процессе автоматического "
								+ "порождения по ней фрагмента целевого "
								+ "информационного ресурса");
					}
				}
			}
		}

		// Deletion comes after every check that can throw, so a refused switch deletes nothing;
		// relations already gone are skipped.
		for (IRelationInt violatedRelation: violatedRelations.values()) {
			try {
				violatedRelation.delete();
			} catch (NoObjectWithThisIdException ignored) { }
		}
	}

	/**
	 * Writes the code of the paired specifier straight into the cache for the relation: COPY is
	 * rewritten as code 1 and COPY_MM as code 0, and every other listed pair swaps in the same
	 * way. Specifiers outside these ten cases have no pair, and the error wording depends on
	 * whether the current one is facultative.
	 */
	private void setContraSp(IRelationInt relation) throws StorageException {
		final RelationSpecifierType relSp = relation.getEndSp();
		final long relationId = relation.getId();
		// записывается код парного (факультативного/нефакультативного) спецификатора
		switch (relSp) {
		case COPY:
			cache().setRelationEndSp(trid(), relationId, (byte) 1);
			break;
		case COPY_MM:
			cache().setRelationEndSp(trid(), relationId, (byte) 0);
			break;
		case EXACTLY_ONE:
			cache().setRelationEndSp(trid(), relationId, (byte) 3);
			break;
		case EXACTLY_ONE_MM:
			cache().setRelationEndSp(trid(), relationId, (byte) 2);
			break;
		case NOT_EMPTY_LIST:
			cache().setRelationEndSp(trid(), relationId, (byte) 5);
			break;
		case NOT_EMPTY_LIST_MM:
			cache().setRelationEndSp(trid(), relationId, (byte) 4);
			break;
		case NOT_EMPTY_SET:
			cache().setRelationEndSp(trid(), relationId, (byte) 11);
			break;
		case NOT_EMPTY_SET_MM:
			cache().setRelationEndSp(trid(), relationId, (byte) 10);
			break;
		case NOT_EMPTY_SEQ:
			cache().setRelationEndSp(trid(), relationId, (byte) 9);
			break;
		case NOT_EMPTY_SEQ_MM:
			cache().setRelationEndSp(trid(), relationId, (byte) 8);
			break;
		default:
			throw new StorageEditException("Невозможно изменить "
					+ "спецификатор '" + relSp.toHumanString()
					+ "' отношения '" + relation + "' на его "
					+ (RelationSpecifierType.isFacultativeSp(relSp) ? "не " : "")
					+ "факультативный вариант, ввиду отсутствия такового");
		}
	}

	/**
	 * For meta-information concepts: if any incoming relation comes from a parent whose outgoing
	 * relations form a set of alternatives and that parent already has a direct successor with the
	 * proposed name or value, the change is refused. strNameOrValue only fills the message.
	 */
	private void checkCanChangeNameOrValueInMeta(String conceptNameOrStringedValue,
			String strNameOrValue) throws StorageException {
		for (IRelationInt incomingRelation: getIncomingRelations()) {
			final IConceptInt rBegin = (IConceptInt) incomingRelation.getBegin();
			if (ConceptAndAttrUtils.isSetOfAlternatives(rBegin.getOutcomingRelations()) &&
					rBegin.hasDirectSuccessorWithNameOrValue(conceptNameOrStringedValue))
				throw new StorageEditException("Невозможно выполнить присвоение "
						+ strNameOrValue + " '" + conceptNameOrStringedValue
						+ "' понятию '" + this + "', поскольку оно состоит в "
						+ "наборе альтернативных понятий, являющихся прямыми "
						+ "потомками понятия '" + rBegin + "', одно из которых "
						+ "имеет такое же имя или значение");
		}
	}

	/**
	 * A copy is allowed only when its meta-relation goes from meta-information to a non-meta
	 * concept; every other copy and every sequence refuses the change.
	 * getIncomingRelationsToNeighboursOfClonedConceptsForDeletion uses the same condition to pick
	 * what it removes from clones.
	 */
	private void checkCanChangeNameOrValue(IRelationInt relation,
			String strNameOrValue) throws StorageException {
		final IRelation metaRelation = relation.getMetaRelation();
		if (metaRelation.isSeqSp() ||
				(metaRelation.isCopySp() &&
					!(metaRelation.getBegin().isMetaInformation() &&
					!metaRelation.getEnd().isMetaInformation())))
			throw new StorageEditException("Невозможно изменить " + strNameOrValue
					+ " понятия '" + this + "', поскольку среди входящих в "
					+ "него отношений присутствует отношение '" + relation
					+ "' отношение-прототип '" + metaRelation + "' которого " +
					"имеет спецификатор '" + metaRelation.getEndSp().toHumanString() + "'");
	}

	/**
	 * Compares with every sibling under the same begin that came from the same meta-relation; this
	 * concept is among them but still holds its old value, which always differs from the new one
	 * when this is called.
	 */
	private void checkCanSetThisNameOrValue(IRelationInt relation,
			String conceptNameOrStringedValue) throws StorageException {
		final IRelationInt metaRelation = relation.getMetaRelation();
		final IConceptInt beginConcept = (IConceptInt) relation.getBegin();
		for (IRelationInt outcomingRelation: beginConcept.getOutcomingRelations()) {
			final IConcept rEnd = outcomingRelation.getEnd();
			if (metaRelation.is(outcomingRelation.getMetaRelation())
					&& conceptNameOrStringedValue.equals(DataConverter.getConceptNameOrStringedValue(rEnd)))
				throw new StorageEditException("Невозможно изменить имя/значение "
						+ "понятия '" + this + "' на '" + conceptNameOrStringedValue
						+ "' поскольку среди прямых потомков понятия '" + beginConcept
						+ "', порожденных по метаотношению '" + metaRelation
						+ "', уже присутствует понятие с таким же именем/значением ('"
						+ rEnd + "')");
		}
	}

	/**
	 * Preview of what a rename to the given string would delete; it runs the gathering that
	 * setNameInt uses, under the read lock, and writes nothing.
	 */
	@Override
	public IRelationInt[] getViolatedRelations(String conceptNameOrStringedValue)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getConceptsForModificationAndViolatedRelations(conceptNameOrStringedValue)
					.violatedRelations;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Preview of the copies a rename would overwrite, from the same gathering.
	 */
	@Override
	public IConceptInt[] getConceptsForModification(String conceptNameOrStringedValue)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getConceptsForModificationAndViolatedRelations(conceptNameOrStringedValue)
					.conceptsForModification;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Runs the sort conversion with modifyGeneratedConcepts false, so it reports the relations a
	 * sort change would delete without converting any value.
	 */
	@Override
	public IRelationInt[] getViolatedRelations(ValueType valueType)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getViolatedRelationsAndModifyConceptsValues(valueType, false)
					.violatedRelations;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Concepts whose values a sort change would convert, again without writing anything.
	 */
	@Override
	public IConceptInt[] getConceptsForModification(ValueType valueType)
			throws StorageException {
		final Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			return getViolatedRelationsAndModifyConceptsValues(valueType, false)
					.conceptsForModification;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Collects, for a new name or stringed value, the copies that must take it and the sibling
	 * relations it would collide with. Copies are the ends of relations generated from each
	 * incoming copy relation; the begin condition leaves out copies from meta-information unless
	 * this concept is meta-information too. The gathering then repeats through the meta editor of
	 * every cloned concept, and the sets drop duplicates.
	 */
	private ModifiedConceptsViolatedRelations getConceptsForModificationAndViolatedRelations(
			String conceptNameOrStringedValue) throws StorageException {
		final Set<IConceptInt> conceptsForModification = new HashSet<>();
		final Set<IRelationInt> violatedRelations = new HashSet<>();
		for (IRelationInt incomingRelation: getIncomingRelations()) {
			if (incomingRelation.isCopySp() &&
					(!incomingRelation.getBegin().isMetaInformation()
					|| isMetaInformation())) {
				for (IRelationInt generatedRelation: incomingRelation.getGeneratedRelations()) {
					final IConceptInt endConcept = (IConceptInt) generatedRelation.getEnd();
					for (IRelationInt incomingRel: endConcept.getIncomingRelations()) {
						final IRelation incomingMetaRelation = incomingRel.getMetaRelation();
						// For each incoming set relation of a copy, the first sibling under the
						// same begin and meta-relation that already has the new name is marked;
						// the break stops at that one.
						if (incomingMetaRelation.isSetSp()) {
							final IConceptInt beginConcept = (IConceptInt)
									incomingRel.getBegin();
							for (IRelationInt outcomingRelation: beginConcept.getOutcomingRelations()) {
								if (incomingMetaRelation.is(outcomingRelation.getMetaRelation()) &&
										conceptNameOrStringedValue.equals(DataConverter.getConceptNameOrStringedValue(
												outcomingRelation.getEnd()))) {
									violatedRelations.add(outcomingRelation);
									break;
								}
							}
						}
					}
					// The copy is added whether or not a collision was found, so it is renamed in
					// either case.
					conceptsForModification.add(endConcept);
				}
			}
		}
		// Clones show the same name, so their copies and collisions count too; the recursion ends
		// at concepts without clones, and setClonedName's chain check refuses clone links that
		// lead back to the same concept.
		for (IConcept clonedConcept: getClonedConcepts()) {
			final IConceptMetaEditor clonedConceptMetaEditor =
					((IConceptInt) clonedConcept).getMetaEditor();
			Collections.addAll(conceptsForModification,
					clonedConceptMetaEditor.getConceptsForModification(conceptNameOrStringedValue));
			Collections.addAll(violatedRelations,
					clonedConceptMetaEditor.getViolatedRelations(conceptNameOrStringedValue));
		}
		return new ModifiedConceptsViolatedRelations(conceptsForModification.toArray(
				new IConceptInt[conceptsForModification.size()]),
				violatedRelations.toArray(new IRelationInt[violatedRelations.size()]));
	}
	/**
	 * Pair returned by the two gathering methods; the preview methods return one of its arrays and
	 * the editing methods use both.
	 */
	private static class ModifiedConceptsViolatedRelations {
		IConceptInt[] conceptsForModification;
		IRelationInt[] violatedRelations;
		private ModifiedConceptsViolatedRelations(
				IConceptInt[] concepts, IRelationInt[] relations) {
			conceptsForModification = concepts;
			violatedRelations = relations;
		}
	}

	// Коды сортов в кэше: 1 - строка, 2 - целое, 3 - вещественное,
	// 4 - логическое, 5 - дата, 6 - blob
	private ModifiedConceptsViolatedRelations
	getViolatedRelationsAndModifyConceptsValues(
			ValueType valueType, boolean modifyGeneratedConcepts)
			throws StorageException {
		// Decides, for every concept generated from an incoming relation of this concept, whether
		// its value can move from the current sort to valueType, and with modifyGeneratedConcepts
		// true writes the converted value at once. A target not listed for a sort, including the
		// current sort itself, leaves valueCanBeCasted true with no write. Converted concepts come
		// back as modified; for each one that cannot be converted, all its incoming relations come
		// back as violated.
		final Map<Long, IRelationInt> violatedRelations = new HashMap<>();
		final Map<Long, IConceptInt> modifiedConcepts = new HashMap<>();
		final byte conceptValueType = cache()
				.getConceptTerminalSortType(trid(), id);
		for (IRelationInt incomingRelation: getIncomingRelations()) {
			for (IRelationInt generatedRelation:
					incomingRelation.getGeneratedRelations()) {
				final IConceptInt endConcept =
						(IConceptInt) generatedRelation.getEnd();
				final long endConceptId = endConcept.getId();
				// A concept reached through several generated relations is converted only once
				// after its first success; failed ones are not recorded here, but their relations
				// are keyed by id, so repeats add nothing.
				if (!modifiedConcepts.containsKey(endConceptId)) {
					boolean valueCanBeCasted = true;
					switch (conceptValueType) {
					case 1:
						switch (valueType) {
						case INTEGER:
							try {
								// Goes through parseDouble and a cast, so '3.9' becomes 3 and
								// '-2.5' becomes -2, while text such as 'abc' cannot be converted.
								final double value = Double.parseDouble((String)endConcept.getValue());
								if (modifyGeneratedConcepts)
									cache().setConceptTerminalValueValue(trid(),
											endConceptId, (long) value);
							} catch (NumberFormatException ex) {
								valueCanBeCasted = false;
							}
							break;
						case REAL:
							try {
								final double value = Double.parseDouble((String)endConcept.getValue());
								if (modifyGeneratedConcepts)
									cache().setConceptTerminalValueValue(trid(),
											endConceptId, value);
							} catch (NumberFormatException ex) {
								valueCanBeCasted = false;
							}
							break;
						case BOOLEAN:
							final String conceptValue = (String)endConcept.getValue();
							// Strings from the first group become true and from the second false,
							// with equalsToSome given the extra true flag; any other string cannot
							// be converted.
							if (ParamChecker.equalsToSome(conceptValue, true,
									new String[]{"true", "+", "1"})) {
								if (modifyGeneratedConcepts)
									cache().setConceptTerminalValueValue(trid(),
											endConceptId, true);
							} else if (ParamChecker.equalsToSome(conceptValue, true,
									new String[]{"false", "-", "0"})) {
								if (modifyGeneratedConcepts)
									cache().setConceptTerminalValueValue(trid(),
											endConceptId, false);
							} else {
								valueCanBeCasted = false;
							}
							break;
						case DATE:
						case BLOB:
							valueCanBeCasted = false;
							break;
						default: break;
						}
						break;
					case 2:
						switch (valueType) {
						case REAL:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Long)endConcept.getValue()).doubleValue());
							break;
						// Any non-zero integer becomes true: 5 and -1 give true, 0 gives false.
						case BOOLEAN:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Long)endConcept.getValue()).longValue() != 0L);
							break;
						case DATE:
						case BLOB:
							valueCanBeCasted = false;
							break;
						case STRING:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, String.valueOf((Object)endConcept.getValue()));
							break;
						default: break;
						}
						break;
					case 3:
						switch (valueType) {
						// The double is truncated toward zero: 2.9 becomes 2 and -2.9 becomes -2.
						case INTEGER:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Double)endConcept.getValue()).longValue());
							break;
						// Only exactly 0.0 gives false; 0.1 and -0.1 give true.
						case BOOLEAN:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Double)endConcept.getValue()).doubleValue() != 0.0);
							break;
						case DATE:
						case BLOB:
							valueCanBeCasted = false;
							break;
						case STRING:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, String.valueOf((Object)endConcept.getValue()));
							break;
						default: break;
						}
						break;
					case 4:
						switch (valueType) {
						// true becomes 1 and false 0; for REAL the same rule gives 1.0 and 0.0.
						case INTEGER:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Boolean)endConcept.getValue()).booleanValue() ? 1L : 0L);
							break;
						case REAL:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Boolean)endConcept.getValue()).booleanValue() ? 1.0 : 0.0);
							break;
						case DATE:
						case BLOB:
							valueCanBeCasted = false;
							break;
						case STRING:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, String.valueOf((Object)endConcept.getValue()));
							break;
						default: break;
						}
						break;
					// Dates, like blobs below, can only become strings; every other target marks
					// the concept's relations as violated.
					case 5:
						switch (valueType) {
						case INTEGER:
						case REAL:
						case BOOLEAN:
						case BLOB:
							valueCanBeCasted = false;
							break;
						case STRING:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, DataConverter.date2str((Date)endConcept.getValue()));
							break;
						default: break;
						}
						break;
					case 6:
						switch (valueType) {
						case INTEGER:
						case REAL:
						case BOOLEAN:
						case DATE:
							valueCanBeCasted = false;
							break;
						case STRING:
							if (modifyGeneratedConcepts)
								cache().setConceptTerminalValueValue(trid(),
										endConceptId, ((Blob)endConcept.getValue()).toString());
							break;
						default: break;
						}
						break;
					// A sort code outside the six handled ones stops the whole operation with a
					// plain StorageException.
					default:
						throw new StorageException("Некорректный тип значения у понятия типа '"
								+ ConceptType.TERMINAL_SORT + "' в инфоресурсе '" + getInforesource().getName() + "'");
					}
					// Values that cannot be converted are left as they are; every incoming
					// relation of their concept is queued instead, so setValueType deletes them
					// after storing the new sort.
					if (!valueCanBeCasted) {
						for (IRelationInt incomingRel:
								endConcept.getIncomingRelations()) {
							final long incomingRelationId =
									incomingRel.getId();
							if (!violatedRelations.containsKey(incomingRelationId)) {
								violatedRelations.put(incomingRelationId,
										incomingRel);
							}
						}
					} else {
						modifiedConcepts.put(endConceptId, endConcept);
					}
				}
			}
		}
		return new ModifiedConceptsViolatedRelations(
				modifiedConcepts.values().toArray(new IConceptInt[modifiedConcepts.values().size()]),
				violatedRelations.values().toArray(new IRelationInt[violatedRelations.values().size()]));
	}

	/**
	 * Lists relations on concepts cloned from this one that would conflict once they show the new
	 * name or value, so callers can delete them first. A meta-information clone loses the relation
	 * from a parent whose alternatives already contain that name; another clone loses relations
	 * whose meta-relation forbids a name change, and its set relation when a sibling already
	 * carries the name.
	 */
	private IRelationInt[] getIncomingRelationsToNeighboursOfClonedConceptsForDeletion(
			String conceptNameOrStringedValue) throws StorageException {
		final List<IRelationInt> rels = new ArrayList<>();
		for (IConcept clonedConcept: getClonedConcepts()) {
			if (clonedConcept.isMetaInformation()) {
				for (IRelationInt incomingRelation: ((IConceptInt)clonedConcept).getIncomingRelations()) {
					final IConceptInt rBegin = (IConceptInt) incomingRelation.getBegin();
					if (ConceptAndAttrUtils.isSetOfAlternatives(rBegin.getOutcomingRelations()) &&
							rBegin.hasDirectSuccessorWithNameOrValue(conceptNameOrStringedValue)) {
						rels.add(incomingRelation);
					}
				}
			} else {
				for (IRelationInt incomingRelation: ((IConceptInt)clonedConcept).getIncomingRelations()) {
					final IRelationInt metaRelation = incomingRelation.getMetaRelation();
					if (metaRelation.isSeqSp() ||
							(metaRelation.isCopySp() &&
								(!metaRelation.getBegin().isMetaInformation() ||
								metaRelation.getEnd().isMetaInformation()))) {
						rels.add(incomingRelation);
					}
					if (metaRelation.isSetSp()) {
						for (IRelationInt outcomingRelation: ((IConceptInt)
								incomingRelation.getBegin()).getOutcomingRelations()) {
							if (metaRelation.is(outcomingRelation.getMetaRelation()) &&
									conceptNameOrStringedValue.equals(DataConverter.getConceptNameOrStringedValue(
											outcomingRelation.getEnd()))) {
								// Added once per matching sibling, so the list may hold the same
								// relation more than once; the callers' delete loops skip a
								// relation that is already gone.
								rels.add(incomingRelation);
							}
						}
					}
				}
			}
		}
		return rels.toArray(new IRelationInt[rels.size()]);
	}

	/**
	 * Relies on the sort's own compatibility test; the message shows the Java class of the value
	 * next to the sort's readable name.
	 */
	private void checkSameValueType(IConcept concept, Object value)
			throws StorageException {
		if (!concept.getValueType().compatible(value))
			throw new StorageEditException("Невозможно присвоить значение '"
					+ value + "' понятию '" + concept + "', так как их типы не "
					+ "соответствуют (тип значения - '"
					+ value.getClass().getSimpleName() + "', тип понятия - '"
					+ concept.getValueType().toHumanString() + "')");
	}

	/**
	 * The user concept's name is read as the numeric creator id, so a user named '1024' is stored
	 * as 1024; a non-numeric name makes Long.parseLong throw NumberFormatException before anything
	 * is written.
	 */
	@Override
	public void setCreator(IConcept user) throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			cache().setConceptCreatorId(trid(), id,
					Long.parseLong(user.getName()));
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Stores the user, by its name parsed as a number, and the ModificationType code mt.id
	 * together in one cache call.
	 */
	@Override
	public void setModificationInfo(IConcept user, ModificationType mt)
			throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			cache().setConceptModificationInfo(trid(), id,
					Long.parseLong(user.getName()), mt.id);
		} finally {
			wl.unlock();
		}
	}

	/**
	 * Удаляет прочие входящие отношения в концы первых исходящих отношений
	 * понятия, после чего исходящие отношения и их терминальные концы
	 * удаляются на уровне кэша
	 */
	@Override
	public void deleteTerminalDirectSuccessorsStartPack() throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The outgoing range is read once; for each child, other incoming relations are
			// deleted one at a time, re-reading the child's list after each, until only the
			// relation from this concept remains. Index 1 is removed unless it is that relation,
			// then index 0. Example: incoming [r, x, y] loses x, then y.
			for (IRelationInt relToChild : getOutcomingRelationsRange(0L, 10L)) {
				IRelationInt[] allRelsToChild;
				while ((allRelsToChild = ((IConceptInt) relToChild.getEnd())
						.getIncomingRelations()).length > 1) {
					if (relToChild.getId() != allRelsToChild[1].getId()) {
						allRelsToChild[1].delete();
					} else {
						allRelsToChild[0].delete();
					}
				}
			}
			// Runs after each of those children is held by this concept alone, and drops the
			// relations and their terminal ends in one cache call.
			cache().deleteOutcomingRelationsAndEndTerminalsStartPack(trid(), id);
		} finally {
			wl.unlock();
		}
	}

	@Override
	public void deleteAllOutcomingRelations() throws StorageException {
		final Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			IRelationInt[] outRels;
			// The list is read again after every delete and its first element removed, instead of
			// iterating one array read at the start, until the concept has no outgoing relations
			// left.
			while ((outRels = getOutcomingRelations()).length > 0) {
				outRels[0].delete();
			}
		} finally {
			wl.unlock();
		}
	}
}
