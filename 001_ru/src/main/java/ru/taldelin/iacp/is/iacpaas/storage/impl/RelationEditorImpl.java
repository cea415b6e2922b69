/*
 * Edits one stored relation between a begin and an end concept that is governed by a meta
 * relation: its specifier, restrictor, comment, creator and modification info. Each mutator takes
 * the cache's write lock, checks the new value against the end concept's type, the meta relation's
 * specifier and whether the relation links meta information to target information, then writes
 * through the Cache. A specifier change first deletes the generated relations that
 * getViolatedRelations reports for it, re-sorts sequence relations, and then rewrites the same
 * three generation marks (link, new concept, cloned concept) that setRestrictor drives.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.common.Names;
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
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.exceptions.StorageEditException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceCompleteness;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Editor view of a relation; the relation's id and the helpers used below (getEnd, getEndSp,
 * getGeneratedRelations, trid, cache) come from RelationImpl.
 */
class RelationEditorImpl extends RelationImpl implements IRelationEditor {

	RelationEditorImpl(long relationId) throws StorageException {
		super(relationId);
	}

	@Override
	public void setSpecifier(RelationSpecifierType endS) throws StorageException {
		// The argument is checked before the write lock is taken.
		ParamChecker.checkObjects(
				"Спецификатор отношения в setSpecifier()",
				endS);
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Setting the current specifier again returns at once, so no generated relation is
			// deleted and no mark is touched.
			if (getEndSp() == endS) return;
			if (RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES == endS) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' (данный спецификатор допустим только для " +
								"внутреннего использования в платформе IACPaaS)");
			}
			// When the meta relation is an alternatives set, facultative specifiers are refused
			// and the non-proxy cycle checks below are skipped.
			boolean isAltElement =
					RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES == getMetaRelation().getEndSp();
			if (isAltElement && RelationSpecifierType.isFacultativeSp(endS)) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' поскольку факультативный спецификатор недопустим " +
								"для отношения, состоящего в наборе отношений типа 'АЛЬТЕРНАТИВА'");
			}
			IConcept endConcept = getEnd();
			ConceptType endConceptType = endConcept.getType();
			boolean isCopySp = RelationSpecifierType.isCopySp(endS);
			// A terminal value end accepts only copy specifiers; a terminal sort end, checked
			// next, accepts neither copy specifiers nor PROXY.
			if (endConceptType == ConceptType.TERMINAL_VALUE && !isCopySp) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' поскольку данный спецификатор недопустим " +
								"для отношения, понятием-концом которого является понятие типа '" +
								ConceptType.TERMINAL_VALUE.toString() + "'");
			}
			if (endConceptType == ConceptType.TERMINAL_SORT &&
					(isCopySp || RelationSpecifierType.PROXY == endS)) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' поскольку данный спецификатор недопустим " +
								"для отношения, понятием-концом которого является понятие типа '" +
								ConceptType.TERMINAL_SORT.toString() + "'");
			}
			boolean isSeqSp = RelationSpecifierType.isSeqSp(endS);
			Cache cache = cache();
			boolean endConceptIsIruoRoot = endConcept.is(cache.getInitialInforesourceRootId());
			if (endConceptIsIruoRoot && (isCopySp || isSeqSp)) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "', поскольку на начальное понятие " +
								"инфоресурса '" + Names.INITIAL_INFORESOURCE_FULL_NAME + "', можно ссылаться либо со " +
								"спецификатором '" + RelationSpecifierType.PROXY.toHumanString() +
								"', либо с ограничителем '" + RelationRestrictorType.LINK_ONLY.toHumanString() + "' и спецификатором, отличным " +
								"от '" + RelationSpecifierType.COPY.toHumanString() + "', '" + RelationSpecifierType.COPY_MM.toHumanString() +
								"', '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "' и '" +
								RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "'");
			}
			// The sequence sort below reads terminal ends' values as Number, so a terminal sort
			// end must have the integer sort.
			if (isSeqSp && endConceptType == ConceptType.TERMINAL_SORT &&
					endConcept.getValueType() != ValueType.INTEGER) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' поскольку понятие-конец типа '" +
								ConceptType.TERMINAL_SORT.toString() + "' данного отношения, должно иметь сорт '" +
								ValueType.INTEGER.toHumanString() + "'");
			}
			IConcept beginConcept = getBegin();
			// A link from meta information into target information accepts only copy specifiers.
			if (beginConcept.isMetaInformation()
					&& !endConcept.isMetaInformation()
					&& !isCopySp) {
				throw new StorageEditException(
						"Невозможно изменить спецификатор отношения '" +
								this + "' на '" + endS.toHumanString() + "' поскольку данный спецификатор недопустим " +
								"для отношения, являющегося ссылкой из метаинформации в целевую информацию " +
								"(в этом случае допустимы только спецификаторы '" +
								RelationSpecifierType.COPY.toHumanString() + "' или '" +
								RelationSpecifierType.COPY_MM.toHumanString() + "'");
			}
			// PROXY is checked for cycles twice, the second time only outside an alternatives set;
			// COPY with the NEW_ONLY restrictor and NOT_EMPTY_SEQ get a single check.
			if (RelationSpecifierType.PROXY == endS) {
				InforesourceCompleteness irCompleteness = new InforesourceCompleteness();
				irCompleteness.checkCycle(endConcept, beginConcept, true, true, endS);
				if (!isAltElement) {
					irCompleteness.checkCycle(endConcept, beginConcept, false, false, endS);
				}
			}
			else if (((RelationSpecifierType.COPY == endS
					&& RelationRestrictorType.NEW_ONLY == getRestrictorType()) ||
					RelationSpecifierType.NOT_EMPTY_SEQ == endS) && !isAltElement) {
				new InforesourceCompleteness().checkCycle(
						endConcept, beginConcept, false, true, endS);
			}
			// Relations that break the new specifier are deleted before it is stored; one that no
			// longer exists is skipped rather than aborting the change.
			for (IRelationInt violatedRelation : getViolatedRelations(endS)) {
				try { violatedRelation.delete(); }
				catch (NoObjectWithThisIdException e) {}
			}
			// For a sequence specifier, each begin concept's relations of this meta relation are
			// ordered by the number their end carries: the parsed name for nonterminal ends, the
			// numeric value otherwise. For example, ends 2, 1, 3 trigger one swap and become 1, 2,
			// 3.
			if (isSeqSp) {
				boolean isNonterminal = ConceptType.NONTERMINAL == endConcept.getType();
				for (List<IRelationInt> conceptsRelsList : ConceptAndAttrUtils
						.getRelationsWithSameBeginConcepts(getGeneratedRelations())) {
					IRelation[] conceptsRels = conceptsRelsList.toArray(new IRelation[conceptsRelsList.size()]);
					if (conceptsRels.length > 0) {
						IConceptInt beginC = (IConceptInt) conceptsRels[0].getBegin();
						// The grouped list only supplies the begin concept; the array is refetched
						// so the sort works on the order actually stored in the cache.
						conceptsRels = getOutcomingRelationsWithSameMetaRelation(beginC);
						// Сортировка пузырьком по числам/именам понятий-концов:
						// переставляются отношения, а не значения понятий
						for (int i = 0; i < (conceptsRels.length - 1); i++) {
							for (int j = 0; j < (conceptsRels.length - i - 1); j++) {
								IConcept endC = conceptsRels[j].getEnd();
								IConcept endCNext = conceptsRels[j+1].getEnd();
								// A nonterminal end whose name is not a decimal number makes
								// Long.parseLong throw here, which ends the whole change.
								boolean riseRelation = isNonterminal ?
										(Long.parseLong(endC.getName()) > Long.parseLong(endCNext.getName())) :
										(((Number) endC.getValue()).longValue() > ((Number) endCNext.getValue()).longValue());
								if (riseRelation) {
									riseOutRelationByMetaRelation(beginC,
											conceptsRels[j], conceptsRels[j+1]);
									// A move changes the stored order, so the array is refetched
									// before the next comparison.
									conceptsRels = getOutcomingRelationsWithSameMetaRelation(beginC);
								}
							}
						}
					}
				}
			}
			// These flags record marks for a relation that is leaving PROXY; they must be read
			// before setRelationEndSp replaces the old specifier.
			boolean markCreateLinkWhenGenerate = false;
			boolean markCreateLinkOrNewConceptWhenGenerate = false;
			if (RelationSpecifierType.PROXY == getEndSp()) {
				if (endConceptIsIruoRoot) {
					markCreateLinkWhenGenerate = true;
				}
				else {
					markCreateLinkOrNewConceptWhenGenerate = true;
				}
			}
			// For example, old PROXY and new COPY with a non-root end: the clone mark is removed
			// and the link and new concept marks are set.
			cache.setRelationEndSp(trid(), id, endS.id);
			if (RelationSpecifierType.PROXY == endS) {
				cache.removeAllMarks(trid(), id);
			}
			else if (isSeqSp) {
				cache.markCreateConceptWhenGenerate(trid(), id);
				cache.removeMarkCreateLinkWhenGenerate(trid(), id);
				cache.removeMarkCreateClonedConceptWhenGenerate(trid(), id);
				markCreateLinkWhenGenerate = false;
				markCreateLinkOrNewConceptWhenGenerate = false;
			}
			else if (isCopySp) {
				cache.removeMarkCreateClonedConceptWhenGenerate(trid(), id);
			}
			if (markCreateLinkWhenGenerate) {
				cache.markCreateLinkWhenGenerate(trid(), id);
			}
			else if (markCreateLinkOrNewConceptWhenGenerate) {
				cache.markCreateLinkWhenGenerate(trid(), id);
				cache.markCreateConceptWhenGenerate(trid(), id);
			}
		}
		finally {
			wl.unlock();
		}
	}

	/**
	 * Maps the restrictor onto the three generation marks after checking it against the current
	 * specifier and end concept.
	 */
	@Override
	public void setRestrictor(RelationRestrictorType restrR) throws StorageException {
		ParamChecker.checkObjects(
				"Ограничитель отношения в setRestrictor()",
				restrR);
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// Setting the current restrictor again returns with no change.
			if (getRestrictorType() == restrR) return;
			if (RelationRestrictorType.NONE != restrR) {
				// Sequences accept only NEW_ONLY; copy specifiers accept LINK_ONLY, NEW_ONLY or
				// LINK_NEW; PROXY accepts no restrictor other than NONE.
				if (isSeqSp() && RelationRestrictorType.NEW_ONLY != restrR) {
					throw new StorageEditException(
							"Невозможно изменить ограничитель отношения '" +
									this + "' на '" + restrR.toHumanString() + "' поскольку данный ограничитель " +
									"недопустим для отношения, имеющего спецификатор '" +
									RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "' или '" +
									RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "'");
				}
				if (isCopySp() && restrR != RelationRestrictorType.LINK_ONLY &&
						restrR != RelationRestrictorType.NEW_ONLY &&
						restrR != RelationRestrictorType.LINK_NEW) {
					throw new StorageEditException(
							"Невозможно изменить ограничитель отношения '" +
									this + "' на '" + restrR.toHumanString() + "' поскольку данный ограничитель " +
									"недопустим для отношения, имеющего спецификатор '" +
									RelationSpecifierType.COPY.toHumanString() + "' или '" +
									RelationSpecifierType.COPY_MM.toHumanString() + "'");
				}
				RelationSpecifierType relationSpecifierType = getEndSp();
				if (RelationSpecifierType.PROXY == relationSpecifierType) {
					throw new StorageEditException(
							"Невозможно изменить ограничитель отношения '" +
									this + "' на '" + restrR.toHumanString() + "' поскольку данный ограничитель " +
									"недопустим для отношения, имеющего спецификатор '" +
									RelationSpecifierType.PROXY.toHumanString() + "'");
				}
				IConcept endConcept = getEnd();
				IConcept beginConcept = getBegin();
				if (beginConcept.isMetaInformation()
						&& !endConcept.isMetaInformation()) {
					throw new StorageEditException(
							"Невозможно изменить ограничитель отношения '" +
									this + "' на '" + restrR.toHumanString() + "' поскольку данный ограничитель " +
									"недопустим для отношения, являющегося ссылкой из метаинформации в целевую информацию " +
									"(в этом случае допустим только ограничитель '" +
									RelationRestrictorType.LINK_ONLY.toHumanString() + "'");
				}
				Cache cache = cache();
				// A relation ending at the initial inforesource root accepts only LINK_ONLY.
				if (endConcept.is(cache.getInitialInforesourceRootId()) &&
						restrR != RelationRestrictorType.LINK_ONLY) {
					throw new StorageEditException(
							"Невозможно изменить ограничитель отношения '" +
									this + "' на '" + restrR.toHumanString() + "' поскольку данный ограничитель " +
									"недопустим для отношения, являющегося ссылкой на начальное понятие " +
									"инфоресурса '" + Names.INITIAL_INFORESOURCE_FULL_NAME + "', " +
									"(в этом случае допустим только ограничитель '" +
									RelationRestrictorType.LINK_ONLY.toHumanString() + "'");
				}
				// Uses the same cycle condition as setSpecifier for COPY with NEW_ONLY, skipped
				// inside an alternatives set.
				if (RelationSpecifierType.COPY == relationSpecifierType &&
						RelationRestrictorType.NEW_ONLY == restrR
						&& RelationSpecifierType.NOT_EMPTY_SET_ALTERNATIVES != getMetaRelation().getEndSp()) {
					new InforesourceCompleteness().checkCycle(
							endConcept, beginConcept, false, true, null);
				}
				// When the relation is marked to create cloned concepts and the new restrictor has
				// no clone option, every generated end that has an original concept gets its
				// current value or name set again through its editor.
				if (cache.isMarkedCreateClonedConceptWhenGenerate(trid(), id) &&
						(RelationRestrictorType.LINK_ONLY == restrR ||
								RelationRestrictorType.NEW_ONLY == restrR ||
								RelationRestrictorType.LINK_NEW == restrR)) {
					for (IRelationInt generatedRelation : getGeneratedRelations()) {
						IConcept endC = generatedRelation.getEnd();
						IConcept endCOriginalConcept = endC.getOriginalConcept();
						if (endCOriginalConcept != null) {
							if (ConceptType.TERMINAL_VALUE == endC.getType()) {
								((IConceptInt) endC).getEditor().setValue(endC.getValue());
							}
							else {
								((IConceptInt) endC).getEditor().setName(endC.getName());
							}
						}
					}
				}
				// CLONE_ONLY keeps only generated relations whose end has an original concept; the
				// others are deleted, and ones already gone are skipped.
				if (RelationRestrictorType.CLONE_ONLY == restrR) {
					for (IRelationInt generatedRelation : getGeneratedRelations()) {
						try {
							IConcept endC = generatedRelation.getEnd();
							IConcept endCOriginalConcept = endC.getOriginalConcept();
							if (endCOriginalConcept == null) {
								generatedRelation.delete();
							}
						}
						catch (NoObjectWithThisIdException e) {}
					}
				}
				// Each case sets or clears the link, new concept and clone marks; for example,
				// LINK_CLONE sets link and clone and clears new concept, and ALL sets all three.
				// NONE never reaches this switch.
				switch (restrR) {
					case LINK_ONLY:
						cache.markCreateLinkWhenGenerate(trid(), id);
						cache.removeMarkCreateConceptWhenGenerate(trid(), id);
						cache.removeMarkCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case NEW_ONLY:
						cache.removeMarkCreateLinkWhenGenerate(trid(), id);
						cache.markCreateConceptWhenGenerate(trid(), id);
						cache.removeMarkCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case CLONE_ONLY:
						cache.removeMarkCreateLinkWhenGenerate(trid(), id);
						cache.removeMarkCreateConceptWhenGenerate(trid(), id);
						cache.markCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case LINK_NEW:
						cache.markCreateLinkWhenGenerate(trid(), id);
						cache.markCreateConceptWhenGenerate(trid(), id);
						cache.removeMarkCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case LINK_CLONE:
						cache.markCreateLinkWhenGenerate(trid(), id);
						cache.removeMarkCreateConceptWhenGenerate(trid(), id);
						cache.markCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case NEW_CLONE:
						cache.removeMarkCreateLinkWhenGenerate(trid(), id);
						cache.markCreateConceptWhenGenerate(trid(), id);
						cache.markCreateClonedConceptWhenGenerate(trid(), id);
						return;
					case ALL:
						cache.setAllMarks(trid(), id);
						return;
				}
			}
			else if (RelationSpecifierType.PROXY != getEndSp()) {
				throw new StorageEditException(
						"Невозможно изменить ограничитель отношения '" +
								this + "' на '" + restrR.toHumanString() + "' (данный ограничитель " +
								"устанавливается автоматически если, и только если спецификатор отношения есть '" +
								RelationSpecifierType.PROXY.toHumanString() + "')");
			}
		}
		finally {
			wl.unlock();
		}
	}

	@Override
	public void setComment(String comment) throws StorageException {
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The comment is written only when it differs from the stored one.
			if (!cache().getRelationComment(trid(), id).equals(comment)) {
				cache().setRelationComment(trid(), id, comment);
			}
		}
		finally {
			wl.unlock();
		}
	}

	/**
	 * Lists the generated relations that would break if the specifier became newRelSp, without
	 * changing anything; setSpecifier deletes exactly this list.
	 */
	@Override
	public IRelationInt[] getViolatedRelations(RelationSpecifierType newRelSp)
			throws StorageException {
		List<IRelationInt> violatedRelations = new ArrayList<IRelationInt>();
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {
			RelationSpecifierType relEndSp = getEndSp();
			// When the current specifier's isContraSp holds for newRelSp, nothing is reported.
			if (relEndSp.isContraSp(newRelSp)) {
				return new IRelationInt[] {};
			}
			boolean isNonterminal = getEnd().isNonterminal();
			// The flags are assigned inside the conditions below and short-circuiting leaves later
			// ones false: if isSetSp is true, isListSp and isSeqSp are never computed. Reordering
			// these branches changes which flags hold.
			boolean isCopySp = false, isSetSp = false, isListSp = false, isSeqSp = false;
			boolean isOneSp;
			if ((isOneSp = isOneSp()) || (isCopySp = isCopySp())) {
				if (RelationSpecifierType.isSetSp(newRelSp) ||
						RelationSpecifierType.isListSp(newRelSp)) {
					return new IRelationInt[] {};
				}
				// Moving from a single or copy specifier to a sequence keeps only ends carrying 1;
				// for example, an end named "2", or a non-integer value, is reported.
				if (RelationSpecifierType.isSeqSp(newRelSp)) {
					for (IRelationInt generatedRelation : getGeneratedRelations()) {
						if (isNonterminal) {
							if (!"1".equals(DataConverter.getConceptNameOrStringedValue(
									generatedRelation.getEnd()).trim())) {
								violatedRelations.add(generatedRelation);
							}
						}
						else {
							IConcept endC = generatedRelation.getEnd();
							if (ValueType.INTEGER != endC.getValueType() ||
									!(endC.getValue() instanceof Number) ||
									1 != ((Number) endC.getValue()).longValue()) {
								violatedRelations.add(generatedRelation);
							}
						}
					}
					return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
				}
				if (isCopySp && RelationSpecifierType.isOneSp(newRelSp)) {
					return new IRelationInt[] {};
				}
				// From a single to a copy specifier only nonterminal ends whose name differs from
				// this relation's end name are reported; terminal ends never are.
				if (isOneSp && RelationSpecifierType.isCopySp(newRelSp)) {
					for (IRelationInt generatedRelation : getGeneratedRelations()) {
						if (isNonterminal && !getEnd().getName().equals(
								DataConverter.getConceptNameOrStringedValue(
								generatedRelation.getEnd()).trim())) {
							violatedRelations.add(generatedRelation);
						}
					}
					return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
				}
				// Any other new specifier reports every generated relation.
				return getGeneratedRelations();
			}
			else if (((isSetSp = isSetSp()) || (isListSp = isListSp()) ||
					(isSeqSp = isSeqSp())) && (RelationSpecifierType.isOneSp(newRelSp) ||
					RelationSpecifierType.isCopySp(newRelSp))) {
				for (List<IRelationInt> conceptsRels : ConceptAndAttrUtils
						.getRelationsWithSameBeginConcepts(getGeneratedRelations())) {
					// To a single specifier, every relation after the first of each begin concept
					// is reported; three relations from one begin concept report the last two.
					if (RelationSpecifierType.isOneSp(newRelSp)) {
						if (conceptsRels.size() > 1) {
							violatedRelations.addAll(conceptsRels.subList(1, conceptsRels.size()));
						}
					}
					else {
						// To a copy specifier, the first relation whose end has this relation's
						// end name is kept; mismatches and later duplicates are reported.
						String endC = getEnd().getName();
						boolean itSFound = false;
						for (IRelationInt relation : conceptsRels) {
							if (!endC.equals(relation.getEnd().getName())) {
								violatedRelations.add(relation);
							}
							else if (itSFound) {
								violatedRelations.add(relation);
							}
							else {
								itSFound = true;
							}
						}
					}
				}
				return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
			}
			else if (isSeqSp && (RelationSpecifierType.isSetSp(newRelSp) ||
					RelationSpecifierType.isListSp(newRelSp))) {
				return new IRelationInt[] {};
			}
			else if ((isSetSp || isListSp) &&
					(RelationSpecifierType.isSeqSp(newRelSp))) {
				// Set or list to sequence: positions 1, 2, ... are matched against end numbers,
				// and at the first missing number every relation not yet kept is reported. Ends 1,
				// 2, 4 report the 4; ends 1, 1 keep one 1, find no 2 and report the other.
				for (List<IRelationInt> conceptsRelsList : ConceptAndAttrUtils
						.getRelationsWithSameBeginConcepts(getGeneratedRelations())) {
					IRelation[] conceptsRels = conceptsRelsList.toArray(new IRelation[conceptsRelsList.size()]);
					Set<Long> relsIdsToBeKept = new HashSet<Long>();
					for (int i = 0; i < conceptsRels.length; i++) {
						boolean relFound = false;
						for (IRelation rel : conceptsRels) {
							IConcept endC = rel.getEnd();
							boolean equals = isNonterminal ?
									String.valueOf(i+1).equals(
											DataConverter.getConceptNameOrStringedValue(endC)) :
									(ValueType.INTEGER == endC.getValueType() &&
									endC.getValue() instanceof Number &&
									i+1 == ((Number) endC.getValue()).longValue());
							if (equals) {
								relsIdsToBeKept.add(((IRelationInt) rel).getId());
								relFound = true;
								break;
							}
						}
						if (!relFound) {
							for (IRelationInt relation : conceptsRelsList) {
								if (!relsIdsToBeKept.contains(relation.getId())) {
									violatedRelations.add(relation);
								}
							}
							break;
						}
					}
				}
				return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
			}
			else if (isSetSp && RelationSpecifierType.isListSp(newRelSp)) {
				return new IRelationInt[] {};
			}
			else if (isListSp && RelationSpecifierType.isSetSp(newRelSp)) {
				// List to set: the first end with a given name or stringified value is kept and
				// later duplicates are reported.
				for (List<IRelationInt> conceptsRels : ConceptAndAttrUtils
						.getRelationsWithSameBeginConcepts(getGeneratedRelations())) {
					Set<String> nameOrValuesSet = new HashSet<String>();
					for (IRelationInt conceptsRel : conceptsRels) {
						if (!nameOrValuesSet.add(DataConverter.getConceptNameOrStringedValue(
								conceptsRel.getEnd()))) {
							violatedRelations.add(conceptsRel);
						}
					}
				}
				return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
			}
			else if (!isSetSp && !isListSp && !isSeqSp && RelationSpecifierType.PROXY == relEndSp) {
				IConcept metaBegin = getBegin();
				for (IRelationInt afterProxyRel : ((IConceptInt) getEnd()).getOutcomingRelationsSkippingProxy()) {
					for (IRelationInt generatedRelation : afterProxyRel.getGeneratedRelations()) {
						if (metaBegin.is(((IConceptInt) generatedRelation.getBegin()).
								getGenerator().getMetaConcept())) {
							violatedRelations.add(generatedRelation);
						}
					}
				}
				return violatedRelations.toArray(new IRelationInt[violatedRelations.size()]);
			}
			// Every other combination reports all generated relations.
			return getGeneratedRelations();
		}
		finally {
			rl.unlock();
		}
	}

	/**
	 * Returns c's outgoing relations whose meta relation is this one, in their stored order.
	 */
	private IRelationInt[] getOutcomingRelationsWithSameMetaRelation(IConceptInt c)
			throws StorageException {
		List<IRelationInt> outcomingRelsWithSameMetaRelationList = new ArrayList<IRelationInt>();
		IRelationInt[] outcomingRelations = c.getOutcomingRelations();
		for (IRelationInt outcomingRelation : outcomingRelations) {
			if (outcomingRelation.getMetaRelation().is(id)) {
				outcomingRelsWithSameMetaRelationList.add(outcomingRelation);
			}
		}
		return outcomingRelsWithSameMetaRelationList.toArray(
				new IRelationInt[outcomingRelsWithSameMetaRelationList.size()]);
	}

	private void riseOutRelationByMetaRelation(
			IConceptInt c, IRelation r, IRelation rNext)
				throws StorageException {
		// Positions are indexes in c's full outgoing list, so relations of other meta relations
		// lying between r and rNext count as well. For example, r at 2 and rNext at 5 give three
		// moveRelation calls; a relation not found keeps position 0.
		IRelation[] outcomingRelations = c.getOutcomingRelations();
		int rPosition = 0, rNextPosition = 0;
		for (int i = 0; i < outcomingRelations.length; i++) {
			if (outcomingRelations[i].is(r)) {
				rPosition = i;
			}
			if (outcomingRelations[i].is(rNext)) {
				rNextPosition = i;
			}
		}
		int riseOutComingRelationCount = rNextPosition - rPosition;
		// сдвиг отношения r на (rNextPosition - rPosition) позиций
		for (int i = 0; i < riseOutComingRelationCount; i++) {
			cache().moveRelation(trid(), c.getId(), ((IRelationInt) r).getId(), true, false);
		}
	}

	@Override
	public void setCreator(IConcept user) throws StorageException {
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// The creator id is the user concept's name parsed as a long; a non-numeric name
			// throws before anything is written.
			cache().setRelationCreatorId(trid(), id, Long.parseLong(user.getName()));
		}
		finally {
			wl.unlock();
		}
	}

	@Override
	public void setModificationInfo(IConcept user, ModificationType mt) throws StorageException {
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try {
			// As in setCreator, the user is stored as its parsed name, together with the
			// modification type's id.
			cache().setRelationModificationInfo(trid(), id, Long.parseLong(user.getName()), mt.id);
		}
		finally {
			wl.unlock();
		}
	}
}
