/*
 * Declares the direct-generation operations on a concept: relating it to an existing concept, or
 * to a newly created nonterminal, terminal sort or terminal value. Every creating method returns
 * an IConceptDirectGenerator for the new concept, so calls can be chained to build a tree
 * downward. The overloads without a RelationSpecifierType leave the choice of specifier to the
 * implementation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.direct;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IConceptDirectGenerator extends IConceptInt{
    IRelationDirectGenerator relateTo(IConcept concept) throws StorageException;

    IRelationDirectGenerator relateTo(IConcept concept, RelationSpecifierType relType) throws StorageException;

    IConceptDirectGenerator relateToNewNonterminal(String conceptName) throws StorageException;

    IConceptDirectGenerator relateToNewNonterminal(String conceptName, RelationSpecifierType relType) throws StorageException;

    IConceptDirectGenerator relateToNewTerminalSort(String conceptName, ValueType valueType) throws StorageException;

    IConceptDirectGenerator relateToNewTerminalSort(String conceptName, ValueType valueType, RelationSpecifierType relType) throws StorageException;

    IConceptDirectGenerator relateToNewTerminalValue(Object conceptValue) throws StorageException;
}
