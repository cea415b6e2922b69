/*
 * Holds an inforesource's data, including maps of its concepts and relations keyed by id and its
 * root concept, with one mask bit per part.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

import java.util.Map;

/**
 * POJO-рабочий объект для хранения данных инфоресурса.
 * Данные декомпозированы по частям, отображаемым соответствующими интерфейсами.
 */
public final class InforesourceData extends FondObjectWithMetaInforesourceData {

    public String name;
    public long creatorId;
    public boolean isPrivate;
    public boolean isLocked;
    public Map<Long, ConceptData> concepts;
    public Map<Long, RelationData> relations;
    public ConceptData root;

    public static final int CONCEPTS_MASK = 0b1;
    public static final int RELATIONS_MASK = 0b1_0;
    public static final int ROOT_MASK = 0b1_00;
    public static final int PROPERTIES_MASK_EX = 0b1_000;

    static
    {
        // Sets bits 0–3, so all four masks of this class, plus bit 15.
        fullState = 0b1000_0000_0000_1111;
    }

    public InforesourceData(long id) {
        super(id);
    }


}
