package ru.taldelin.iacp.is.iacpaas;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.FundBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;

/**
 * NodeStarter starts the node set over the services left running in the cache folder and waits
 * until they end: here a service run in this JVM without any launcher (its InitMessage still in
 * the queue) is resumed and carried to its end by NodeStarter in a child JVM (on one work node, as
 * in IntegrationAgentsTest).
 */
public class NodeStarterTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/integration_agents_tests.irs";
    private static final String SERVICE = "1 | Тестовая предметная область / Тестовый раздел / Сумма и произведение";

    @Test
    public void resumesAndFinishesTheRunningService() throws Exception {
        File cache = Files.createTempDirectory("iacpaas-nodestarter").toFile();
        try {
            WholeSystemBootstrapper.bootstrap("NodeStarterTest", new String[]{"-d", cache.getPath(), "-z", BUNDLE});
            try {
                MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
                IService service = IacpaasToolboxImpl.get().service().getService(SERVICE);
                IConcept user = IacpaasToolboxImpl.get().service().getUser(SERVICE);
                mas.grantAccessToServiceAndComponents(user, service);
                SystemAgentToMasFacetImplBridge.runService(mas, service, user, null);
            } finally {
                WholeSystemBootstrapper.unBootstrap();
            }

            try (ChildJvm node = new ChildJvm("ru.taldelin.iacp.is.iacpaas.NodeStarter", "-d", cache.getPath(), "--work-node-count", "1")) {
                int code = node.exitCode(90);
                assertEquals(node.log(), 0, code);
            }

            FundBootstrapper.bootstrap("NodeStarterTest", new String[]{"-d", cache.getPath()});
            try {
                assertEquals(21L, (long) IacpaasToolboxImpl.get().storage()
                        .getInforesource("Тестовая предметная область/Тестовый раздел/Тестовая выходная теория")
                        .getRoot().getSuccessor("res").getDirectSuccessors()[0].getValue());
            } finally {
                StorageBootstrapper.unBootstrap();
            }
        } finally {
            FileUtils.deleteDirectory(cache);
        }
    }
}
