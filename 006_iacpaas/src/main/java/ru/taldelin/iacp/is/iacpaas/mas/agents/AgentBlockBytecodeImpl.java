/*
 * Answers both subnetwork-generation and subnetwork-processing requests with a fixed refusal text
 * instead of building or changing bytecode. Each runProduction overload wraps the incoming
 * message's abstract UI model in a UiBuildHelper, creates a reply through its matching result
 * creator, and attaches the refusal text to it. The static block hands the class to
 * describeAgentProductionsSimple once, when the class is loaded.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

/**
 * Агент, сборка байткода для блока с ручным указанием алгоритма.
 * Всегда возвращает сообщение об отказе,
 * предполагающее использование для загрузки байткода метавершины "загрузить"
 *
 */
public final class AgentBlockBytecodeImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(AgentBlockBytecodeImpl.class);

    public AgentBlockBytecodeImpl( IRunningService is, IInforesource inforesource) {
        super(is,inforesource);
    }

    /**
     * Result creator for the generation production; its only addition is the reply-message creator
     * below.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
        /**
         * Field initializers run after super(mas,is) returns, so the reply creator receives an
         * already constructed base ResultCreator.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new
                GenerateSubnetworkReplyMessage.Creator(this);

        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService is) throws MasException {
            super(mas,is);
        }
    }

    /**
     * Result creator for the processing production, mirroring the generation one.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new
                ProcessSubnetworkReplyMessage.Creator(this);

        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService is) throws MasException {
            super(mas,is);
        }
    }

    public void runProduction( GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc )
            throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // The reply data is tied to the incoming message itself, and the text tells the user to
        // load the bytecode through the 'load' metavertex.
        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface( msg, ui.text(
                "Создание байткода вручную не допускается - его необходимо загрузить (используйте метавершиной 'загрузить') или создать из исходного кода (недоступно в настоящий момент)"
        ));
    }

    public void runProduction( ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc )
            throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Unlike the generation reply, this one is tied to the message's concept rather than to
        // the message.
        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface( msg.getConcept(), ui.text(
                "Модификация байткода вручную не допускается - его новую версию необходимо загрузить (используйте метавершиной 'загрузить') или создать из исходного кода (недоступно в настоящий момент)"
        ));
    }
    static {
        // Runs once per class load, before any instance of the agent exists.
        describeAgentProductionsSimple(AgentBlockBytecodeImpl.class);
    }


}
