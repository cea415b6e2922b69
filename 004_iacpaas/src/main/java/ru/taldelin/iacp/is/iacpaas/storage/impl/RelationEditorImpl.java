/*
 * Adds write operations to a relation wrapper: the end specifier and the create-link-when-generate
 * mark are changed by id through the cache, under the current transaction.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class RelationEditorImpl extends RelationImpl implements IRelationEditor
{
    public RelationEditorImpl(long relationId) throws StorageException
    {
        super(relationId);
    }

    @Override
    public void setSpecifier(RelationSpecifierType specifierType) throws StorageException
    {
        // Stores the enum's numeric id, the same end-specifier byte that
        // PotentialRelationGeneratorImpl.generate switches on.
        cache().setRelationEndSp(trid(), id, specifierType.id);
    }

    @Override
    public void setMarkCreateLinkWhenGenerate(boolean createLinkWhenGenerate) throws StorageException
    {
        // true sets the mark and false removes it.
        if (createLinkWhenGenerate)
        {
            cache().markCreateLinkWhenGenerate(trid(), id);
        }
        else
        {
            cache().removeMarkCreateLinkWhenGenerate(trid(), id);
        }
    }
}
