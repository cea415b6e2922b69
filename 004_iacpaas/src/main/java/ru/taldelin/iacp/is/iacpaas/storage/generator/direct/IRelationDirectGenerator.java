/*
 * Adds one operation to the relation interface: marking the relation so that a link is created at
 * generation time.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.direct;

import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IRelationDirectGenerator extends IRelationInt {
    void markCreateLinkWhenGenerate() throws StorageException;
}
