/*
 * Message asking a verifier to check an agent inforesource. setAgent stores the agent as an
 * "агент" link on the message generator, and getAgent follows that link back. The Creator
 * addresses either a given agent or, with no argument, the "Верификатор кода" agent in the core
 * section.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class VerifyAgentMessage extends Message {
    public static final String section = Names.CORE_SECTION_FULL_NAME;

    public VerifyAgentMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public VerifyAgentMessage setAgent(IInforesource agent) throws StorageException {
        // Returns this so creation and setup can be chained.
        msgGen().generateULink("агент", agent);
        return this;
    }

    public IInforesource getAgent() throws StorageException {
        return messageInforesource.gotoByMetaULink("агент").getInforesource();
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException {
            super(
                    rc,
                    section,
                    "Проверить агент"
            );
        }

        public VerifyAgentMessage create(AgentPtr agent) throws MasException {
            return (VerifyAgentMessage)createInt(agent);
        }

        public VerifyAgentMessage create() throws MasException {
            // Builds the receiver path from the core section name and "Верификатор кода".
            return (VerifyAgentMessage)createInt(Pathes.join(section, "Верификатор кода"));
        }
    }
}
