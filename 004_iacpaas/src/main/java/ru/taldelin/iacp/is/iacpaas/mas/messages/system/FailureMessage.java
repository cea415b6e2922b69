package ru.taldelin.iacp.is.iacpaas.mas.messages.system;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Сообщение о сбое.<br>
 */
public final class FailureMessage
		extends Message {

	/**
	 * Builds a wrapper around an existing message inforesource; nothing is written here.
	 */
	public FailureMessage(IInforesource messageInforesource, MasFacet mas){
		super(messageInforesource, mas);
	}

	/**
	 * Установить информацию о сбое
	 * @param failureInfo {@link String} информация о сбое
	 * @return {@link FailureMessage} результирующее сообщение
	 */
	public FailureMessage setFailureInfo(String failureInfo)
			throws StorageException {
		// Stores the text under the same meta name that getFailureInfo reads. Returns this for
		// chaining.
		msgGen().generateWithValue("\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e \u0441\u0431\u043e\u0435", failureInfo);
		return this;
	}

	/**
	 * Получить информацию о сбое.
	 * @return информация о сбое
	 * @throws StorageException ошибка при работе с фондом
	 */
	public String getFailureInfo()
			throws StorageException {
		// The cast assumes the stored value is a String, as setFailureInfo writes it; any other
		// value throws ClassCastException.
		return (String)messageInforesource.gotoByMeta("\u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e \u0441\u0431\u043e\u0435").getValue();
	}

	/**
	 * Установить класс полномочий
	 * @param authorityRoot класс полномочий
	 * @return {@link FailureMessage} результирующее сообщение
	 */
	public FailureMessage setAuthorityRoot(IConcept authorityRoot)
			throws StorageException {
		msgGen().generateULink("\u043f\u043e\u043b\u043d\u043e\u043c\u043e\u0447\u0438\u0435", authorityRoot);
		return this;
	}

	/**
	 * Получить класс полномочий. Получение осуществляется путём перехода по
	 * u-связи <b>"полномочие"</b>.
	 * @return класс полномочий
	 * @throws StorageException ошибка при работе с фондом
	 */
	public IConcept getAuthorityRoot()
			throws StorageException{
		// Uses the same u-link name as setAuthorityRoot; both strings must stay identical.
		return messageInforesource.goToULink("\u043f\u043e\u043b\u043d\u043e\u043c\u043e\u0447\u0438\u0435");
	}

}
