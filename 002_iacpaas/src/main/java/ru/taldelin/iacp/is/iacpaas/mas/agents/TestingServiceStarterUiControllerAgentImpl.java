/*
 * Test agent that acts as a service controller: it answers UI parameter messages with a window and
 * can ask the platform to run another service. The static block registers the runProduction
 * methods. Each production is paired with a result-creator class whose Creator fields are the
 * messages it may emit. For a UiParamsMessage it first creates a show-window reply, then chooses
 * that reply's content from the request parameters. Notifications that a service is running are
 * accepted and ignored.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.RunServiceMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceIsRunningMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

/***
 * Тестовый агент, который работает как контроллер сервиса
 * для тестирования использования UI.
 */
public class TestingServiceStarterUiControllerAgentImpl extends Agent {

    static {
        // аннотации агента
        describeAgentProductionsSimple(TestingServiceStarterUiControllerAgentImpl.class);
    }

    public TestingServiceStarterUiControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    //
    // Создатели результатов
    //

    public static final class UiParamsMessageResultCreator extends ResultCreator {
        /**
         * Used in every branch of the UiParamsMessage production to carry the rendered interface
         * back to the sender.
         */
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        /**
         * Used only in the run-service branch to ask the platform to start the named service.
         */
        public final RunServiceMessage.Creator runServiceResultMessage = new RunServiceMessage.Creator(this);
        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    // результат обработки сообщения ServiceIsRunningMessage
    public static final class ServiceHasRunnedMessageResultCreator extends ResultCreator {
        public ServiceHasRunnedMessageResultCreator(MasFacet mas, IRunningService runningService) {
            super(mas, runningService);
        }
    }

    //
    // продукции
    //

    public void runProduction(ServiceIsRunningMessage msg, ServiceHasRunnedMessageResultCreator rc) throws PlatformException {
        // ничего не делает
    }

    public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {
        UiShowWindowMessage res = rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel());
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        String param;
        // Parameters are checked in a fixed order, so a no-running-services notice wins over
        // run-service. With neither present, the start screen offers a link whose parameters send
        // run-service with a fixed service path, and clicking it leads into the second branch.
        if ((param = msg.getParam("no-running-services-with-this-solver")) != null) {
            res.setInterface(ui.text("У Вас отсутствуют запущенные сервисы для решателя \"" + param + "\"."));
        } else if ((param = msg.getParam("run-service")) != null) {
            // The service path comes straight from the request. The window only asks the user to
            // reload the page; this reply does not show the new service.
            rc.runServiceResultMessage.create().setService(param);
            res.setInterface(ui.text("Сервис запущен; перезагрузите страницу браузера для отображения"));
        } else {
            // начальный экран
            res.setInterface(ui.link("Запустить сервис", ui.params("run-service", "0|Тестовая предметная область / Тестовая папка")));
        }
    }
}
