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
	 * getProtoRelation and getProtoEnd expose the relation and end concept this one is based on.
	 */
	IRelation getProtoRelation()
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

	boolean isTupleSp()
			throws StorageException;

	boolean isFacultativeSp()
			throws StorageException;

	@Deprecated
	IInforesource getMetaInforesource()
			throws StorageException;

	/** Возвращает true, если по связи должна создаваться ссылка.<br> */
	boolean mustCreateLink()
			throws StorageException;

	IConcept getProtoEnd()
			throws StorageException;
}
