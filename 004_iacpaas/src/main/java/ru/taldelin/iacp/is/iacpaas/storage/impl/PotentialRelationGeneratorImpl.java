/*
 * Builds, on request, one new child concept or one link under a fixed parent concept, following a
 * single relation of the meta resource. The constructor fixes the meta relation id, the resource
 * being filled and the parent concept id. generate reads the meta relation's end specifier and end
 * concept from the cache and uses them to choose the new concept's type code and its name or
 * value. It then creates the concept and a relation to it from the parent, and returns a
 * ConceptGeneratorImpl on the new concept for further generation.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IPotentialRelationGenerator;

public class PotentialRelationGeneratorImpl extends CacheObject implements IPotentialRelationGenerator
{
    private long metaRelationId;

    private long inforesourceId;

    private long conceptId;

    public PotentialRelationGeneratorImpl(long metaRelationId, long inforesourceId, long conceptId) throws StorageException
    {
        this.metaRelationId = metaRelationId;
        this.inforesourceId = inforesourceId;
        this.conceptId = conceptId;
    }

    @Override
    public long getProtoRelationId()
    {
        return metaRelationId;
    }

    @Override
    public IConcept getProtoEnd() throws StorageException
    {
        // The end concept of the meta relation, wrapped without a type check.
        return new ConceptImpl(cache().getRelationEndId(trid(), metaRelationId), false);
    }

    @Override
    public IConceptGenerator generate() throws StorageException
    {
        // The outer switch on the end specifier and the inner switch on the meta end concept's
        // type code set resCt, attrName and attrValue. Any pair not listed keeps resCt equal to
        // the meta type code and sets neither a name nor a value.
        byte protoRelEndSp = cache().getRelationEndSp(trid(), metaRelationId);
        long metaCid = cache().getRelationEndId(trid(), metaRelationId);
        byte ct = cache().getConceptType(trid(), metaCid);
        byte resCt = ct;
        String attrName = null;
        Object attrValue = null;

        switch (protoRelEndSp)
        {
            default:
                break;

            case 0:
            case 1:
            case 4:
            case 5:
                // In this group, codes 0 and 1 both give type 1 with the meta concept's name
                // copied, 2 gives 3, and 3 copies the meta concept's terminal value and keeps type
                // 3.
                switch (ct)
                {
                    default:
                        break;
                    case 0:
                    case 1:
                        attrName = cache().getConceptName(trid(), metaCid);
                        resCt = 1;
                        break;
                    case 2:
                        resCt = 3;
                        break;
                    case 3:
                        attrValue = cache().getConceptTerminalValueValue(trid(), metaCid);
                        break;
                }
                break;

            case 2:
            case 3:
            case 10:
            case 11:
                // Same type mapping as the group above, except that code 1 keeps its type, and no
                // name or value is copied.
                switch (ct)
                {
                    default:
                        break;
                    case 0:
                        resCt = 1;
                        break;
                    case 2:
                        resCt = 3;
                        break;
                }
                break;
            case 8:
            case 9:
                // name or value is the next ordinal number among the siblings of the same meta relation
                switch (ct)
                {
                    default:
                        break;
                    case 0:
                    case 1:
                        // For example, a parent that already has two children under this meta
                        // relation gets a third named "3", or valued 3L for code 2.
                        attrName = String.valueOf(generateNextValue());
                        resCt = 1;
                        break;
                    case 2:
                        attrValue = generateNextValue();
                        resCt = 3;
                        break;
                }
                break;
        }
        long newCid = cache().createConcept(trid(), inforesourceId, resCt);
        // Name and value are written only when a case above set them, so a null means skipped, not
        // cleared.
        if (attrName != null)
        {
            cache().setConceptName(trid(), newCid, attrName);
        }
        if (attrValue != null)
        {
            cache().setConceptTerminalValueValue(trid(), newCid, attrValue);
        }
        // The new relation carries the filled resource's meta resource and this meta relation id;
        // generateNextValue counts outgoing relations whose proto id equals metaRelationId.
        cache().createRelation(trid(), conceptId, newCid, cache().getMetaInforesourceId(trid(), inforesourceId), metaRelationId, (byte) 0);
        return new ConceptGeneratorImpl(newCid, inforesourceId, metaCid);
    }

    @Override
    public IRelation generateLink(IConcept concept) throws StorageException
    {
        // Links an existing concept under the parent with the same meta stamping and creates no
        // concept. The argument must implement IConceptInt.
        long relId = cache().createRelation(trid(), conceptId, ((IConceptInt)concept).getId(), cache().getMetaInforesourceId(trid(), inforesourceId), metaRelationId,
                (byte) 0);
        return new RelationImpl(relId, false);
    }

    private long generateNextValue() throws StorageException
    {
        // Counts the parent's outgoing relations whose proto relation is this meta relation, then
        // adds 1; with no such relations the result is 1.
        long childCount = 0;
        for (long rel : cache().getOutcomingRelationsIds(trid(), conceptId))
        {
            if (metaRelationId == cache().getProtoRelationId(trid(), rel))
            {
                childCount++;
            }
        }
        return childCount + 1;
    }
}
