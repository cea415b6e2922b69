package ru.taldelin.iacp.is.iacpaas.storage.editor;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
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
}
