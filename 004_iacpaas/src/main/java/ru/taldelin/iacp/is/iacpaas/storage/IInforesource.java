package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;

/**
 * Общие для публичного использования функции
 */
@SuppressWarnings("JavaDoc")
public interface IInforesource
		extends IFundObject {
	/**
	 * Получить понятие-аксиому инфоресурса
	 * @return понятие-аксиома
	 * @throws StorageException в случае, если при выполнении произошла ошибка
	 */
	IConcept getAxiom()
			throws StorageException;

	/**
	 * isGeneratedFrom checks a candidate meta inforesource against this one.
	 */
	IInforesource getMetaInforesource() throws StorageException;

	String getName() throws StorageException;

	/**
	 * Returns an array of every concept; findConcept looks one up by name instead.
	 */
	IConcept[] getAllConcepts() throws StorageException;

	/**
	 * Both generators here take an access key; IInforesourceInt exposes no-key versions for
	 * internal use.
	 */
	IMetaInforesourceGenerator getGeneratorByMeta(Object key) throws StorageException;

	IInforesourceGenerator getGenerator(Object key) throws StorageException;

	/**
	 * Поиск понятия по имени в данном ресурсе
	 * @param name {@link String} имя
	 * @return {@link IConcept} искомый концепт
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept findConcept(String name) throws StorageException;

	/**
	 * Takes a meta inforesource to test against this inforesource.
	 */
	boolean isGeneratedFrom(IInforesource metaInforesource) throws StorageException;

	/**
	 * Получить следующий концепт, исходящий из аксиомы данного инфоресурса по связи с указанным именем
	 * @param relName {@link String} имя связи
	 * @return {@link IConcept} следующий концепт
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept goTo(String relName) throws StorageException;

	/**
	 * Получить следующий концепт, исходящий из аксиомы данного инфоресурса по мета-связи с указанным именем
	 * @param refName {@link String} имя мета-связи
	 * @return {@link IConcept} следующий концепт
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept gotoByMeta(String refName) throws StorageException;

	/**
	 * Перейти по ссылочной связи
	 * @param refName {@link String} имя ссылочной связи
	 * @return {@link IConcept} концепт на конце связи
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept gotoByMetaULink(String refName) throws StorageException;

	/**
	 * Перейти к концепту на конце данной u-связи из аксиомы
	 * @param urefName {@link String} имя u-ссылки
	 * @return {@link IConcept} концепт на конце u-ссылки
	 * @throws StorageException ошибка при работе с фондом
	 */
	IConcept goToULink(String urefName) throws StorageException;

	/**
	 * Accepts any Object, like equals, so callers may pass a value of another type.
	 */
	boolean equalsIgnoreAxioms(Object obj);

	void checkCompleteness()
			throws StorageException;

	/**
	 * Same completeness check, but walking the structure with the given traverser.
	 */
	void checkCompleteness(ITraverser traverser) throws StorageException;

	/**
	 * Keyed like IFundObject.delete(Object); IInforesourceInt has a no-argument form.
	 */
	void removeOrphanConcepts(Object kak) throws StorageException;

	/**
	 * The deep flag chooses between the two copying modes that IInforesourceInt also offers as
	 * cloneDeep and cloneSimple.
	 */
	void cloneTo(IInforesource target, boolean deep) throws StorageException;
}
