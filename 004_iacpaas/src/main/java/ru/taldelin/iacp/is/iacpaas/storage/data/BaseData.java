/*
 * Base for stored objects keyed by a final long id. Each object records which field groups are
 * fully or partially loaded by OR-ing bit masks into two ints.
 */
package ru.taldelin.iacp.is.iacpaas.storage.data;

public abstract class BaseData {

	public final long id;
	
	public BaseData(long id) {
		this.id = id;
	}

	public void optimize() {
	}
	
	@Override
	public int hashCode() {
		return (int)(id ^ (id >>> 32));
	}

	private int partialLoadingState = 0;
	private int fullLoadingState = 0;

	public static int fullState = 0;
	
	public void markFullLoaded(int loadingFieldMask) {
		fullLoadingState |= loadingFieldMask;
	}

	public void markPartialLoaded(int loadingFieldMask) {
		partialLoadingState |= loadingFieldMask;
	}
	
	public boolean isFullLoaded(int loadingFieldMask) {
		// True when any bit of the mask is set, not only when all are: state 2 with mask 6 gives
		// true.
		return (fullLoadingState & loadingFieldMask) != 0;
	}
	
	public boolean isPartialLoaded(int loadingFieldMask) {
		return ((partialLoadingState & loadingFieldMask) != 0) || ((fullLoadingState & loadingFieldMask) != 0);
	}
}
