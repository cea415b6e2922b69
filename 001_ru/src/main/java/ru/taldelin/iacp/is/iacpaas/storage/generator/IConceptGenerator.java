package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс для генерации понятий в хранилище информационных ресурсов
 * Методы интерфейса могут вызываться только в режиме транзакции
 * (то есть, могут быть любые исключения или вызов методов отмены/подтверждения изменений)
 */
@SuppressWarnings("deprecation")
public interface IConceptGenerator extends IConcept
{
	//Создание нижестоящего без детализирующей информации
	
	/**
	 * Генерация нового нижестоящего метапонятия для обявленнного метапонятия
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param objectName идентификатор объекта, данные которого при этом не создаются.
	 * Так же возникает самый уровень: Конструкт - Метаизображенное
	 * @return Объект объекта, данные которого при этом не создаются
	 * @throws StorageException Исключение при работе с хранилищем/ресурсами
	 */
    IConceptGenerator generateCopy(String objectName) throws StorageException;

	/**
	 * Генерация простого нового нижестоящего понятия для обявленнного метапонятия
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param markObject идентификатор понятия, на которое ссылается новый изображение
	 */
    IConceptGenerator generateCopy(IConcept markObject) throws StorageException;

	/**
	 * Генерация простого нового нижестоящего понятия для обявленнного ссылочного метапонятия
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * Целью ссылки становится изображение ссылки
	 * @param rel ссылка из понятия, на которое ссылается новый изображение
	 */
    IConceptGenerator generateCopy(IRelation rel) throws StorageException;
    
	/**
	 * Генерация нового нижестоящего понятия, связанного с путём в хранилище
	 * @throws StorageException Исключение при работе с хранилищем/ресурсами
	 */
    IConceptGenerator generatePath(String path) throws StorageException;

	//Создание нижестоящего с детализирующей информацией
	//Атрибуты
    IConceptGenerator generateWithName(String objectName, String name) throws StorageException;
    /**
     * The same as the String overload, except that the target is given as a concept instead of an
     * identifier. Like every method of this interface, it may only be called inside a transaction.
     */
    IConceptGenerator generateWithName(IConcept obj, String name) throws StorageException;
    /**
     * This form takes the target from a relation. The same three-way split between String,
     * IConcept and IRelation repeats through the whole interface.
     */
    IConceptGenerator generateWithName(IRelation rel, String name) throws StorageException;

	/**
	 * Генерация нового нижестоящего метапонятия для обявленнного метапонятия
	 * c простым именем
	 * Устанавливается новое имя по образцу уже имеющегося
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param objectName идентификатор объекта, данные которого при этом не создаются. Так же возникает самый уровень: Конструкт - Метаизображенное
	 * @param clonedName идентификатор понятия, на которое ссылается новый объект (возможно, константа)
	 */
    IConceptGenerator generateWithClonedName(String objectName, IConcept clonedName) throws StorageException;
    /**
     * This mirrors generateWithName, but the name is copied from an existing concept instead of
     * being passed as a string.
     */
    IConceptGenerator generateWithClonedName(IConcept obj, IConcept clonedName) throws StorageException;
    IConceptGenerator generateWithClonedName(IRelation rel, IConcept clonedName) throws StorageException;

	//Исключительно если мы работаем с данными
    IConceptGenerator generateWithValue(String objectName, Object value) throws StorageException;
    /**
     * The section note limits these to work at data level. The value is an untyped Object, so the
     * compiler puts no bound on what may be passed.
     */
    IConceptGenerator generateWithValue(IConcept obj, Object value) throws StorageException;
    IConceptGenerator generateWithValue(IRelation rel, Object value) throws StorageException;

	/**
	 * Генерация нового нижестоящего метапонятия для обявленнного метапонятия
	 * Ссылка на значение
	 * Устанавливается новый объект по образцу уже имеющегося
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param objectName идентификатор объекта, данные которого при этом не создаются. Так же возникает самый уровень: Конструкт - Метаизображенное
	 * @param clonedValue идентификатор понятия, на которое ссылается новый объект (возможно, константа)
	 */
    IConceptGenerator generateWithClonedValue(String objectName, IConcept clonedValue) throws StorageException;
    /**
     * The value is taken from an existing concept instead of being passed as an Object.
     */
    IConceptGenerator generateWithClonedValue(IConcept obj, IConcept clonedValue) throws StorageException;
    IConceptGenerator generateWithClonedValue(IRelation rel, IConcept clonedValue) throws StorageException;
    
	//Создание нижестоящего для последовательности
    IConceptGenerator generateNextSeqElement(String objectName) throws StorageException;
    /**
     * These take no value or name, only the target whose sequence gets the next element.
     */
    IConceptGenerator generateNextSeqElement(IConcept obj) throws StorageException;
    IConceptGenerator generateNextSeqElement(IRelation rel) throws StorageException;
    
