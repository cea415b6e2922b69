/*
 * Holds a relation of an inforesource: begin and end concept ids, a prototype relation id and a
 * specifier byte, with transient references for the resolved begin, end and prototype.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

public final class RelationData extends InforesourceObjectData {

    public long beginId;
    public long endId;
    public long protoRelationId;
    public byte endSp;

    public transient ConceptData begin;

    public transient ConceptData end;

    public transient RelationData protoRelation;

    public static final int PROPERTIES_MASK = 1;
    public static final int BEGIN_CONCEPT_MASK = 2;
    public static final int END_CONCEPT_MASK = 4;
    public static final int PROTORELATION_MASK = 8;

    public RelationData(long id, long inforesourceId, long metaInforesourceId) {
        super(id, inforesourceId);
        // Sets fullState to 2|4|0x8000 = 32774.
        fullState = BEGIN_CONCEPT_MASK | END_CONCEPT_MASK | METAINFORESOURCE_MASK;
        this.metaInforesourceId = metaInforesourceId;
    }
}
