/*
 * Entry point for building an inforesource directly. It hands out a generator for the axiom and
 * creates free-standing nonterminal, terminal-sort or terminal-value concepts, each returned as an
 * IConceptDirectGenerator from which relations are then built.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.direct;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IInforesourceDirectGenerator extends IInforesourceInt {
    IConceptDirectGenerator getAxiomDirectGenerator() throws StorageException;

    IConceptDirectGenerator createNonterminal(String conceptName) throws StorageException;

    IConceptDirectGenerator createTerminalSort(String conceptName, ValueType valueType) throws StorageException;

    IConceptDirectGenerator createTerminalValue(Object conceptValue) throws StorageException;
}
