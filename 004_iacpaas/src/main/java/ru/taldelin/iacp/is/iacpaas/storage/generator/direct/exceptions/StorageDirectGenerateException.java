/*
 * Signals a rejected direct-generation step, such as a relation from a terminal concept or a
 * disallowed specifier. All constructors except the no-argument one forward a message, a cause, or
 * both unchanged to StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage.generator.direct.exceptions;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class StorageDirectGenerateException extends StorageException {
    public StorageDirectGenerateException() {
    }

    public StorageDirectGenerateException(String message) {
        super(message);
    }

    public StorageDirectGenerateException(Exception e) {
        super(e);
    }

    public StorageDirectGenerateException(Throwable targetException) {
        super(targetException);
    }

    public StorageDirectGenerateException(String reason, Exception e) {
        super(reason, e);
    }
}
