/*
 * Base of ConceptData and RelationData, which belong to one inforesource. The hash mixes both ids,
 * so id 5 in resource 3 hashes to 5 ^ 3 = 6.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

public abstract class InforesourceObjectData extends FondObjectWithMetaInforesourceData {

    public long inforesourceId;

    public InforesourceObjectData(long id, long inforesourceId) {
        super(id);
        this.inforesourceId = inforesourceId;
    }

    @Override
    public final int hashCode() {
        int hashId = super.hashCode();
        int resId = (int)(inforesourceId ^ (inforesourceId >>> 32));
        return hashId ^ resId;
    }
}
