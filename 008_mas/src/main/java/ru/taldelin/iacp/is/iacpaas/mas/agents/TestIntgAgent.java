/*
 * Package-private abstract base shared by the integration test agents here; it adds nothing beyond
 * forwarding both constructor arguments to Agent.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Базовый класс тестовых агентов для интеграционных тестов
 */
abstract class TestIntgAgent extends Agent {
    public TestIntgAgent(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }
}
