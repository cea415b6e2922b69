/*
 * Holds a relation's end and meta-relation ids, which are serialized, next to transient object
 * links that Java serialization skips.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

/**
 * POJO-рабочий объект для хранения данных отношения.
 * Данные декомпозированы по частям, отображаемым соответствующими интерфейсами.
 */
public final class RelationData extends InforesourceObjectData {

    public long beginId;
    public long endId;
    public long metaRelationId;
    public byte endSp; // 0 == false, 1 == true
    public transient ConceptData begin;
    public transient ConceptData end;
    public transient RelationData metaRelation;

    public static final int PROPERTIES_MASK = 0b1;
    public static final int BEGIN_CONCEPT_MASK = 0b1_0;
    public static final int END_CONCEPT_MASK = 0b1_00;
    public static final int METARELATION_MASK = 0b1_000;

    static
    {
        // Sets bits 1, 2 and 15, so BEGIN_CONCEPT_MASK and END_CONCEPT_MASK but not
        // PROPERTIES_MASK or METARELATION_MASK.
        fullState = 0b1000_0000_0000_0110;
    }

    public RelationData(long id, long inforesourceId, long metaInforesourceId) {
        super(id, inforesourceId);

        // Sets the inherited metaInforesourceId here, because the super call takes only id and
        // inforesourceId.
        this.metaInforesourceId = metaInforesourceId;
    }

}
