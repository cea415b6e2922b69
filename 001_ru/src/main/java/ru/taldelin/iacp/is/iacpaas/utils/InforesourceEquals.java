package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class InforesourceEquals {

	
	public static final Logger L = LoggerFactory.getLogger(InforesourceEquals.class);
	

	/**
	 * Id pairs already matched or under comparison on the current path; they stop endless
	 * recursion on cyclic graphs. Because the state lives in the instance, one instance must not
	 * run two comparisons at once.
	 */
	private ArrayList<ConceptsPair> visitedConceptPairs = new ArrayList<>();

	/**
	 * Функция сравнения любых типов Java на равенство.
	 *
	 * @param o1 сравниваемый объект
	 * @param o2 другой сравниваемый объект
	 * @return true - если оба объекта равны
	 */
	public static boolean isEqValues(Object o1, Object o2) {
		// Null-safe: two nulls are equal, and null versus non-null is unequal.
		return Objects.equals(o1, o2);
	}

	/**
	 * Функция сравнения двух подграфов, начиная с двух концептов
	 *
	 * @param c1 стартовый концепт первого подграфа
	 * @param c2 стартовый концепт второго подграфа
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 * @throws StorageException
	 */
	public EqualsInfo isEqualSubNetworks(IConceptInt c1, IConceptInt c2) throws StorageException {
		return isEqualSubNetworks(c1, c2, false);
	}

	/**
	 * Функция сравнения двух подграфов, начиная с двух концептов
	 *
	 * @param c1                стартовый концепт первого подграфа
	 * @param c2                стартовый концепт второго подграфа
	 * @param skipRootNames     игнорировать (не учитывать) имена корневых концептов подграфов
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 * @throws StorageException
	 */
	public EqualsInfo isEqualSubNetworks(IConceptInt c1, IConceptInt c2, boolean skipRootNames) throws StorageException {
		// Cleared so that pairs from an earlier comparison cannot count as matches in this one.
		visitedConceptPairs.clear();
		if (c1 == null || c2 == null) {
			return new EqualsInfo(false, "Сравниваемые подграфы не одинаковы, поскольку так как их корневые понятия суть '" + c1 + "' и '" + c2 + "'");
		} else {
			// The same object on both sides is equal without traversing it.
			if (c1 == c2) {
				return new EqualsInfo(true, "");
			}
			return __isEqualSubNetworks(c1, c2, skipRootNames, false);
		}
	}

	/**
	 * Функция сравнения двух подграфов, начиная с двух концептов, с игнорированием сравнения комментариев
	 *
	 * @param c1 стартовый концепт первого подграфа
	 * @param c2 стартовый концепт второго подграфа
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 * @throws StorageException
	 */
	public EqualsInfo isEqualSubNetworksIgnoreComments(IConceptInt c1, IConceptInt c2) throws StorageException {
		return isEqualSubNetworksIgnoreComments(c1, c2, false);
	}

	/**
	 * Функция сравнения двух подграфов, начиная с двух концептов, с игнорированием сравнения комментариев
	 *
	 * @param c1                стартовый концепт первого подграфа
	 * @param c2                стартовый концепт второго подграфа
	 * @param skipRootNames     игнорировать (не учитывать) имена корневых концептов подграфов
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 * @throws StorageException
	 */
	public EqualsInfo isEqualSubNetworksIgnoreComments(IConceptInt c1, IConceptInt c2, boolean skipRootNames) throws StorageException {
		// Cleared for the same reason as in isEqualSubNetworks.
		visitedConceptPairs.clear();
		if (c1 == null || c2 == null) {
			return new EqualsInfo(false, "Сравниваемые подграфы не одинаковы, поскольку так как их корневые понятия суть '" + c1 + "' и '" + c2 + "'");
		} else {
			if (c1 == c2) {
				return new EqualsInfo(true, "");
			}
			return __isEqualSubNetworks(c1, c2, skipRootNames, true);
		}
	}

	/**
	 * Every outgoing relation on the left must claim a distinct relation on the right. With equal
	 * counts, an empty remaining right list means every relation found a partner. The cache read
	 * lock is held for the whole traversal, including nested calls.
	 */
	private EqualsInfo __isEqualSubNetworks(IConceptInt left, IConceptInt right, boolean skipRootNames, boolean ignoreComments) throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {

			IRelationInt[] leftRelations = left.getOutcomingRelations();
			IRelationInt[] rightRelations = right.getOutcomingRelations();
			if (leftRelations.length != rightRelations.length) {
				return new EqualsInfo(false, "Сравниваемые подграфы не одинаковы: количество исходящих отношений у понятий '" + left + "' (" + leftRelations.length + ") и '" + right + "' (" + rightRelations.length + ") не совпадает");
			}
			Vector<IRelationInt> rightRelationsList = new Vector<>(rightRelations.length);
			rightRelationsList.addAll(Arrays.asList(rightRelations));

			String description = "";

			for (IRelationInt leftRelation : leftRelations) {
				IConceptInt leftConcept = (IConceptInt) leftRelation.getEnd();
				IRelation leftMetaRelation = leftRelation.getMetaRelation();
				IConceptInt leftMetaConcept = (IConceptInt) leftMetaRelation.getEnd();
				// -1 means no right relation has been matched to this left relation yet.
				int relIndexToRemove = -1;


				for (int relIndex = 0; relIndex < rightRelationsList.size(); relIndex++) {
					IRelationInt rightRelation = rightRelationsList.get(relIndex);
					IConceptInt rightConcept = (IConceptInt) rightRelation.getEnd();
					IRelation rightMetaRelation = rightRelation.getMetaRelation();
					IConceptInt rightMetaConcept = (IConceptInt) rightMetaRelation.getEnd();
					EqualsInfo equalsRels = isEquals(leftRelation, rightRelation, ignoreComments);
					boolean isEqualsRels = equalsRels.isEquals();
					boolean isEqualsMetaRels = true;
					boolean isEqualsMetaConcepts = true;
					// Only the first difference found is kept in description; later ones are not
					// recorded.
					if (!isEqualsRels && "".equals(description)) {
						description = "Сравниваемые подграфы не одинаковы: " + equalsRels.getDescription();
					} else {
						EqualsInfo equalsMetaRels = isEquals(leftMetaRelation, rightMetaRelation, ignoreComments);
						isEqualsMetaRels = equalsMetaRels.isEquals();
						if (!isEqualsMetaRels && "".equals(description)) {
							description = "Сравниваемые подграфы не одинаковы (отличие в метаотношениях): " + equalsMetaRels.getDescription();
						} else {
							EqualsInfo equalsMetaConcepts = isEquals(leftMetaConcept, rightMetaConcept, ignoreComments);
							isEqualsMetaConcepts = equalsMetaConcepts.isEquals() || (leftMetaConcept.getType() == ConceptType.ROOT && rightMetaConcept.getType() == ConceptType.ROOT && skipRootNames);
							if (!isEqualsMetaConcepts) {
								if ("".equals(description)) {
									description = "Сравниваемые подграфы не одинаковы (отличие в метапонятиях): " + equalsMetaConcepts.getDescription();
								}
							}
						}
					}
					boolean initCheck = isEqualsRels && isEqualsMetaRels && isEqualsMetaConcepts;
					// Both relations lead to the same concept, so they match without descending
					// into it.
					if (initCheck && leftConcept.is(rightConcept)) {
						relIndexToRemove = relIndex;
						break;
					}
					EqualsInfo equalsConcepts = isEquals(leftConcept, rightConcept, ignoreComments);
					// With skipRootNames, two ROOT concepts match whatever their names.
					boolean isEqualsConcepts = equalsConcepts.isEquals() || (leftConcept.getType() == ConceptType.ROOT && rightConcept.getType() == ConceptType.ROOT && skipRootNames);
					if (!isEqualsConcepts) {
						if ("".equals(description)) {
							description = "Сравниваемые подграфы не одинаковы: " + equalsConcepts.getDescription();
						}
					}
					if (initCheck && isEqualsConcepts) {
						relIndexToRemove = relIndex;
						// The pair is already matched or is on the current path; it is accepted to
						// break the cycle.
						if (visitedConceptPairs.contains(new ConceptsPair(leftConcept.getId(), rightConcept.getId()))) {
							break;
						}
						visitedConceptPairs.add(new ConceptsPair(leftConcept.getId(), rightConcept.getId()));
						EqualsInfo eqInfo;
						// Greedy: the first right candidate whose subgraph matches is taken, and
						// the remaining candidates are not tried.
						if ((eqInfo = __isEqualSubNetworks(leftConcept, rightConcept, skipRootNames, ignoreComments)).isEquals()) {
							break;
						}
						// The subgraph differs, so the claim and the visit mark are undone. Later
						// candidates, or other paths, may pair these concepts again.
						relIndexToRemove = -1;
						visitedConceptPairs.remove(new ConceptsPair(leftConcept.getId(), rightConcept.getId()));
						if (!"".equals(eqInfo.getDescription()) && "".equals(description)) {
							description = eqInfo.getDescription();
						}
					}
				}
				if (relIndexToRemove > -1) {
					rightRelationsList.remove(relIndexToRemove);
				}
			}
			// Example: with 3 relations on each side, all 3 right entries must be removed for the
			// result to be true.
			return new EqualsInfo(rightRelationsList.size() == 0, description);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Функция сравнения двух отношения на равенство
	 *
	 * @param relation      первое отношение
	 * @param otherRelation второе отношение
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 */
	public static EqualsInfo isEquals(IRelation relation, IRelation otherRelation, boolean ignoreComments) {
		// Compares specifier, restrictor and then comment; the ends of the relations are not
		// compared here. StorageException is rethrown unchecked.
		try {
			if (relation.is(otherRelation)) {
				return new EqualsInfo(true, "");
			}
			RelationSpecifierType thisRelSp, otherRelSp;
			thisRelSp = relation.getEndSp();
			otherRelSp = otherRelation.getEndSp();
			if (thisRelSp != otherRelSp) {
				return new EqualsInfo(false, "спецификатор отношения '" + relation + "' отличается от спецификатора отношения '" + otherRelation + "'");
			}
			RelationRestrictorType thisRelRestr;
			RelationRestrictorType otherRelRestr;
			thisRelRestr = relation.getRestrictorType();
			otherRelRestr = otherRelation.getRestrictorType();
			if (thisRelRestr != otherRelRestr) {
				return new EqualsInfo(false, "ограничитель отношения '" + relation + "' отличается от ограничителя отношения '" + otherRelation + "'");
			}

			if (ignoreComments) {
				return new EqualsInfo(true, "");
			}

			boolean isEqualsComments = isEqValues(relation.getComment(), otherRelation.getComment());
			return new EqualsInfo(isEqualsComments,
					isEqualsComments ? "" :
							"комментарий отношения '" + relation + "' отличается от комментария отношения '" + otherRelation + "'"
			);
		} catch (StorageException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Функция сравнения двух концептов на равенство
	 *
	 * @param concept      первый концепт
	 * @param otherConcept второй концепт
	 * @return содержит флаг равенства и в случае, если значение false, то описание отличия
	 */
	public static EqualsInfo isEquals(IConcept concept, IConcept otherConcept, boolean ignoreComments) {
		try {

			if (concept.is(otherConcept)) {
				return new EqualsInfo(true, "");
			}
			ConceptType thisConceptType = concept.getType();
			ConceptType otherConceptType = otherConcept.getType();
			// ROOT and NONTERMINAL are interchangeable types, so a root can match an ordinary
			// nonterminal.
			if (!isEqValues(thisConceptType, otherConcept.getType())
					&& !((ConceptType.ROOT == thisConceptType && ConceptType.NONTERMINAL == otherConceptType)
					|| (ConceptType.ROOT == otherConceptType && ConceptType.NONTERMINAL == thisConceptType))) {
				return new EqualsInfo(false, "тип понятия '" + concept + "' не соответствует типу понятия '" + otherConcept + "'");
			}

			if (!ignoreComments && !isEqValues(concept.getComment(), otherConcept.getComment())) {
				return new EqualsInfo(false, "комментарий понятия '" + concept + "' отличается от комментария понятия '" + otherConcept + "'");
			}
			// The branch follows the first concept's type only. Types not listed here match once
			// type and comment agree.
			switch (thisConceptType) {
				case TERMINAL_SORT:
					ValueType thisConceptValueType = concept.getValueType();
					ValueType castedConceptValueType = otherConcept.getValueType();
					if (!isEqValues(thisConceptValueType, castedConceptValueType)) {
						return new EqualsInfo(false, "сорт понятия '" + concept + "' (" + thisConceptValueType + ") отличается от сорта понятия '" + otherConcept + "' (" + castedConceptValueType + ")");
					}
					// sorts are also compared by name
				case ROOT:
				case NONTERMINAL:
					String thisConceptName;
					String otherConceptName;
					thisConceptName = concept.getName();
					otherConceptName = otherConcept.getName();
					if (!isEqValues(thisConceptName, otherConceptName)) {
						return new EqualsInfo(false, "имя понятия '" + thisConceptName + "' отличается от имени понятия '" + otherConceptName + "'");
					}
					break;
				case TERMINAL_VALUE:
					if (!isEqValues(concept.getValue(), otherConcept.getValue())) {
						return new EqualsInfo(false, "значение понятия '" + concept + "' отличается от значения понятия '" + otherConcept + "'");
					}
					break;
			}
			return new EqualsInfo(true, "");
		} catch (StorageException ex) {
			throw new RuntimeException(ex);
		}
	}

}
