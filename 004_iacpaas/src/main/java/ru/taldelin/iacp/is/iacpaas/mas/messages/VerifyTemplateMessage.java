package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Сообщение - запрос на проверку шаблона (шаблон прикрепляется по u-связи "шаблон").<br>
 */
public class VerifyTemplateMessage
		extends Message{

	/**
	 * Имя секции для данного сообщения
	 */
	public static final String section = Names.CORE_SECTION_FULL_NAME;

	/**
	 * Сообщение - запрос на проверку шаблона (шаблон прикрепляется по u-связи "шаблон").
	 * @param messageInforesource {@link IInforesource}
	 */
	public VerifyTemplateMessage(IInforesource messageInforesource, MasFacet mas){
		// Built only from an existing message inforesource and its multi-agent facade;
		// Creator.create() is the usual way to get a new one.
		super(messageInforesource, mas);
	}


	/**
	 * Указать шаблон, использующийся для проверки.<br>
	 * В данном методе происходит установка u-связи "шаблон".
	 * @param template {@link IInforesourceInt} шаблон
	 * @return {@link VerifyTemplateMessage} результирующее сообщение
	 */
	public VerifyTemplateMessage setMessageTemplate(IInforesourceInt template) throws StorageException{
		// Uses the same link name that getMessageTemplate reads back, so the two strings must
		// change together. Returns this so calls can be chained.
		msgGen().generateULink("\u0448\u0430\u0431\u043b\u043e\u043d", template);
		return this;
	}

	/**
	 * Получить шаблон, использующийся для проверки.<br>
	 * Получается по мета-связи "шаблон".
	 * @return {@link IInforesource} шаблон
	 * @throws StorageException ошибка при работе с фондом
	 */
	public IInforesource getMessageTemplate()
			throws StorageException{
		// Resolves the linked concept and then its inforesource, so the caller gets the whole
		// template and not only its axiom.
		return messageInforesource.gotoByMetaULink("\u0448\u0430\u0431\u043b\u043e\u043d").getInforesource();
	}

	/**
	 * Создатель сообщений VerifyTemplateMessage.
	 */
	@SuppressWarnings("ClassHasNoToStringMethod")
	public static final class Creator
			extends Message.Creator {

		/**
		 * Создатель сообщений VerifyTemplateMessage.
		 * @param rc {@link ResultCreator} для создания результата
		 * @throws MasException ошибка во время работы мультиагентной системы
		 */
		public Creator(ResultCreator rc) throws MasException{
			// The section and message name passed here identify which message kind this creator
			// produces.
			super(rc, section,
					"\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0448\u0430\u0431\u043b\u043e\u043d");
		}

		/**
		 * Создать сообщение
		 * @param fromAgent {@link AgentPtr} ссылка на агента
		 * @return {@link VerifyTemplateMessage} сообщение
		 * @throws MasException ошибка во время работы мультиагентной системы
		 */
		public VerifyTemplateMessage create(AgentPtr fromAgent) throws MasException{
			// createInt must yield a VerifyTemplateMessage for this creator, or the cast throws
			// ClassCastException.
			return (VerifyTemplateMessage)createInt(fromAgent);
		}

		/**
		 * Создать сообщение с содержимым, сгенерированным по умолчанию
		 * @return {@link VerifyTemplateMessage} сообщение
		 * @throws MasException ошибка во время работы мультиагентной системы
		 */
		public VerifyTemplateMessage create() throws MasException{
			// The default sender is a fixed agent path under section, built with Pathes.join.
			return (VerifyTemplateMessage)createInt(Pathes.join(section,
					"\u0412\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440 \u043a\u043e\u0434\u0430"));
		}
	}
}
