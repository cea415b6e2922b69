/*
 * Declares operations that build a meta-level concept structure in two parallel families, Alt
 * elements and Tuple elements. Each family can add a nonterminal, a link to an existing concept in
 * three forms, terminal sorts with a one, sequence, set or tuple specifier, and a terminal value.
 * Methods that add an element return another IConceptMetaGenerator for chaining, link methods
 * return nothing, and all but getDirectGenerator may throw StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IConceptDirectGenerator;

public interface IConceptMetaGenerator extends IConcept {
	public IConceptMetaGenerator generateAltElementNonterminal(String name,	String comment,	RelationSpecifierType specifier) throws StorageException;
	
	/**
	 * The general link form takes the create-link-when-generate mark explicitly; the attachment
	 * and generation forms take only the concept and the specifier.
	 */
	public void generateAltElementLink(IConcept conecept, RelationSpecifierType specifier, boolean markCreateLinkWhenGenerate) throws StorageException;

	public void generateAltElementLinkForAttachment(IConcept concept, RelationSpecifierType specifier) throws StorageException;

	public void generateAltElementLinkForGeneration(IConcept concept, RelationSpecifierType specifier) throws StorageException;

	public IConceptMetaGenerator generateAltElementTerminalSortWithOneSp(String name, String comment,	ValueType vt) throws StorageException;

	/**
	 * Only the sequence sort takes no value type; the set sort names its type memberType.
	 */
	public IConceptMetaGenerator generateAltElementTerminalSortWithSeqSp(String name, String comment) throws StorageException;

	public IConceptMetaGenerator generateAltElementTerminalSortWithSetSp(String name, String comment, ValueType memberType) throws StorageException;

	/**
	 * The Alt tuple sort takes a prefix name and prefix comment instead of a plain name and
	 * comment.
	 */
	public IConceptMetaGenerator generateAltElementTerminalSortWithTupleSp(String prefixName,	String prefixComment, ValueType valueType)	throws StorageException;
	
	public IConceptMetaGenerator generateAltElementTerminalValue(Object value, String name)	throws StorageException;

	public IConceptMetaGenerator generateTupleElementNonterminal(String name, String comment, RelationSpecifierType specifier) throws StorageException;
	
	public void generateTupleElementLink(IConcept concept, RelationSpecifierType specifier, boolean markCreateLinkWhenGenerate) throws StorageException;

	public void generateTupleElementLinkForAttachment(IConcept concept, RelationSpecifierType specifier) throws StorageException;

	public void generateTupleElementLinkForGeneration(IConcept concept, RelationSpecifierType specifier) throws StorageException;
	
	/**
	 * Tuple terminal sorts and values, unlike their Alt counterparts, also take the
	 * markCreateLinkWhenGenerate flag.
	 */
	public IConceptMetaGenerator generateTupleElementTerminalSortWithOneSp(String name, String comment, ValueType valueType, boolean markCreateLinkWhenGenerate) throws StorageException;

	public IConceptMetaGenerator generateTupleElementTerminalSortWithTupleSp(String name, String comment, ValueType valueType,	boolean markCreateLinkWhenGenerate) throws StorageException;

	public IConceptMetaGenerator generateTupleElementTerminalSortWithSetSp(String name, String comment, ValueType valueType, boolean markCreateLinkWhenGenerate) throws StorageException;

	public IConceptMetaGenerator generateTupleElementTerminalSortWithSeqSp(String name, String comment, boolean markCreateLinkWhenGenerate) throws StorageException;

	public IConceptMetaGenerator generateTupleElementTerminalValue(Object value, String name, boolean markCreateLinkWhenGenerate) throws StorageException;
    
    /**
     * Returns the direct generator without declaring StorageException.
     */
    public IConceptDirectGenerator getDirectGenerator();
}
