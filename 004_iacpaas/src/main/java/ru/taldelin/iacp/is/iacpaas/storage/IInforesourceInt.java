package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;

/**
 * Функции инфоресурса для внутреннего применения
 */
@SuppressWarnings({"JavaDoc", "UnusedReturnValue"})
public interface IInforesourceInt
		extends IInforesource {
	// The numeric id used by IFundObject.is(long).
	long getId();

	// A separate operation from delete below; the two are not interchangeable.
	void destroy() throws StorageException;

	void delete() throws StorageException;

	
	/**
	 * Получить понятие по идентификатору.<br>
	 * <b>Важно</b>: метод предназначен для отладки. <br>
	 * @param idConcept идентификатор понятия
	 * @return {@link IConcept} искомое понятие
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept debug_getConceptById(long idConcept) throws StorageException;

	IRelation[] getAllRelations() throws StorageException;

	// No-key generators for internal callers; the public IInforesource versions require an access
	// key.
	IMetaInforesourceGenerator getGeneratorByMeta() throws StorageException;

	IInforesourceIntGenerator getGenerator() throws StorageException;

	void removeOrphanConcepts() throws StorageException;

	// Neither clone method declares StorageException, unlike cloneTo in IInforesource.
	IInforesource cloneDeep(String cloneName);

	IInforesource cloneSimple(String cloneName);

	/**
	 * Вывести структуру инфоресурса для отладки
	 * @param brief - краткий вывод
	 * @throws StorageException
	 */
	@SuppressWarnings("SameParameterValue")
	void _debug_printStructure(boolean brief) throws StorageException;
}
