package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс для генерации понятий-метапонятий в хранилище информационных ресурсов
 * Любые исключения подразумевают отмену изменений <br/>
 * 		Если есть явные вызовы функций подтверждения изменений - изменения сохраняются вне зависимости от появления исключений <br/> 
 * Методы интерфейса могут вызываться только в режиме транзакции
 */
public interface IConceptMetaGenerator extends IConcept
{
	//Создание нижестоящего без детализирующей информации
    IConceptMetaGenerator generateListElementNonterminal(String objectClassName, String objectName, String newName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;
    /**
     * The Alt counterpart takes the same arguments as the List method. Per the interface note, any
     * exception means rollback unless changes were explicitly committed earlier.
     */
    IConceptMetaGenerator generateAltElementNonterminal(String objectClassName, String objectName, String newName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;
    /**
     * In WithClonedName forms the class is given as an existing concept instead of a class-name
     * string.
     */
    IConceptMetaGenerator generateListElementNonterminalWithClonedName(IConcept objectClass, String objectName, String newName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;
    IConceptMetaGenerator generateAltElementNonterminalWithClonedName(IConcept objectClass, String objectName, String newName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;

	//Создание конечного с указанием типа значения
	//Простые ссылки
    IConceptMetaGenerator generateListElementTerminalSortWithOneSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * This takes the same parameters as the One variant and differs only in the specifier kind its
     * name states.
     */
    IConceptMetaGenerator generateListElementTerminalSortWithSetSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    IConceptMetaGenerator generateListElementTerminalSortWithListSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * Seq variants take no ValueType or restrictor, unlike the One, Set and List forms.
     */
    IConceptMetaGenerator generateListElementTerminalSortWithSeqSp(String newValue, String objectName, String newName, boolean ui) throws StorageException;
    
    /**
     * Alt terminal variants have no ui flag, while every List terminal variant has one.
     */
    IConceptMetaGenerator generateAltElementTerminalSortWithOneSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    IConceptMetaGenerator generateAltElementTerminalSortWithSetSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    IConceptMetaGenerator generateAltElementTerminalSortWithListSp(String newValue, String objectName, String newName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    /**
     * Alt Seq takes only the new value, the object name and the new name.
     */
    IConceptMetaGenerator generateAltElementTerminalSortWithSeqSp(String newValue, String objectName, String newName) throws StorageException;

	/**
	 * Создание конечного элемента с заданием имени на основе уже имеющегося,
	 * дополнительный указатель заменяется новым значением.
	 * Если это новый именованный набор - создаём новое отношение и
	 * устанавливаем его как отношение имени дополнительного указателя
	 * !!! Не происходит подтверждение результатов транзакции,
	 * 		надо явно подтвердить или отменить результаты
	 */
    IConceptMetaGenerator generateListElementTerminalSortWithOneSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * As with the One variant, nothing is committed here. The caller must commit or roll back
     * explicitly.
     */
    IConceptMetaGenerator generateListElementTerminalSortWithSetSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    IConceptMetaGenerator generateListElementTerminalSortWithListSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * The Seq form again drops the ValueType and restrictor but keeps the ui flag.
     */
    IConceptMetaGenerator generateListElementTerminalSortWithSeqSpWithClonedName(IConcept aValueType, String newValue, String objectName, boolean ui) throws StorageException;
    
    /**
     * Alt variants with a cloned name keep the type and restrictor but lack the ui flag.
     */
    IConceptMetaGenerator generateAltElementTerminalSortWithOneSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    IConceptMetaGenerator generateAltElementTerminalSortWithSetSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    IConceptMetaGenerator generateAltElementTerminalSortWithListSpWithClonedName(IConcept aValueType, String newValue, String objectName, ValueType type, RelationRestrictorType restrictor) throws StorageException;
    /**
     * This keeps only the value-type concept, the new value and the object name.
     */
    IConceptMetaGenerator generateAltElementTerminalSortWithSeqSpWithClonedName(IConcept aValueType, String newValue, String objectName) throws StorageException;

	/**
	 * Создание конечного элемента с указанием значения, имени,
	 * но без дополнительных указателей
	 * !!! Не происходит подтверждение результатов транзакции,
	 * 		надо явно подтвердить или отменить результаты
	 */
    IConceptMetaGenerator generateListElementTerminalValue(Object newValue, String objectName, String newName, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * The Alt value form has no ui flag. As with the List form, the transaction is not committed.
     */
    IConceptMetaGenerator generateAltElementTerminalValue(Object newValue, String objectName, String newName, RelationRestrictorType restrictor) throws StorageException;
    /**
     * The value is taken from an existing concept instead of being passed as an Object.
     */
    IConceptMetaGenerator generateListElementTerminalValueWithClonedValue(IConcept value, String objectName, String newName, RelationRestrictorType restrictor, boolean ui) throws StorageException;
    /**
     * This is the Alt counterpart of the cloned-value form, without the ui flag.
     */
    IConceptMetaGenerator generateAltElementTerminalValueWithClonedValue(IConcept value, String objectName, String newName, RelationRestrictorType restrictor) throws StorageException;

	/**
	 * Генерация простого нового нижестоящего понятия понятия без создания нового конструкта в хранилище
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * Целью ссылки становится начало другого метаизображенного
	 * @param objectName идентификатор объекта, которым заменяется (клонируется) новый объект понятия
	 * @param markSubNetName соединительное отношение на уровне понятий, по нему определяется, на какое значение в данных ссылаться
	 */
    IRelation generateListElementLink(IConcept objectName, String markSubNetName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;
    /**
     * The Alt form takes the same arguments. Both return the created relation, not a generator, so
     * the result cannot be used to generate further children.
     */
    IRelation generateAltElementLink(IConcept objectName, String markSubNetName, RelationSpecifierType specifierType, RelationRestrictorType restrictor) throws StorageException;

	/**
	 * Генерация простого нового нижестоящего понятия понятия без создания нового конструкта в хранилище для копий
	 * !!! Значение в связанном понятии устанавливается как терминал
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * Целью ссылки становится начало другого метаизображенного
	 * @param markSubNetName соединительное отношение на уровне понятий, по нему определяется, на какое значение в данных ссылаться
	 */
    IRelation generateListElementLinkForCopy(IConcept markSubNetName, String objectClass, boolean ui) throws StorageException;
    /**
     * Here markSubNetName is a concept and the object class a string, the reverse of
     * generateListElementLink. The Alt form has no ui flag.
     */
    IRelation generateAltElementLinkForCopy(IConcept markSubNetName, String objectClass) throws StorageException;

	/**
	 * Генерация копии поддерева (подсети)
	 * Устанавливается новый объект по образцу уже имеющегося
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param objectName идентификатор отношения, на которое начинается ветка метаизображенного, которое клонируем
	 * @param markFormulas - включать ли в копию ветки по ссылкам отношения
	 */
    IConcept generateListElementClonedSubnetwork(IConcept objectName, String markSubNetName, RelationSpecifierType specifierType, RelationRestrictorType restrictor, boolean markFormulas) throws StorageException;
    /**
     * The Alt counterpart of the cloned subnetwork. It returns the copy as a plain IConcept, not
     * as a meta generator.
     */
    IConcept generateAltElementClonedSubnetwork(IConcept objectName, String markSubNetName, RelationSpecifierType specifierType, RelationRestrictorType restrictor, boolean markFormulas) throws StorageException;

}
