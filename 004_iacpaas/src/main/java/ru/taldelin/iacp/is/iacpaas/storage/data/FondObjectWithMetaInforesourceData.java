/*
 * Adds to the base a meta-inforesource id, which starts at the Long.MIN_VALUE sentinel until
 * determined, and a reference to an InforesourceData.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

public class FondObjectWithMetaInforesourceData extends BaseData {

    public long metaInforesourceId = ID_NOT_DETERMINED_YET;

    public static final int METAINFORESOURCE_MASK = 0x8000;

    public static final long ID_NOT_DETERMINED_YET = Long.MIN_VALUE;

    public FondObjectWithMetaInforesourceData(long id) {
        super(id);
    }

    public InforesourceData inforesource;
}
