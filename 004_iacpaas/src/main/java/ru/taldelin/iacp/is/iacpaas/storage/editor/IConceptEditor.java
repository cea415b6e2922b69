package ru.taldelin.iacp.is.iacpaas.storage.editor;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Write access to a concept's name, value, value type and comment. Every setter may fail with
 * StorageException.
 */
public interface IConceptEditor extends IConcept {
	public void setName(String newName) throws StorageException;

	public void setValue(Object newValue) throws StorageException;

	public void setValueType(ValueType newValueType) throws StorageException;

	public void setComment(String newComment) throws StorageException;

	/** Задать имя, зависимо склонированное с имени (значения) исходного понятия */
	public void setClonedName(IConcept originalConcept) throws StorageException;

	/** Задать значение, зависимо склонированное со значения исходного понятия */
	public void setClonedValue(IConcept originalConcept) throws StorageException;

	/** Увеличить (уменьшить) числовое значение понятия на заданное и вернуть новое значение */
	public Long increaseAndGet(Long longValue) throws StorageException;

	public Long decreaseAndGet(Long longValue) throws StorageException;

	public Double increaseAndGet(Double doubleValue) throws StorageException;

	public Double decreaseAndGet(Double doubleValue) throws StorageException;

	/** Инвертировать логическое значение понятия и вернуть новое значение */
	public Boolean invertAndGet() throws StorageException;

	/** Удалить все исходящие из понятия отношения */
	public void deleteAllOutcomingRelations() throws StorageException;

	/**
	 * Переместить исходящее (входящее) отношение на одну позицию к концу (rise) или к началу (sink)
	 * порядка отношений понятия, либо до конца (начала), если задан второй параметр
	 */
	public boolean riseOutcomingRelation(IRelation outcomingRelation, boolean riseTop) throws StorageException;

	public boolean sinkOutcomingRelation(IRelation outcomingRelation, boolean sinkBottom) throws StorageException;

	public boolean riseIncomingRelation(IRelation incomingRelation, boolean riseTop) throws StorageException;

	public boolean sinkIncomingRelation(IRelation incomingRelation, boolean sinkBottom) throws StorageException;
}