    //Копии частей сети

	/**
	 * Генерация копии поддерева (подсети) на основе конструкта
	 * Устанавливается новый объект по образцу уже имеющегося
	 * Нового нижестоящего понятия на уровне данных создавать не надо
	 * @param clonedNetworkName идентификатор отношения, на которое начинается ветка метаизображенного, которое клонируем
	 * @param networkName идентификатор отношения, на котором конструкт ведёт к метаизображенному
	 * @param includeValues - включать ли в копию ветки по ссылкам отношения
	 */
    @Deprecated
    void generateClonedSubNetwork(String clonedNetworkName, IConcept networkName, boolean includeValues) throws StorageException;
    /**
     * Deprecated. The generateSubgraphCopy overload with the same parameter types is the one to
     * use.
     */
    @Deprecated
    IConcept generateClonedSubNetwork(IConcept concept, IConcept networkParameter, boolean includeValues) throws StorageException;
    /**
     * Deprecated. Use generateSubgraphCopy with an IRelation start and the same remaining
     * parameters.
     */
    @Deprecated
    IConcept generateClonedSubNetwork(IRelation clonedNetworkName, IConcept networkParameter, boolean includeValues) throws StorageException;
    /**
     * Deprecated and returns nothing. The matching generateSubgraphCopy(IConcept, boolean,
     * boolean) returns the created concept.
     */
    @Deprecated
    void generateClonedSubNetwork(IConcept networkParameter, boolean includeTransitive, boolean includeValues) throws StorageException;

	/**
	 * These take the place of generateClonedSubNetwork. Every overload returns the copied concept,
	 * while two deprecated counterparts return void. includeValues chooses whether branches
	 * reached through reference relations go into the copy.
	 */
	IConcept generateSubgraphCopy(String startRelationIdentifier, IConcept networkParameter, boolean includeValues) throws StorageException;
	/**
	 * Despite its name, startRelationIdentifier is a concept in this overload.
	 */
	IConcept generateSubgraphCopy(IConcept startRelationIdentifier, IConcept networkParameter, boolean includeValues) throws StorageException;
	IConcept generateSubgraphCopy(IRelation startRelationIdentifier, IConcept networkParameter, boolean includeValues) throws StorageException;
	IConcept generateSubgraphCopy(IConcept networkParameter, boolean includeTransitive, boolean includeValues) throws StorageException;
    
    //Добавление ссылки через отношение
    IRelation generateLink(String relation, IConcept value) throws StorageException;
    /**
     * The IInforesource overloads link to a whole resource instead of a concept. Only the String
     * and IRelation forms of relation accept one.
     */
    IRelation generateLink(String relation, IInforesource value) throws StorageException;
    /**
     * The relation is given as a concept here, and only a concept can be the target.
     */
    IRelation generateLink(IConcept relation, IConcept value)  throws StorageException;
    IRelation generateLink(IRelation relation, IConcept value)  throws StorageException;
    IRelation generateLink(IRelation relation, IInforesource value) throws StorageException;
    
    //Дополнительно
	/** 
	 * Генерация копии ссылки (под тем же названием, значение не генерируется)
	 * Нового нижестоящего понятия на уровне данных создавать не надо 
	 * @param relation указатель на ребро
	 */
    IRelation generateLinkCopy(String relation) throws StorageException;
    /**
     * Only the link is copied under the same name. No value is generated for it.
     */
    IRelation generateLinkCopy(IConcept relation)  throws StorageException;
    IRelation generateLinkCopy(IRelation relation) throws StorageException;
    
	/**
	 * Генерация ссылки (под тем же названием, значение не генерируется) на ресурс (по метасвязи)
	 * Нового нижестоящего понятия на уровне данных создавать не надо 
	 * @param newVal идентификатор понятия, на которое указывает метасвязь
	 * @param dstRelation идентификатор метасвязи, через которое указывается значение (на котором создаётся ссылка на ресурс)
	 */
    IRelation generateULink(String newVal, IConcept dstRelation) throws StorageException;
    /**
     * Despite its name, dstRelation here is a resource and not a metarelation concept.
     */
    IRelation generateULink(String newVal, IInforesource dstRelation) throws StorageException;

	/**
	 * Возвращает метапонятие понятия
	 * @return	понятие-метапонятие
	 */
	@Override
	IConcept getMetaConcept();

	/**
	 * Набор возможных метасвязей для создания
	 * @return набор понятий-метасвязей, возможных для создания
	 * @throws StorageException Исключение при работе с хранилищем/ресурсами
	 */
	IRelation[] getPotentialMetaRelations() throws StorageException;
	
}
