package ru.taldelin.iacp.is.iacpaas.mas;

/**
 * Class for the special "void" message (signal)
 */
public final class VoidMessage extends Message {
	/**
	 * A signal with no payload; both superclass arguments are null.
	 */
	public VoidMessage(){
		super(null, null);
	}
}
