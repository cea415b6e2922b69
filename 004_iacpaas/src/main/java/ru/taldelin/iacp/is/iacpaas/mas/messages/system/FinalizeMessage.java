package ru.taldelin.iacp.is.iacpaas.mas.messages.system;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Финализирующее сообщение
 * <br>
 */
public class FinalizeMessage
		extends Message{

	/**
	 * Private, so only this class and its Creator build paths from it; create() appends the sender
	 * agent to it.
	 */
	private static final String section = Pathes.join(
			"\u041f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0430 IACPaaS",
			"\u042f\u0434\u0440\u043e \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u044b"
		                                                 );

	public FinalizeMessage(IInforesource messageInforesource, MasFacet mas){
		super(messageInforesource, mas);
	}

	/**
	 * Создатель сообщений FinalizeMessage.
	 */
	public static final class Creator
			extends Message.Creator{

		/**
		 * Создатель сообщений FinalizeMessage.
		 * @param rc {@link ResultCreator} для создания результата
		 * @throws MasException ошибка во время работы мультиагентной системы
		 */
		public Creator(ResultCreator rc) throws MasException{
			// Passes the same section that create() uses as the prefix of the default sender path.
			super(rc, section,
					"\u0424\u0438\u043d\u0430\u043b\u0438\u0437\u0438\u0440\u0443\u044e\u0449\u0435\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
		}

		/**
		 * Создать сообщение
		 * @return {@link FinalizeMessage} сообщение
		 * @throws MasException ошибка во время работы мультиагентной системы
		 */
		public FinalizeMessage create() throws MasException{
			// The sender is always the same fixed agent under section; this creator offers no
			// other sender.
			return (FinalizeMessage)createInt(Pathes.join(section,
					"\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0439 \u0410\u0433\u0435\u043d\u0442"));
		}
	}
}
