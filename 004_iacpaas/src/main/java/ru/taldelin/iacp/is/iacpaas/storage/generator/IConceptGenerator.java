/*
 * Declares generation operations on a concept: creating child concepts with a value, a name, as a
 * copy or as the next sequence element, creating links and link copies, and reading the meta
 * concept and potential meta relations. Most operations are overloaded on how the target is
 * chosen: a String path, an IConcept mark or an IRelation linkMark. Creating methods return
 * another IConceptGenerator so calls can chain, link methods return nothing, and every method may
 * throw StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IConceptGenerator extends IConcept {
	public IConceptGenerator generatePath(String path) throws StorageException;

	public IConceptGenerator generateWithValue(String path, Object value) throws StorageException;
	public IConceptGenerator generateWithValue(IConcept mark, Object value) throws StorageException;
    public IConceptGenerator generateWithValue(IRelation linkMark, Object value) throws StorageException;

	public IConceptGenerator generateWithName(String path, String newName) throws StorageException;
	public IConceptGenerator generateWithName(IConcept mark, String newName) throws StorageException;
	public IConceptGenerator generateWithName(IRelation linkMark, String newName) throws StorageException;

	public IConceptGenerator generateCopy(IConcept mark) throws StorageException;
	/**
	 * Unlike its sibling overloads, this one takes a newName string rather than a path or mark.
	 */
	public IConceptGenerator generateCopy(String newName) throws StorageException;
    public IConceptGenerator generateCopy(IRelation linkMark) throws StorageException;

	public IConceptGenerator generateNextSeqElement(String path) throws StorageException;
	public IConceptGenerator generateNextSeqElement(IConcept mark) throws StorageException;
	public IConceptGenerator generateNextSeqElement(IRelation linkMark) throws StorageException;

	public void generateLink(String path, IConcept conceptToLinkTo) throws StorageException;
	public void generateLink(String path, IInforesource inforesourceToLinkTo) throws StorageException;
	public void generateLink(IConcept markToLinkFrom, IConcept conceptToLinkTo) throws StorageException;
	public void generateLink(IRelation linkMarkToLinkFrom, IConcept conceptToLinkTo) throws StorageException;
    public void generateLink(IRelation linkMarkToLinkFrom, IInforesource inforesourceToLinkTo) throws StorageException;

	/**
	 * The link to copy is chosen by a prototype given as a path string, a concept or a relation.
	 */
	public void generateLinkCopy(String prototype) throws StorageException;
	public void generateLinkCopy(IConcept prototype) throws StorageException;
	public void generateLinkCopy(IRelation prototype) throws StorageException;

	/**
	 * generateULink offers only path overloads, pointing either at a concept or at an
	 * inforesource.
	 */
	public void generateULink(String path, IConcept conceptToLinkTo) throws StorageException;
    public void generateULink(String path, IInforesource inforesourceToLinkTo) throws StorageException;

	public IConcept getMetaConcept() throws StorageException;
	public IRelation[] getPotentialMetaRelations() throws StorageException;
}
