/*
 * Signals an error in the multi-agent subsystem, such as one raised by running a production block
 * on a work node; each constructor only hands its reason or cause to PlatformException.
 */
package ru.taldelin.iacp.is.iacpaas.mas.exceptions;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

/**
 * Ошибка мультиагентной подсистемы; конструкторы лишь передают причину в PlatformException.
 */
public class MasException extends PlatformException {

	private static final long serialVersionUID = 1L;

	public MasException() {
	}

	public MasException(String reason) {
		super(reason);
	}

	public MasException(Throwable cause) {
		super(cause);
	}

	public MasException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
