package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Исключение при работе с хранилищем/ресурсами
 * Неожиданная ситуация при работе с хранилищем инфоресурсов - поток
 */
public class StorageThreadException extends StorageException {

	/**
	 * 'Серверное' сообщение к исключению
	 */
	public static final String description = "непредвиденная ситуация при работе с хранилищем инфоресурсов - поток";
	
}
