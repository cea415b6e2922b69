package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс, описывающий общие операции над инфоресурсами, понятиями и связями
 */
public interface IFundObject {
	/**
	 * Удалить фондовый объект.
	 * @param caller объект, запросивший удаление (проверяются его права)
	 * @return количество удалённых понятий
	 * @throws StorageException ошибка при работе с фондом
	 */
	long delete(Object caller) throws StorageException;

	/**
	 * Сравнение с другим фондовым объектом<br>
	 * @param fo другой фондовый объект
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(IFundObject fo) throws StorageException;

	/**
	 * Сравнение с другим фондовым объектом по идентификатору<br>
	 * @param id идентификатор
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(long id) throws StorageException;

	/**
	 * Сравнение с другим фондовым объектом<br>
	 * @param fo другой фондовый объект
	 * @param checkCompatible проверять ли совместимость объектов с разными идентификаторами
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(IFundObject fo, boolean checkCompatible) throws StorageException;

	/**
	 * Сравнение с другим фондовым объектом по идентификатору<br>
	 * @param id идентификатор
	 * @param checkCompatible проверять ли совместимость объектов с разными идентификаторами
	 * @return {@code true} если это один и тот же объект, {@code false} иначе
	 */
	boolean is(long id, boolean checkCompatible) throws StorageException;
}
