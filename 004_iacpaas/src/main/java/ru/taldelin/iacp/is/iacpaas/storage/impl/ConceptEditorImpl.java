/*
 * Edits one stored concept's name, value, value sort and comment. Each change is written to the
 * cache only after its checks pass. For meta-information concepts, a name or value is rejected if
 * a sibling already has it, where the parent's outgoing relations form a set of alternatives. For
 * other concepts, the root concept (type 0) is refused, as is any concept reached through a
 * prototype relation with a sequence specifier, or a copy specifier that creates no link. Under a
 * set specifier, the new name or value is compared with siblings generated from the same prototype
 * relation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.exceptions.StorageEditException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Instances are bound to one concept id given to the superclass; every read and write goes through
 * cache() with trid() and that id.
 */
public class ConceptEditorImpl extends ConceptImpl implements IConceptEditor {
	public ConceptEditorImpl (long id) {
		super(id);
	}


	@Override
	public void setName (String name) throws StorageException {
		ParamChecker.checkObjectsAndStrings(name);
		// The trimmed name is both checked and stored, so " A " and "A" count as the same name.
		name = name.trim();

		// Meta-information concepts skip the root and specifier checks and are only tested against
		// alternative siblings.
		if (isMetaInformation()) {
			for (IRelation r : getIncomingRelations()) {
				IConcept rBegin = r.getBegin();
				// Only a parent whose outgoing relations form a set of alternatives constrains the
				// name on this path; other parents allow duplicates.
				if (ConceptAndAttrUtils.isSetOfAlternatives(rBegin.getOutcomingRelations())) {
					if (rBegin.hasChildWithNameOrValue(name))
						throw new StorageEditException("Невозможно выполнить присвоение имени \"" + name + "\" понятию \"" +
										this + "\", поскольку оно состоит в наборе альтернативных понятий, являющихся " +
										"прямыми потомками понятия \"" + rBegin + "\", одно из которых имеет такое же имя или значение");
				}
			}
		}
		else {
			// тип 0 - корневое понятие
			long ctype = cache().getConceptType(trid(), id);
			if (ctype == 0)
				throw new StorageEditException("Невозможно изменить имя корневого понятия информационного ресурса \"" + this + "\"");

			for (IRelation r : getIncomingRelations()) {
				IRelation protoRelation = r.getProtoRelation();
				// Because && binds tighter than ||, this reads (copy and no link) or sequence: a
				// sequence specifier always blocks the rename, while a copy specifier blocks it
				// only when no link is created.
				if (protoRelation.isCopySp() && !protoRelation.mustCreateLink()   ||   protoRelation.isSeqSp())
					throw new StorageEditException("Невозможно изменить имя понятия \"" + this + "\"," +
							" поскольку спецификатор отношения-прототипа \"" + protoRelation + "\" отношения \"" +
							r + "\" имеет спецификатор \"" +
							protoRelation.getEndSp().toHumanString() + "\"");
				// A set specifier requires the name to be unique among the parent's children
				// generated from the same prototype relation.
				if (protoRelation.isSetSp()) {
					checkCanSetThisNameOrValue(protoRelation, r.getBegin(), name);
				}
			}
		}
		// Reached only when every incoming relation has passed its checks; any failure leaves the
		// stored name unchanged.
		cache().setConceptName(trid(), id, name);
	}


