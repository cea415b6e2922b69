package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс, описывающий функции работы с инфоресурсами, понятиями и связями для внутреннего применения.<br>
 */
public interface IFundObjectInt {

	/**
	 * Получить идентификатор фондового объекта
	 * @return идентификатор фондового объекта
	 */
	long getId();

	/**
	 * Удалить фондовый объект.<br>
	 * @throws StorageException ошибка при работе с фондом
	 */
	void delete() throws StorageException;

}
