/*
 * Handles UI parameter messages for an edit/view JavaScript interface controller, taking over the
 * "callAgentDirect" action and passing every other action to the inherited runProduction. For that
 * action it keeps the incoming UI model, rejects the call when a solver without running services
 * is reported, and parses three numeric ids from the message. It then finds the target concept and
 * the agent's root, and prepares a GenerateSubnetworkIntMessage either by agent name or for a
 * newly created agent instance. Parse errors and failed lookups are answered with a JSON string
 * sent back to the sender, and each such branch stops the handler.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

public class MedJavaScriptInterfaceControllerTestAgentImpl extends
        EditViewJavaScriptInterfaceControllerAgentImpl {

    public static final Logger L = LoggerFactory
            .getLogger(MedJavaScriptInterfaceControllerTestAgentImpl.class);

    static {
        // Runs once at class load, passing this class to the inherited production description.
        describeAgentProductionsSimple(MedJavaScriptInterfaceControllerTestAgentImpl.class);
    }

    public MedJavaScriptInterfaceControllerTestAgentImpl(IRunningService runningService,
            IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    @Override
    public void runProduction(UiParamsMessage msg,
            EditViewHelper_Stem.UiParamsMessageResultCreator rc) throws PlatformException {
        // "act" takes priority. "action" is read only when "act" is absent, so a message carrying
        // both uses the "act" value.
        String action = msg.getParam("act");
        if (action == null) {
            action = msg.getParam("action");
        }

        if ("callAgentDirect".equals(action)) {
            IInforesource irUI = msg.getUIAbstractModel();
            // Must come before any reply, since each reply and the outgoing message read the UI
            // model back through loadUIAbstractModel().
            saveUIAbstractModel(irUI);
            // Replaces the inherited ui field so the texts built below belong to this message's UI
            // model.
            ui = new UiBuildHelper(irUI);

            String solver;
            // The assignment inside the test keeps the value for the window text; a null value
            // lets processing continue to the id parsing.
            if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
                rc.uiShowWindowResultMessage.create(rc.getSender(),
                        loadUIAbstractModel()).setInterface(
                        ui.text("У Вас отсутствуют запущенные сервисы для решателя \""
                                + solver + "\"."));
                return;
            }

            long conceptId;
            try {
                // The default "0" is used when cId is absent; a non-numeric value throws, and the
                // catch logs it with the action name and replies with the exception message.
                conceptId = Long.parseLong(msg.getParam("cId", "0"));
            } catch (Exception ex) {
                L.error(
                        "Ошибка при получении значения параметра cId для action="
                                + action, ex);

                rc.uiReturnStringResultMessage.create(rc.getSender(),
                        loadUIAbstractModel()).setResult(
                        asJson("Ошибка при получении значения параметра cId для action="
                                + action + ": " + ex.getMessage(), false));
                return;
            }

            IConceptInt concept = getConcept(conceptId);

            // A null lookup result skips all further parsing and ends with the "cId not found"
            // reply in the last else branch.
            if (concept != null) {

                long metaRelationId;
                try {
                    // Parsed the same way as cId, with "0" as the default and a JSON error reply
                    // on a value that is not a number.
                    metaRelationId = Long.parseLong(msg.getParam("mrId", "0"));
                } catch (Exception ex) {
                    L.error(
                            "Ошибка при получении значения параметра mrId для action="
                                    + action, ex);

                    rc.uiReturnStringResultMessage.create(rc.getSender(),
                            loadUIAbstractModel()).setResult(
                            asJson("Ошибка при получении значения параметра mrId для action="
                                    + action + ": " + ex.getMessage(), false));
                    return;
                }

                long agentId;
                try {
                    // The agent id names a concept, not an instance: it is resolved with
                    // getConcept just like cId.
                    agentId = Long.parseLong(msg.getParam("agentId", "0"));
                } catch (Exception ex) {
                    L.error(
                            "Ошибка при получении значения параметра agentId для action="
                                    + action, ex);

                    rc.uiReturnStringResultMessage.create(rc.getSender(),
                            loadUIAbstractModel()).setResult(
                            asJson("Ошибка при получении значения параметра agentId для action="
                                    + action + ": " + ex.getMessage(), false));
                    return;
                }

                IConceptInt agentRoot = getConcept(agentId);
                // When no concept exists for agentId, the sender gets a JSON reply and no
                // GenerateSubnetworkIntMessage is built.
                if (agentRoot != null) {

                    // The cast to IInforesourceInt is what gives access to getRoot(), which the
                    // local data structure check below uses.
                    IInforesourceInt agentIr = (IInforesourceInt) agentRoot
                            .getInforesource();
                    String agentName = FundUtils
                            .getInforesourceFullName(agentIr);

                    L.info("Отправляю сообщение по шаблону GenerateSubnetworkMessage внешнему агенту "
                            + agentName);

                    GenerateSubnetworkIntMessage gsm;

                    // an agent without a local data structure is addressed by name, otherwise a new instance is created
                    if (agentIr.getRoot().getDirectSuccessor(
                            "локальная структура данных") == null) {

                        gsm = new GenerateSubnetworkIntMessage(
                                rc.generateSubnetworkResultMessage.create(
                                        agentName).getInforesource(), mas);
                    } else {
                        // A new instance is created on each such call, and the message is
                        // addressed to that instance pointer rather than to the agent name.
                        AgentPtr agentInst = createAgentInstance(agentName);

                        gsm = new GenerateSubnetworkIntMessage(
                                rc.generateSubnetworkResultMessage.create(
                                        agentInst).getInforesource(), mas);
                    }

                    // The same concept fills both of the first two arguments, followed by the mrId
                    // value; the UI model saved at the start is attached last.
                    gsm.setData(concept, concept, metaRelationId)
                            .setUIAbstractModel(loadUIAbstractModel());
                } else {
                    // Reached when agentId was absent, and so looked up as 0, or matched no
                    // concept.
                    rc.uiReturnStringResultMessage.create(rc.getSender(),
                            loadUIAbstractModel()).setResult(
                            asJson(
                                    "Не найден параметр agentId или не удалось получить его значение для action="
                                            + action, false));
                }
            } else {
                // Reached when the cId lookup gave null.
                rc.uiReturnStringResultMessage.create(rc.getSender(),
                        loadUIAbstractModel()).setResult(
                        asJson(
                                "Не найден параметр cId или не удалось получить его значение для action="
                                        + action, false));
            }
        } else
            super.runProduction(msg, rc);
    }

}
