/*
 * Storage-internal view of an inforesource. It adds an internal id, counts and direct access to
 * concepts and relations, and variants without the context argument of IInforesource methods that
 * take an ACL context. It also groups administration of the resource: removal, extra copy modes,
 * linked context, formula and language inforesources, stored operation data, persistence and
 * system flags, and quotas. Most stored settings come as a getter plus a setter (or add) and a
 * clear (or remove), so one setting can change without touching the others.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Locale;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;

/** 
 * Интерфейс закрытых возможностей информационного ресурса,
 * которые разрешаются в пределах кода хранилища
 */
public interface IInforesourceInt extends IInforesource {
	/**
	 * A separate value from getCode(), which IInforesource exposes as the short code.
	 */
	public long getId();
	
	/**
	 * ===== Расширения IInforesource для хранилища =====
	 */
	
	public IConceptInt getRoot() throws StorageException;
	/**
	 * Paired with getAllConcepts(); getRelationsAmount() and getAllRelations() form the same pair
	 * for relations.
	 */
	public long getConceptsAmount() throws StorageException;
	/**
	 * Получение всех концептов информационного ресурса
	 */
	public IConceptInt[] getAllConcepts() throws StorageException;
	/**
	 * Ищет концепт с заданным именем (идентифкатором).
	 * @param name Имя концепта (идентификатор)
	 * @return Найденный концепт, или NULL (если концепт не найден).
	 * @throws StorageException В случае ошибок БД
	 */
	public IConceptInt findConcept(String name) throws StorageException;
	
	/**
	 * These mirror the IInforesource lookups without the context argument and return IConceptInt,
	 * so storage code can call internal concept methods without a cast.
	 */
	public IConceptInt getSuccessor(String name) throws StorageException;
	public IConceptInt getSuccessorByMeta(String name) throws StorageException;
	
	public IConceptInt getSingleLinkedSuccessorByMetaPath(String metaPath) throws StorageException;
	public IConceptInt getSingleLinkedSuccessorByPath(String path) throws StorageException;	
	
	/**
	 * Unlike their IInforesource counterparts, these comparison forms declare no StorageException.
	 */
	boolean equalsIgnoreComments(Object obj);
	
		
	// функции сравнения
	public boolean equalsIgnoreRoots(Object obj);
	public boolean equalsIgnoreRoots(Object obj, boolean checkSameKnownInforesources);
	
	public void checkCompleteness() throws StorageException;
	public void checkCompleteness(ITraverser traverser) throws StorageException;
	public void checkCorrectness() throws StorageException;
	public String checkContextFormulas() throws StorageException;
	
	/**
	 * Context-free form of IInforesource.cloneTo: the argument is an already existing resource,
	 * and preserveHandles keeps ids and codes.
	 */
	public void cloneTo(IInforesource mother, boolean preserveHandles) throws StorageException;
	/**
	 * Полностью стирает информационный ресурс
	 */
	public void destroy() throws StorageException;
	
	/**
	 * Удаление всех концептов
	 */
	public long delete() throws StorageException;
	/**
	 * A third removal form next to destroy() and delete(); it is the context-free counterpart of
	 * IInforesource.clear.
	 */
	public void clear() throws StorageException;
	
	public Json asJson(JSONFormat format) throws StorageException;
	/**
	 * Debug lookup keyed by a concept's internal id.
	 */
	public IConceptInt debug_getConceptById(long conceptId) throws StorageException;
	public long getRelationsAmount() throws StorageException;
	
	public IRelationInt[] getAllRelations() throws StorageException;
	
	/**
	 * Two generator kinds: one looked up by meta, and the internal, context-free counterpart of
	 * getGenerator(Object).
	 */
	public IMetaInforesourceGenerator getGeneratorByMeta() throws StorageException;
	public IInforesourceIntGenerator getGenerator() throws StorageException;
	
	void removeOrphanConcepts() throws StorageException;
	
	/**
	 * Two further copy modes besides cloneTo, both writing into an existing target resource.
	 */
	void cloneDeep(IInforesource target) throws StorageException;

	void cloneSimple(IInforesource target) throws StorageException;
		
	IInforesourceInt[] getInforesourceContextedIrs() throws StorageException;
	/**
	 * Context inforesources are added or removed one at a time, and each change reports a boolean.
	 */
	boolean addInforesourceContextIr(IInforesource inforesource) throws StorageException;
	boolean removeInforesourceContextIr(IInforesource inforesource) throws StorageException;

	/**
	 * The formulas and language-resource links each hold one inforesource, matching the
	 * single-value getters in IInforesource.
	 */
	void setInforesourceFormulasIr(IInforesourceInt inforesource) throws StorageException;
	boolean removeInforesourceFormulasIr() throws StorageException;
	
	void setLanguageResourcesIr(IInforesourceInt inforesource) throws StorageException;
	void removeLanguageResourcesIr() throws StorageException;
	
	/**
	 * Written as a Locale and read back through IInforesource.getInforesourceLanguage().
	 */
	void setInforesourceLanguage(Locale language) throws StorageException;
	
	// служебная информация об операциях
	String getInforesourceOperationsInfo() throws StorageException;
	/**
	 * Operation info, source and bytecode are three separate slots, each with its own get, set and
	 * clear; source and bytecode are held as Blob values.
	 */
	void setInforesourceOperationsInfo(String value) throws StorageException;
	void clearInforesourceOperationsInfo() throws StorageException;

	// исходный код операций
	Blob getInforesourceOperationsSource() throws StorageException;
	void setInforesourceOperationsSource(Blob stream) throws StorageException;
	void clearInforesourceOperationsSource() throws StorageException;
	
	// байткод операций
	Blob getInforesourceOperationsBytecode() throws StorageException;
	void setInforesourceOperationsBytecode(Blob stream) throws StorageException;
	void clearInforesourceOperationsBytecode() throws StorageException;

	// persistence
	void markPersistent() throws StorageException;
	/**
	 * Persistence is a flag: markPersistent sets it, resetPersistent clears it, and isPersistent
	 * reads it.
	 */
	void resetPersistent() throws StorageException;
	boolean isPersistent() throws StorageException;
	
	// system flag
	boolean isSystem() throws StorageException;
	void setSystem(boolean state) throws StorageException;
	
	// quotas
	byte getConceptsQuotaFactor() throws StorageException;
	/**
	 * For every quota kind, only the byte factor can be set; the long quota value has a getter
	 * only.
	 */
	long getConceptsQuota() throws StorageException;
	void setConceptsQuotaFactor(byte factor) throws StorageException;
	
	byte getRelationsQuotaFactor() throws StorageException;
	long getRelationsQuota() throws StorageException;
	void setRelationsQuotaFactor(byte factor) throws StorageException;
	
	byte getSizeQuotaFactor() throws StorageException;
	long getSizeQuota() throws StorageException;
	void setSizeQuotaFactor(byte factor) throws StorageException;
	
	/**
	 * Current size in bytes, exposed next to the size quota getters.
	 */
	long getByteSize() throws StorageException;
	
	/**
	 * Maintenance over free nodes; debug_getFreeNodesAmount() exposes their count for checks.
	 */
	void mergeFreeNodes() throws StorageException;
	
	int debug_getFreeNodesAmount() throws StorageException;
}
