/*
 * Reads a relation of an inforesource that is being generated, so that its begin and end concepts
 * come back as generator concepts tied to that inforesource. Each concept is paired with the meta
 * concept at the matching end of the relation's proto relation. Deletion resolves its concept the
 * same way but falls back when that proto end cannot be read. The relation can also be marked in
 * the cache so that a link is created for it during generation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IRelationIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IRelationDirectGenerator;

public class RelationGeneratorImpl extends RelationImpl implements IRelationIntGenerator, IRelationDirectGenerator {
    private final long inforesourceId;

    /**
     * Creates a relation of a generated inforesource without checking the object type.
     * @param relationId object id of the relation
     * @param inforesourceId id of the inforesource being generated
     * @throws StorageException
     */
    public RelationGeneratorImpl(long relationId, long inforesourceId) throws StorageException {
        super(relationId, false);
        this.inforesourceId = inforesourceId;
    }

    @Override
    protected IConceptInt translateConcept(long targetCId, long otherCId, boolean isGetBegin) throws StorageException {
        // The meta concept comes from the proto relation: its begin when the begin is asked for,
        // otherwise its end.
        long metaRelationId = cache().getProtoRelationId(trid(), id);
        long metaConceptId = isGetBegin ? cache().getRelationBeginId(trid(), metaRelationId)
                                        : cache().getRelationEndId(trid(), metaRelationId);
        // The target is wrapped for generation only when both ends lie in the same inforesource; a
        // target in another inforesource comes back as a plain concept with no type check.
        if (cache().getInforesourceId(trid(), targetCId) == cache().getInforesourceId(trid(), otherCId)) {
            return new ConceptGeneratorImpl(targetCId, inforesourceId, metaConceptId);
        }
        return new ConceptImpl(targetCId, false);
    }

    @Override
    protected IConceptInt translateConceptForDeletion(long conceptId, boolean isGetBegin) throws StorageException {
        long metaRelationId = cache().getProtoRelationId(trid(), id);
        // The initial inforesource's axiom is the fallback meta concept for when the proto
        // relation's end can no longer be read.
        long metaConceptId = cache().getInitialInforesourceAxiomId();
        // A CacheException here is swallowed so that deletion can still go on with the fallback
        // meta concept.
        try {
            metaConceptId = isGetBegin ? cache().getRelationBeginId(trid(), metaRelationId)
                                       : cache().getRelationEndId(trid(), metaRelationId);
        } catch (CacheException ignored) {}
        return new ConceptGeneratorImpl(conceptId, inforesourceId, metaConceptId);
    }

    @Override
    public void markCreateLinkWhenGenerate() throws StorageException {
        cache().markCreateLinkWhenGenerate(trid(), id);
    }

}
