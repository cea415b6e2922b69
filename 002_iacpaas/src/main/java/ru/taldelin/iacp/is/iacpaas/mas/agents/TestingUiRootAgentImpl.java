/*
 * Test agent for a smoke test of the UI facade service. On the service's init message it only
 * writes a debug line saying the service has started. The static block registers the production,
 * and its result creator declares no Creator fields, so the production emits no messages.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/***
 * Тестовый агент для smoke-теста сервиса-UI-фасада.
 */
public class TestingUiRootAgentImpl extends Agent {

    static {
        // аннотации агента
        describeAgentProductionsSimple(TestingUiRootAgentImpl.class);
    }

    public TestingUiRootAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    //
    // Создатели результатов
    //

    public static final class InitMessageResultCreator extends ResultCreator {
        public InitMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    //
    // продукции
    //

    public void runProduction(InitMessage msg, InitMessageResultCreator rc) throws PlatformException {
        debug("Сервис запустился");
    }
}
