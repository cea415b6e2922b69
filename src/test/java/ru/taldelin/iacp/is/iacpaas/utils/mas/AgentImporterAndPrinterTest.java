/*
 * Runs AgentImporterAndPrinter in a child JVM, requires it to exit with code 0 within the limit
 * passed to exitCode, and checks that its log has no exception and lists the two test agents with
 * their productions in the expected format.
 */
package ru.taldelin.iacp.is.iacpaas.utils.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * AgentImporterAndPrinter imports etc/inforesources/tests/test_agents.tb and prints every agent
 * with the identifiers of its productions.
 */
public class AgentImporterAndPrinterTest {

    @Test
    public void printsTestAgentsWithTheirProductions() throws Exception {
        // Try-with-resources closes the child JVM handle even when an assertion fails.
        try (ChildJvm p = new ChildJvm("ru.taldelin.iacp.is.iacpaas.utils.mas.AgentImporterAndPrinter")) {
            assertEquals(0, p.exitCode(90));
            String log = p.log();
            assertFalse(log, log.contains("Exception"));
            assertTrue(log, log.contains("Агент: Умножитель\n  Количество продукций: 2\n"
                    + "    Продукция 'Умножить'\n    Продукция 'Получить сумму'\n"));
            assertTrue(log, log.contains("Агент: Сумматор\n  Количество продукций: 1\n    Продукция 'Сложить'\n"));
        }
    }
}
