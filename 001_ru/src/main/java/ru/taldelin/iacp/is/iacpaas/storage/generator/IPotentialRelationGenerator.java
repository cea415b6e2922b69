package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * "Предлагающий" интерфейс для генерации предлагаемых метасвязей
 * Методы интерфейса могут вызываться только в режиме транзакции
 * (то есть, могут быть любые исключения или вызов методов отмены/подтверждения изменений)
 */
public interface IPotentialRelationGenerator 
{
	/**
	 * Генерация связанного понятия
	 * @throws StorageException Исключение при работе с хранилищем/ресурсами
	 */
    IConceptGenerator generate() throws StorageException;

    /**
     * Генерация метасвязи
     * @throws StorageException Исключение при работе с хранилищем/ресурсами
     */
    IRelation generateLink(IConcept objectName) throws StorageException;

	/**
	 * Возвращает конец метасвязи, с помощью которой задалась возможная связь
	 * @return конец метасвязи
	 * @throws StorageException Исключение при работе с хранилищем/ресурсами
	 */
	IConcept getMetaRelationEnd() throws StorageException;

	/**
	 * @return идентификатор метасвязи
	 */
    long getMetaRelationId();

}
