/*
 * Holds one concept of an inforesource: its type, name, comment, value type and value, plus
 * transient arrays of its outgoing and incoming relations. Its mask constants name the field
 * groups tracked by the inherited loading bit sets.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

public final class ConceptData extends InforesourceObjectData {
    public static final short CONCEPT_AXIOM = 0;

    public short conceptType;
    public transient RelationData[] outcomingRelations;
    public transient RelationData[] incomingRelations;

    public String name;
    public String comment;
    public ValueType valueType;

    public static final int PROPERTIES_MASK = 1;
    public static final int OUTCOMING_RELATIONS_MASK = 2;
    public static final int INCOMING_RELATIONS_MASK = 4;
    public static final int ATTRIBUTE_NAME_MASK = 8;
    public static final int ATTRIBUTE_COMMENT_MASK = 16;
    public static final int ATTRIBUTE_SYNTAX_MASK = 32;
    public static final int ATTRIBUTE_INTERPRETATION_MASK = 128;
    public static final int ATTRIBUTE_VALUE_MASK = 256;
    public static final int ATTRIBUTES_MASK = 512;

    public ConceptData(long id, long inforesourceId) {
        super(id, inforesourceId);
        // Sets the static fullState to 33470. That is every concept mask except PROPERTIES_MASK
        // and ATTRIBUTE_VALUE_MASK, plus the inherited meta-inforesource bit 0x8000.
        fullState = OUTCOMING_RELATIONS_MASK | INCOMING_RELATIONS_MASK | ATTRIBUTE_NAME_MASK | ATTRIBUTE_COMMENT_MASK |
                ATTRIBUTE_SYNTAX_MASK | ATTRIBUTE_INTERPRETATION_MASK | ATTRIBUTES_MASK | METAINFORESOURCE_MASK;
    }

    public Object value;
}
