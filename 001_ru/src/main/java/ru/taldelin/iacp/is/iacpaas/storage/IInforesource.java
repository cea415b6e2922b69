package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

/**
 * Информационный ресурс с его основными свойствами,
 * с использованием общедоступных для клиентов метаконцептов
 */
public interface IInforesource extends IFundObject {
	/**
	 * Короткий уникальный код информационного ресурса
	 */
	public long getCode();
	/**
	 * Концепт - корень информационного ресурса
	 */
	public IConcept getRoot(Object context) throws StorageException;
	/**
	 * Информационный ресурс с метаинформацией
	 */
	public IInforesource getMetaInforesource() throws StorageException;
	/**
	 * Имя информационного ресурса
	 */
	public String getName() throws StorageException;
	
	/**
	 * Возвращает дату информационного ресурса
	 * 
	 * null - если неизвестна
	 */
	Date getDate() throws StorageException;
	public Date getModificationDate() throws StorageException;
	public Date getCreationDate() throws StorageException;
	/**
	 * Получение всех концептов информационного ресурса
	 */
	public IConcept[] getAllConcepts(Object context) throws StorageException;
	
	
	// ОБЪЕКТЫ-УПРАВЛЯЛКИ (генератор)
	IInforesourceGenerator getGenerator(Object context) throws StorageException;
	
	
	/**
	 * Ищет концепт с заданным именем (идентифкатором).
	 * @param name Имя концепта (идентификатор)
	 * @return Найденный концепт, или NULL (если концепт не найден).
	 * @throws StorageException В случае ошибок БД
	 */
	public IConcept findConcept(String name, Object context) throws StorageException;

	/**
	 * Состоит ли этот ИР из клонов другого ИР.
	 */
	public boolean isGeneratedFrom(IInforesource ir) throws StorageException;
	
	public IConcept getSuccessor(String name, Object context) throws StorageException;
	/**
	 * FailureMessage getters read their fields through this with a meta name and take null as not
	 * set.
	 */
	public IConcept getSuccessorByMeta(String metaName, Object context) throws StorageException;
	
	public IConcept getSingleLinkedSuccessorByMetaPath(String metaPath, Object context) throws StorageException;
	/**
	 * Used with one-step paths for the service and user links of a failure message; each step must
	 * have a single link.
	 */
	public IConcept getSingleLinkedSuccessorByPath(String path, Object context) throws StorageException;	
	
	boolean equalsIgnoreComments(Object obj, Object context) throws StorageException;
	
		
	// функции сравнения
	public boolean equalsIgnoreRoots(Object obj, Object context) throws StorageException;
	public boolean equalsIgnoreRoots(Object obj, boolean checkSameKnownInforesources, Object context) throws StorageException;
	
	/**
	 * All check methods except checkContextFormulas return nothing, so their result arrives only
	 * through StorageException or side effects.
	 */
	public void checkCompleteness(Object context) throws StorageException;
	public void checkCompleteness(ITraverser traverser, Object context) throws StorageException;
	public void checkCorrectness(Object context) throws StorageException;
	public String checkContextFormulas(Object context) throws StorageException;

		
	/**
	 * ========== Дополнительные фичи =========
	 */
	
	/**
	 * Удаление концептов, на которые никто не ссылается
	 * 
	 * @param context ACL-контекст транзакции
	 */
	void removeOrphanConcepts(Object context) throws StorageException;
	
	/**
	 * Переносит ВЕСЬ ИР в уже СОЗДАННЫЙ target, НИЧЕГО НЕ ИЗМЕНЯЕТ в исходном
	 * 
	 * @param target целевой ИР
	 * @param preserveHandles
	 *      true: клонированные концепты получают значения id и code как в исходном ИР
	 * @param context ACL-контекст
	 * @throws StorageException
	 */
	void cloneTo(IInforesource target, boolean preserveHandles, Object context) throws StorageException;
	
	/**
	 * Получить ИР с данными контекста для данного ИР
	 */
	IInforesource[] getInforesourceContextIrs() throws StorageException;
	/**
	 * Получить ИР с формулами данного ИР
	 */
	IInforesource getInforesourceFormulasIr() throws StorageException;
	/**
	 * Получить язык, на котором находятся названия элементов данного ИР
	 */
	Locale getInforesourceLanguage() throws StorageException;
	/**
	 * Получить ИР с языковыми ресурсами для данного ИР
	 */
	IInforesource getLanguageResourcesIr() throws StorageException;
	
	/**
	 * Выполняет операцию с именем name для текущего информационного ресурса. 
	 * @param name Имя операции
	 * @param context Контекст
	 * @param args Аргументы
	 * @return Результат операции
	 * @throws StorageException Не удалось произвести операцию
	 */
	Object callOperation(String name, Object context, Object... args) throws StorageException;
	/**
	 * Varargs: a single Object[] argument becomes args itself, not one element. Wrap it as new
	 * Object[]{array} to pass it as one argument.
	 */
	Object callLibraryOperation(String name, Object context, Object... args) throws StorageException;
	IConcept executeQuery(IConcept query, Object context) throws StorageException;
	/**
	 * Inforesources and bindings are both keyed by String names.
	 */
	IConcept executeQuery(IConcept query, Map<String, IInforesource> inforesources, Map<String, Object> bindings, final Object context) throws StorageException;
	
	/**
	 * Удаляет все концепты информационного ресурса
	 */
	public void clear(Object context) throws StorageException;
	
	/**
	 * The internal counterpart, asJson(JSONFormat), takes no access context.
	 */
	public Json asJson(JSONFormat jsonFormat, Object context) throws StorageException;
	
}
