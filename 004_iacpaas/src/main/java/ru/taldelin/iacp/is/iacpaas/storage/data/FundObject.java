/*
 * Keeps the same id-keyed loading bookkeeping as the data base class, but marks both loading bit
 * sets transient, so serialization leaves them out.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

public abstract class FundObject {

    public final long id;

    public FundObject(long id) {
        this.id = id;
    }

    public void optimize() {
    }

    @Override
    public int hashCode() {
        return (int)(id ^ (id >>> 32));
    }

    private transient int fullLoadingState = 0;
    private transient int partialLoadingState = 0;

    public static int fullState = 0;

    public void markFullLoaded(int mask) {
        fullLoadingState |= mask;
    }

    public void markPartialLoaded(int mask) {
        partialLoadingState |= mask;
    }

    public boolean isFullLoaded(int mask) {
        return (fullLoadingState & mask) != 0;
    }

    public boolean isPartialLoaded(int mask) {
        // Full loading implies partial: a bit set only by markFullLoaded still reports as
        // partially loaded.
        return ((partialLoadingState & mask) != 0) || ((fullLoadingState & mask) != 0);
    }
}
