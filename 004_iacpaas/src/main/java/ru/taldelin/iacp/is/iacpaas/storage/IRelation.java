package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Класс связи.<br>
 */
@SuppressWarnings("JavaDoc")
public interface IRelation
		extends IFundObject {
	IConcept getBegin()
			throws StorageException;

	IConcept getEnd()
			throws StorageException;

	/**
	 * getMetaRelation and getMetaRelationEnd expose the relation and end concept this one is based on.
	 */
	IRelation getMetaRelation(Object caller)
			throws StorageException;

	/**
	 * Returns the whole RelationSpecifierType; the isXxxSp methods below each test a single flag.
	 */
	RelationSpecifierType getEndSp()
			throws StorageException;

	boolean isCopySp()
			throws StorageException;

	boolean isOneSp()
			throws StorageException;

	boolean isSetSp()
			throws StorageException;

	boolean isSeqSp()
			throws StorageException;

	boolean isListSp()
			throws StorageException;

	/** Возвращает true, если спецификатор обязательный (не факультативный и не пропуск).<br> */
	boolean isMandatorySp()
			throws StorageException;

	boolean isFacultativeSp()
			throws StorageException;

	@Deprecated
	IInforesource getMetaInforesource()
			throws StorageException;

	IInforesource getMetaInforesource(Object caller)
			throws StorageException;

	/** Ограничитель порождения по связи.<br> */
	RelationRestrictorType getRestrictorType()
			throws StorageException;

	String getComment()
			throws StorageException;

	/** Связи, непосредственно порождённые по этой связи.<br> */
	IRelation[] getGeneratedRelations(Object caller)
			throws StorageException;

	long getGeneratedRelationsAmount()
			throws StorageException;

	/** Возвращает true, если по связи должна создаваться ссылка.<br> */
	boolean mustCreateLink()
			throws StorageException;

	/** Возвращает true, если по связи должно создаваться новое понятие.<br> */
	boolean mustCreateConcept()
			throws StorageException;

	/** Возвращает true, если по связи должно создаваться понятие-клон.<br> */
	boolean mustCreateClonedConcept()
			throws StorageException;

	/** Отметки порождения: ссылка, новое понятие, понятие-клон (каждая отдельно).<br> */
	boolean isMarkedCreateLinkWhenGenerate()
			throws StorageException;

	boolean isMarkedCreateConceptWhenGenerate()
			throws StorageException;

	boolean isMarkedCreateClonedConceptWhenGenerate()
			throws StorageException;

	IConcept getMetaRelationEnd(Object caller)
			throws StorageException;

	/** Сравнение связей без учёта комментариев.<br> */
	boolean equalsIgnoreComments(Object otherRelation);
}
