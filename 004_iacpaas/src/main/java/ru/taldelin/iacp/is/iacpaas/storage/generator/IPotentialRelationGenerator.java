/*
 * Generates a concept generator, or a link to a given concept, and exposes a prototype relation id
 * and a prototype end concept. Only getProtoRelationId declares no StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IPotentialRelationGenerator {
    public IConceptGenerator generate() throws StorageException;

    public IRelation generateLink(IConcept concept) throws StorageException;

    public long getProtoRelationId();

    public IConcept getProtoEnd() throws StorageException;
}
