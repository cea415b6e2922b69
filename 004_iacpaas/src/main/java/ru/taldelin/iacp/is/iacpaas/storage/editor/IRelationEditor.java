/*
 * Adds to the internal relation interface two setters, one for the relation specifier and one for
 * the create-link-when-generate mark; either may fail with StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.editor;

import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IRelationEditor extends IRelationInt {
	public void setSpecifier(RelationSpecifierType newSp) throws StorageException;
	
	public void setMarkCreateLinkWhenGenerate(boolean newMark) throws StorageException;
}
