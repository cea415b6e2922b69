package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс для создания мета-ресурсов
 */
public interface IMetaInforesourceGenerator {
	/**
	 * Создание 'внешнего' информационного ресурса
	 * @param rootName имя ресурса
	 */
    IInforesourceGenerator generate(String rootName) throws StorageException;
	
	/**
	 * Создание постоянного информационного ресурса<br/>
	 * Не имеет смысла использовать этот метод, чтобы создавать объекты в данных ресурсах
	 * @param rootName имя ресурса
	 */
	IInforesourceGenerator generatePersistent(String rootName) throws StorageException;

}
