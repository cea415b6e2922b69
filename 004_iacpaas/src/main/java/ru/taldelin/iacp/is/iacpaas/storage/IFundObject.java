package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс, описывающий общие операции над инфоресурсами, понятиями и связями
 */
public interface IFundObject {
	/**
	 * Удалить фондовый объект.
	 * @throws StorageException ошибка при работе с фондом
	 */
	void delete(Object kak) throws StorageException;

	/**
	 * Сравнение с другим фондовым объектом<br>
	 * @param fo другой фондовый объект
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(IFundObject fo);

	/**
	 * Сравнение с другим фондовым объектом по идентификатору<br>
	 * @param id идентификатор
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(long id);
}