	@Override
	public void setValue (Object value) throws StorageException {
		// Null is refused before the string form is built, so a concept always keeps some value.
		if (value == null)
			throw new StorageEditException("Запрещено устанавливать отсутствие значения у понятия");
		// The string form is used only for the duplicate comparisons; the original object is what
		// gets stored.
		String strValue = ConceptAndAttrUtils.getStringedValue(value);

		if (isMetaInformation()) {
			for (IRelation r : getIncomingRelations()) {
				IConcept rBegin = r.getBegin();
				if (ConceptAndAttrUtils.isSetOfAlternatives(rBegin.getOutcomingRelations())) {
					if (rBegin.hasChildWithNameOrValue(strValue))
						throw new StorageEditException("Невозможно выполнить присвоение значения \"" + strValue + "\" понятию \"" +
										this + "\", поскольку оно состоит в наборе альтернативных понятий, являющихся " +
										"прямыми потомками понятия \"" + rBegin + "\", одно из которых имеет такое же имя или значение");
				}
			}
		}
		else {
			// тип 0 - корневое понятие
			long ctype = cache().getConceptType(trid(), id);
			if (ctype == 0)
				throw new StorageEditException("Невозможно изменить значение корневого понятия информационного ресурса \"" + this + "\"");

			for (IRelation r : getIncomingRelations()) {
				IRelation protoRelation = r.getProtoRelation();
				if (protoRelation.isCopySp()  &&  !protoRelation.mustCreateLink()   ||   protoRelation.isSeqSp())
					throw new StorageEditException("Невозможно изменить значение понятия \"" + this + "\"," +
							" поскольку спецификатор отношения-прототипа \"" + protoRelation + "\" отношения \"" +
							r + "\" имеет спецификатор \"" +
							protoRelation.getEndSp().toHumanString() + "\"");
				if (protoRelation.isSetSp()) {
					checkCanSetThisNameOrValue(protoRelation, r.getBegin(), ConceptAndAttrUtils.getStringedValue(value));
				}
			}
		}
		// Stores the value object itself, not strValue.
		cache().setConceptTerminalValueValue(trid(), id, value);
	}


	/**
	 * Понятию, у которого есть входящее отношение со спецификатором последовательности,
	 * можно установить только сорт INTEGER.
	 */
	@Override
	public void setValueType (ValueType vt) throws StorageException {
		for (IRelation r : getIncomingRelations()) {
			// Any incoming sequence relation restricts the sort to INTEGER. A null vt fails with a
			// NullPointerException here or at the store below.
			if (r.isSeqSp() && vt != ValueType.INTEGER) {
				throw new StorageEditException("Невозможно выполнить установку сорта \"" + vt.toHumanString() +
						"\" у понятия \"" + this + "\", поскольку при наличии спецификатора \"" + 
						RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "\" или \"" + 
						RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "\" " +
						"допустим только сорт \"" + ValueType.INTEGER.toHumanString() + "\"");
			}
		}
		// The sort is stored as its numeric id.
		cache().setConceptTerminalSortType(trid(), id, vt.id);
	}


	@Override
	public void setComment (String comment) throws StorageException {
		// No checks apply; the comment is passed to the cache as given.
		cache().setConceptComment(trid(), id, comment);
	}


	/**
	 * Если в наборе сыновей beginConcept есть понятие, порождённое по метаотношению metaRelation и
	 * имеющее то же имя/значение strNameOrValue, то бросает исключение. 
	 * 
	 * @param metaRelation метаотношение-прототип отношения
	 * @param beginConcept начало рассматриваемого отношения 
	 * @param strNameOrValue строкоидное имя или значение проверяемого понятия 
	 * @throws StorageException
	 */
	private void checkCanSetThisNameOrValue (IRelation metaRelation, IConcept beginConcept, String strNameOrValue) throws StorageException {
		// Every outgoing relation of the parent is scanned; the filter to the same prototype is in
		// the condition below.
		for (IRelation rel : beginConcept.getOutcomingRelations()) {
			IConcept rEnd = rel.getEnd();
			// This concept itself is skipped among the children it is compared with.
			if (metaRelation.is(rel.getProtoRelation()) && strNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(rEnd))
					&& !isIncomingRelation(rel)) {
				// A match needs the same prototype relation, an equal string name or value, and a
				// relation that is not one of this concept's incoming ones. That last test lets a
				// concept set the name or value it already has.
				throw new StorageEditException("Невозможно изменить имя/значение понятия \"" + this + "\" на " +
						"\"" + strNameOrValue + "\" поскольку среди прямых потомков понятия \"" + beginConcept + "\", " +
						"порожденных по метаотношению \"" + metaRelation + "\", уже присутствует понятие с таким же именем/значением (\"" +
						rEnd + "\")");
			}
		}
	}


	/**
	 * Matches by is(), that is by relation id, against every incoming relation of this concept.
	 */
	private boolean isIncomingRelation (IRelation rel) throws StorageException {
		for (IRelation r : getIncomingRelations()) {
			if (r.is(rel))
				return true;
		}
		return false;
	}
}
