/*
 * A narrower StorageGenerateException for link generation. Its constructors mirror the parent's
 * and pass a message, a cause, or both straight through to it.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions;

public class StorageGenerateLinkException extends StorageGenerateException {
    public StorageGenerateLinkException() {
    }

    public StorageGenerateLinkException(String message) {
        super(message);
    }

    public StorageGenerateLinkException(Exception e) {
        super(e);
    }

    public StorageGenerateLinkException(Throwable targetException) {
        super(targetException);
    }

    public StorageGenerateLinkException(String reason, Exception e) {
        super(reason, e);
    }
}
