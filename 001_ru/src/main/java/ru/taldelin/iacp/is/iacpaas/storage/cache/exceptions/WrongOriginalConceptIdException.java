package ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions;

/**
 * Исключение, возникающее при попытке создать поток-слушатель для сортированного набора отношений концепта, которое,
 * хоть и соответствует типу данных, но не соответствует набору правил для него. Например, в случае создания для одно-
 * направленного набора, вдали от идентификатора концепта, {@code conceptId}.
 */
public class WrongOriginalConceptIdException extends CacheException {

    /**
     * Создаёт новое исключение без конкретной причины и информационного сообщения, а также без исключения-причины.
     */
    public WrongOriginalConceptIdException() {
        // The class is not final and delegates to CacheException. Per the Javadoc, it is thrown
        // when a listener for a sorted relation set is created for a concept that matches the data
        // type but breaks the set's rules.
        super();
    }

    /**
     * Создаёт новое исключение с определённым информационным сообщением, но без исключения-причины.
     * {@code message} может быть {@code null}.
     *
     * @param message Информационное сообщение с описанием исключения или его причины.
     */
    public WrongOriginalConceptIdException(String message) {
        super(message);
    }


    /**
     * Создаёт новое исключение с определённым информационным сообщением, а также с исключением-причиной.
     * И сообщение, и исключение-причина могут быть {@code null}.
     */
    public WrongOriginalConceptIdException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Создаёт новое исключение с исключением-причиной и сообщением по умолчанию, на основе сообщения
     * исключения-причины.
     */
    public WrongOriginalConceptIdException(Throwable cause) {
        super(cause);
    }
}
