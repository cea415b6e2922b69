/*
 * Extends the public concept interface with internal operations: a numeric id, deletion without a
 * caller argument, and generator, meta-generator and editor getters that take no access key.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;

/**
 * Класс понятия<br>
 * описывающий функции понятий для внутреннего применения<br>
 */
@SuppressWarnings("JavaDoc")
public interface IConceptInt
		extends IConcept {
	long getId();

	/**
	 * Unlike delete(Object), takes no caller and returns no count.
	 */
	void delete() throws StorageException;

	IConceptGenerator getGenerator()
			throws StorageException;

	IConceptMetaGenerator getMetaGenerator()
			throws StorageException;

	IConceptEditor getEditor()
			throws StorageException;
}
