/*
 * Holds a concept's data as public mutable fields, with one bit mask per loadable part and a
 * class-wide fullState bit set built from those masks.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

/**
 * POJO-объект для хранения данных концепта.
 * Данные декомпозированы по частям, отображаемым соответствующими интерфейсами.
 */
public final class ConceptData extends InforesourceObjectData {

    public static final short CONCEPT_ROOT = 0;

    public short conceptType;
    /**
     * Both relation arrays are transient, so Java serialization skips them and they have to be
     * filled again after reading.
     */
    public transient RelationData[] outcomingRelations;
    public transient RelationData[] incomingRelations;
    public String name;
    public String comment;
    public ValueType valueType;
    public Object value;

    public static final int PROPERTIES_MASK = 0b1;
    public static final int OUTCOMING_RELATIONS_MASK = 0b1_0;
    public static final int INCOMING_RELATIONS_MASK = 0b1_00;
    public static final int ATTRIBUTE_NAME_MASK = 0b1_000;
    public static final int ATTRIBUTE_COMMENT_MASK = 0b1_0000;
    public static final int ATTRIBUTE_SYNTAX_MASK = 0b1_00000;
    public static final int ATTRIBUTE_INTERPRETATION_MASK = 0b1_0_000000;
    public static final int ATTRIBUTE_VALUE_MASK = 0b1_0_0000000;
    public static final int ATTRIBUTES_MASK = 0b10_00000000;

    static
    {
        // Sets bits 1–5, 7, 9 and 15; of this class's masks, PROPERTIES_MASK and
        // ATTRIBUTE_VALUE_MASK are left out.
        fullState = 0b1000_0010_1011_1110;
    }

    public ConceptData(long id, long inforesourceId) {
        super(id, inforesourceId);
    }

}
