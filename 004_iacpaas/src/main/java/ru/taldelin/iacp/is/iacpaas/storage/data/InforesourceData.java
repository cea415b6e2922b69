/*
 * Holds one inforesource: its identity, a three-part version, type, section, creation, lifetime
 * and creator data, availability and description, Long-keyed maps of concepts and relations, its
 * axiom concept and its meta-inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

import java.util.Date;
import java.util.Map;

public final class InforesourceData extends FondObjectWithMetaInforesourceData {

    public long domainId;
    public String name;

    public short verPrimary;
    public short verSecondary;
    public short verTertiary;

    public short typeId;

    public long sectionId;

    public Date created;
    public long lifeTime;
    public long creator;

    public boolean isAvailable;
    public String description;

    public Map<Long, ConceptData> concepts;
    public Map<Long, RelationData> relations;
    
    public ConceptData axiom;
    public InforesourceData metaInforesource;
    
    public static final int CONCEPTS_MASK = 1;
    public static final int RELATIONS_MASK = 2;
    public static final int AXIOM_MASK = 4;
    public static final int PROPERTIES_MASK_EX = 8;

	public InforesourceData(long id) {
		super(id);
		// Assigns 1|2|4|8|0x8000 = 32783 to fullState, which is static and so shared by every
		// BaseData subclass.
		fullState = CONCEPTS_MASK | RELATIONS_MASK | AXIOM_MASK | PROPERTIES_MASK_EX | METAINFORESOURCE_MASK;
	}
}
