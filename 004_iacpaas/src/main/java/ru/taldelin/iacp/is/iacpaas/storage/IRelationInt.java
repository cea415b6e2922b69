package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Функции связи для внутреннего применения<br>
 */
@SuppressWarnings("JavaDoc")
public interface IRelationInt
		extends IRelation {
	/**
	 * Numeric id matched by IFundObject.is(long).
	 */
	long getId();

	/**
	 * Internal delete without the access key of IFundObject.delete(Object).
	 */
	void delete() throws StorageException;

	/**
	 * Normal internal editor; _debug_getEditor is the separate one meant for debugging.
	 */
	IRelationEditor getEditor()
			throws StorageException;

	/**
	 * Получить редактор связи для использования в отладочных целях.<br>
	 * @return Редактор данного отношения
	 * @throws StorageException ошибка при работе с фондом
	 */
	IRelationEditor _debug_getEditor()
			throws StorageException;
}
