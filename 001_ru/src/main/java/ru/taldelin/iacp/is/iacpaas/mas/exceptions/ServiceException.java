package ru.taldelin.iacp.is.iacpaas.mas.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

/**
 * Ошибка запуска или работы сервиса. Своего состояния не имеет: каждый конструктор только
 * передаёт причину в PlatformException.
 */
public class ServiceException extends PlatformException {

	public ServiceException() {
	}

	public ServiceException(String reason) {
		super(reason);
	}

	public ServiceException(Exception e) {
		super(e);
	}

	public ServiceException(Throwable targetException) {
		super(targetException);
	}

	public ServiceException(String reason, Throwable e) {
		super(reason, e);
	}

}
