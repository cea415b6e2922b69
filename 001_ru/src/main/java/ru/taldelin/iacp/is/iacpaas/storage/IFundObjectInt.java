package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * getId, delete and exists without access context. IConceptInt, IInforesourceInt and IRelationInt
 * repeat the getId and delete signatures.
 */
public interface IFundObjectInt {

	/**
	 * Возвращает уникальный id фундаментального понятия
	 */
	public long getId();
	
	/**
	 * Удаляет фундаментальное понятие
	 */
	public long delete() throws StorageException;
	
	/**
	 * Проверяет, существует ли фундаментальное понятие
	 */
	public boolean exists() throws StorageException;
}
