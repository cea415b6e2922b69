package ru.taldelin.iacp.is.iacpaas.storage;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Основные свойства внутренней связи между концептами, с использованием общедоступных для клиентов метаконцептов.
 */
public interface IRelationInt extends IRelation {
	// СВОЙСТВА
	public long getId();
	
	/**
	 * Same context-free, long-returning delete as IConceptInt and IInforesourceInt.
	 */
	long delete() throws StorageException;
	
	public IRelationEditor getEditor() throws StorageException;
	public IRelationEditor getEditorUnsafe() throws StorageException;
	
	/**
	 * Метасвязь, на которую ссылается связь. <br/>
	 * Крайне нежелательно, когда метасвязи отсутствуют.
	 */
	public IRelationInt getMetaRelation() throws StorageException;	
	/**
	 *  Метаинформационный ресурс связи
	 */
	public IInforesource getMetaInforesource() throws StorageException;	
	/**
	 * Сам метаконцепт связи <br/>
	 * Крайне нежелательно, когда метаконцепт связи отсутствует.
	 */
	public IConcept getMetaRelationEnd() throws StorageException;
	
	/**
	 * Возвращает связи, непосредственно порожденные в результате применения этой связи.
	 */
	public IRelationInt[] getGeneratedRelations() throws StorageException;
	
	
	// доступ к метаинформации о создании / изменении связи
	IConcept getCreator() throws StorageException;
	/**
	 * Same creation and modification accessors as IConceptInt, here for the relation.
	 */
	Date getCreationDate() throws StorageException;
	IConcept getModifier() throws StorageException;
	Date getModificationDate() throws StorageException;
	ModificationType getModificationType() throws StorageException;
	
	
	/**
	 * Returns IInforesourceInt, so storage code can use internal inforesource operations without a
	 * cast.
	 */
	IInforesourceInt getInforesource() throws StorageException;

	
}
