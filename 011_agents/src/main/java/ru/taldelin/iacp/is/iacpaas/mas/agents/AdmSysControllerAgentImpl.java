/*
 * Answers UI parameter messages for the administration system: the "action" parameter chooses
 * either a built-in "checkMas" health reply or a sub-controller found by scanning its package for
 * AdmSysSubController subtypes. A fresh sub-controller is built for each message and gets the same
 * parsed message and result creator. When nothing handles the action, a show-window reply explains
 * why, based on session state and extra parameters. The nested ResultCreator classes declare which
 * reply message kinds each production can create.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.lang.reflect.Constructor;
import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.AdmSysSubController;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnJsonMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

/**
 * <p>basic suggestion: there must be no state for {@code AdmSysSubController}s
 * so each action is performed always in consistent state</p>
 */
public final class AdmSysControllerAgentImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(AdmSysControllerAgentImpl.class);

    static {
        describeAgentProductionsSimple(AdmSysControllerAgentImpl.class);
    }

    public AdmSysControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator for UiParamsMessage productions. runProduction uses its string and
     * show-window creators directly and passes the whole object to the chosen sub-controller,
     * which may use any of the three.
     */
    public static final class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public final UiReturnStringMessage.Creator uiReturnStringResultMessage = new UiReturnStringMessage.Creator(this);
        public final UiReturnJsonMessage.Creator uiReturnJsonResultMessage = new UiReturnJsonMessage.Creator(this);

        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * These three creators mirror the one above for other incoming message kinds, each exposing
     * only the reply creators listed as fields.
     */
    public static final class ServiceIsRunningMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public final UiReturnJsonMessage.Creator uiReturnJsonResultMessage = new UiReturnJsonMessage.Creator(this);

        public ServiceIsRunningMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public static final class ServiceHasFinishedMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public final UiReturnJsonMessage.Creator uiReturnJsonResultMessage = new UiReturnJsonMessage.Creator(this);

        public ServiceHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    public static final class ShowFailureMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);

        public ShowFailureMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Either answers "checkMas" itself or hands the message to the first sub-controller that
     * accepts the action. productionWorked stays false only when no handler ran, which triggers
     * the fallback window.
     */
    public void runProduction(UiParamsMessage message, UiParamsMessageResultCreator resultCreator) throws Exception {
        UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

        // A missing action yields null; "checkMas".equals(null) is false, so the null is passed to
        // each sub-controller's hasAction.
        String action = msg.getParam("action");
        boolean productionWorked = false;
        if ("checkMas".equals(action)) {
            UiReturnStringMessage uimsg = resultCreator.uiReturnStringResultMessage.create(
                    resultCreator.getSender(), msg.getUIAbstractModel()
            );
            // A fixed string reply that lets callers confirm the agent system is answering,
            // without touching any sub-controller.
            uimsg.setResult("MAS_OK");
            productionWorked = true;
        } else {
            Reflections ref;
            // The Reflections scan runs under the shared Cache.refLock, so concurrent requests
            // build their scanners one at a time.
            synchronized (Cache.refLock) {
                ref = new Reflections(AdmSysSubController.class.getPackage().getName());
            }
            // The result is a Set with no declared order, so if two subtypes accept the same
            // action, which one runs is not fixed.
            Set<Class<? extends AdmSysSubController>> subTypes = ref.getSubTypesOf(AdmSysSubController.class);

            // a fresh sub-controller is created for each candidate; the first one handling the action runs it
            findSubcontr:
            for (Class<? extends AdmSysSubController> subType : subTypes) {
                // Each subtype must have a public (IRunningService, IInforesource) constructor;
                // otherwise getConstructor throws and the exception leaves runProduction before
                // later candidates are tried.
                Constructor constructor = subType.getConstructor(IRunningService.class, IInforesource.class);
                AdmSysSubController subController = (AdmSysSubController)
                        constructor.newInstance(runningService, getAgentInforesource());
                // Candidates that decline the action are built and then dropped, so construction
                // should stay cheap and free of side effects.
                if (!subController.hasAction(action)) continue;
                subController.runProduction(msg, resultCreator);
                productionWorked = true;
                break findSubcontr;
            }
        }

        // Not reached after "checkMas" or after any sub-controller ran, even one that produced no
        // reply.
        if (!productionWorked) {
            UiShowWindowMessage uimsg = resultCreator.uiShowWindowResultMessage.create(
                    resultCreator.getSender(), msg.getUIAbstractModel()
            );
            // The anonymous check comes first: such users get the session-expired text whatever
            // the other parameters say.
            if (msg.isAnonimous()) {
                uimsg.setInterface(ui.text("Время Вашей сессии истекло или сессия не была начата."));
            } else {
                String solver;
                // The no-running-services parameter is checked before no-solver-found, so if both
                // are set only the first is reported, with its value quoted as the solver name.
                if ((solver = msg.getParam("no-running-services-with-this-solver")) != null) {
                    uimsg.setInterface(ui.text("У Вас отсутствуют запущенные сервисы для решателя '"+solver+"'."));
                } else if ((solver = msg.getParam("no-solver-found")) != null) {
                    uimsg.setInterface(ui.text("Не найден решатель '"+solver+"'."));
                } else {
                    // The raw action is joined into the text, so a missing parameter shows as
                    // "null".
                    uimsg.setInterface(ui.text("ОШИБКА: Неожиданное значение параметра action: " + action));
                }
            }
        }
    }
}
