/*
 * Defines a final message kind, messageName in section, that carries no content: only its kind and
 * recipient matter. Creator.create(agentName) builds one for the named agent and the constructor
 * wraps an existing message inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

public final class WhatInBlackBoxMessage extends Message {
	public static final String section   = Names.TEST_SECTION_FULL_NAME;
	public static final String messageName = "Что в чёрном ящике";

	public static final class Creator extends Message.Creator {
		public Creator(ResultCreator rc) throws MasException {
			super(rc, section, messageName);
		}

		/**
		 * The cast to this type throws ClassCastException if createInt returns another Message
		 * type.
		 */
		public WhatInBlackBoxMessage create(String agentName) throws MasException {
			return (WhatInBlackBoxMessage) createInt(agentName);
		}
	}

	public WhatInBlackBoxMessage(IInforesource messageInforesource, MasFacet mas) {
		super(messageInforesource, mas);
	}
}
