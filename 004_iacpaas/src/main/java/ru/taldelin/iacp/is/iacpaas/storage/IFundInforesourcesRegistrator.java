package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Registration takes the public IInforesource, while lookup by the same path array returns the
 * internal IInforesourceInt view.
 */
public interface IFundInforesourcesRegistrator {
	/**
	 * Зарегистрировать инфоресурс в фонде по пути<br>
	 * @param path путь к генерирующему понятию
	 * @param ires инфоресурс
	 * @throws StorageException ошибка при работе с фондом
	 */
	void registerInforesource(String[] path, IInforesource ires) throws StorageException;

	/**
	 * Получить зарегистрированный инфоресурс по пути
	 * @param path путь
	 * @return инфоресурс
	 */
	IInforesourceInt getInforesource(String[] path) throws StorageException;
}
