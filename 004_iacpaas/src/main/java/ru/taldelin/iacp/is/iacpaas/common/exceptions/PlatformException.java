/*
 * Checked exception for platform-level failures; its constructors only pass a message, a cause, or
 * both to Exception and add no state of their own.
 */
package ru.taldelin.iacp.is.iacpaas.common.exceptions;

public class PlatformException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PlatformException()
    {
        super();
    }

    public PlatformException(String rationale)
    {
        super(rationale);
    }

    /**
     * An Exception argument selects this overload at compile time rather than the Throwable one;
     * both forward the cause unchanged.
     */
    public PlatformException(Exception e) 
    {
    	super(e);
    }
    
    public PlatformException(Throwable targetException) 
    {
    	super(targetException);
    }
    
    public PlatformException(String message, Throwable cause) 
    {
    	super(message, cause);
    }
}
