package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исключение, возникающее, если для кэша используется слишком много памяти.
 * Данное исключение не должно приходить наружу, а быть перехвачено и обработано внутри кода ядра или выброшено
 * в нём ещё раз, но уже с обработанной причиной (в случае если очистка кэша ничего не дала).
 */
public class StorageOverQuotaException extends CacheException {

    /**
     * Создаёт новое исключение без конкретной причины и информационного сообщения, а также без исключения-причины.
     */
    public StorageOverQuotaException() {
        // Per the Javadoc, this exception must be caught inside the core. It may be rethrown only
        // if clearing the cache did not help. The class is not final, so a catch of it also
        // catches any subclasses.
        super();
    }

    /**
     * Создаёт новое исключение с определённым информационным сообщением, но без исключения-причины.
     * {@code message} может быть {@code null}.
     *
     * @param message Информационное сообщение с описанием исключения или его причины.
     */
    public StorageOverQuotaException(String message) {
        super(message);
    }


    /**
     * Создаёт новое исключение с исключением-причиной и сообщением по умолчанию, на основе сообщения
     * исключения-причины.
     */
    public StorageOverQuotaException(Exception exception) {
        // An argument whose static type is Exception binds to this overload. A wider Throwable
        // binds to the next one.
        super(exception);
    }

    /**
     * Создаёт новое исключение с исключением-причиной и сообщением по умолчанию, на основе сообщения
     * исключения-причины.
     */
    public StorageOverQuotaException(Throwable targetException) {
        super(targetException);
    }

    /**
     * Создаёт новое исключение с определённым информационным сообщением, а также с исключением-причиной.
     * И сообщение, и исключение-причина могут быть {@code null}.
     */
    public StorageOverQuotaException(String reason, Exception reasonException) {
        // The cause here must be an Exception. There is no message-plus-Throwable form.
        super(reason, reasonException);
    }
}
