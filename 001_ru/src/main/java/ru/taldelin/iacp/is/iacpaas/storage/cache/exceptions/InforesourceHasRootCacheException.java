package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исключение, возникающее, если метод был вызван для концепта, являющегося корневым для
 * Инфоресурса, для которого по таким объектам ведётся аккуратное кэширование. Данное исключение возникает
 * в тех случаях, когда Инфоресурс ещё полноценно не загружен в кэш, а запрашиваемый корень уже загружен.
 * Запросив метод ещё раз, но уже для полностью загруженного кэша Инфоресурса, мы получим запрашиваемый
 * результат безошибочно.
 */
public final class InforesourceHasRootCacheException extends CacheException {

    /**
     * Создаёт новое исключение без конкретной причины и информационного сообщения, а также без исключения-причины.
     */
    public InforesourceHasRootCacheException() {
        // This condition is transient. Per the Javadoc, it arises only while the inforesource is
        // not yet fully cached but its root already is. Repeating the call after loading finishes
        // gives the result without this exception.
        super();
    }

    /**
     * Создаёт новое исключение с определённым информационным сообщением, но без исключения-причины.
     * {@code message} может быть {@code null}.
     *
     * @param message Информационное сообщение с описанием исключения или его причины.
     */
    public InforesourceHasRootCacheException(String message) {
        super(message);
    }


    /**
     * Создаёт новое исключение с определённым информационным сообщением, а также с исключением-причиной.
     * И сообщение, и исключение-причина могут быть {@code null}.
     */
    public InforesourceHasRootCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Создаёт новое исключение с исключением-причиной и сообщением по умолчанию, на основе сообщения
     * исключения-причины.
     */
    public InforesourceHasRootCacheException(Throwable cause) {
        super(cause);
    }

}
