package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Исключение в обработке запросов/контекстов
 * Неожиданная ситуация при вычислении терма или формулы
 */
public class StorageContextAndQueryException extends StorageException {

	/**
	 * 'Серверное' сообщение к исключению
	 */
	public static final String description = "непредвиденная ситуация при вычислении терма или формулы";
	
	public StorageContextAndQueryException() {
		super();
	}

	public StorageContextAndQueryException(String reason) {
		super(reason);
	}

	/**
	 * An Exception argument binds to this overload rather than to the Throwable one, and both pass
	 * it straight to the StorageException constructor.
	 */
	public StorageContextAndQueryException(Exception e) {
		super(e);
	}

	public StorageContextAndQueryException(Throwable targetException) {
		super(targetException);
	}

	public StorageContextAndQueryException(String reason, Throwable e) {
		super(reason, e);
	}

}
