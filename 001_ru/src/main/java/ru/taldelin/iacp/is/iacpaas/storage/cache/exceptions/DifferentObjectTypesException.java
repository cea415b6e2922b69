package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исключение, возникающее, если ссылка на существующий кэшированный объект
 * указывает на объект другого, а не запрашиваемого типа.
 */
public final class DifferentObjectTypesException extends CacheException {

    /**
     * Создаёт новое исключение без конкретной причины и информационного сообщения, а также без исключения-причины.
     */
    public DifferentObjectTypesException() {
        // All constructors only pass their arguments to CacheException. The class is final, so a
        // catch of this type never sees a subclass.
        super();
    }

    /**
     * Создаёт новое исключение с определённым информационным сообщением, но без исключения-причины.
     * {@code message} может быть {@code null}.
     *
     * @param message Информационное сообщение с описанием исключения или его причины.
     */
    public DifferentObjectTypesException(String message) {
        // The message may be null.
        super(message);
    }


    /**
     * Создаёт новое исключение с определённым информационным сообщением, а также с исключением-причиной.
     * И сообщение, и исключение-причина могут быть {@code null}.
     */
    public DifferentObjectTypesException(String message, Throwable cause) {
        // Both the message and the cause may be null.
        super(message, cause);
    }

    /**
     * Создаёт новое исключение с исключением-причиной и сообщением по умолчанию, на основе сообщения
     * исключения-причины.
     */
    public DifferentObjectTypesException(Throwable cause) {
        // Per the Javadoc, the default message is built from the cause's message.
        super(cause);
    }

}
