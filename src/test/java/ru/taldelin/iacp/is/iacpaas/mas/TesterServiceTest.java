package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.FundBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;

/**
 * TesterStarter runs the agent tester ("Тестировщик агентов") over the bundle's test set of the
 * adding agent: each test's input message is run through the tested agent by the system agent, its
 * outputs are compared with the expected messages, and the report records each run. The test
 * whose expected sum is wrong is reported as failed; the service itself ends normally, so the
 * program exits 0 (only a failure of a production block of the root service ends it with 1).
 */
public class TesterServiceTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/tester_tests.irs";

    @Test
    public void testerComparesOutputsAndReportsTheFailingTest() throws Exception {
        File cache = Files.createTempDirectory("iacpaas-tester").toFile();
        try {
            try (ChildJvm t = new ChildJvm("ru.taldelin.iacp.is.iacpaas.TesterStarter", "-d", cache.getPath(), "--work-node-count", "1", "-z", BUNDLE,
                    "--initial-service", "4 | Тестовая предметная область / Тестировщик / Испытание сумматора")) {
                assertEquals(t.log(), 0, t.exitCode(90));
            }

            FundBootstrapper.bootstrap("TesterServiceTest", new String[]{"-d", cache.getPath()});
            try {
                IConceptInt report = IacpaasToolboxImpl.get().storage()
                        .getInforesource("Тестовая предметная область/Тестировщик/Отчет").getRoot();
                assertEquals("тестирование выполнено", report.getSuccessorByMeta("диагностическое сообщение").getValue());
                assertEquals((Object) 1L, report.getSuccessorByMeta("итоги/всего успешных").getValue());
                assertEquals((Object) 1L, report.getSuccessorByMeta("итоги/всего неудач").getValue());
                assertEquals("пройден", report.getSuccessor("прогоны/два и три").getDirectSuccessorByMeta("итог").getValue());
                assertEquals("не пройден", report.getSuccessor("прогоны/четыре и пять").getDirectSuccessorByMeta("итог").getValue());
                // the sum 9 was not among the expected messages: it is kept as a redundant one
                assertNotNull(report.getSuccessor("прогоны/четыре и пять/лишние сообщения"));
                assertEquals(0, report.getSuccessor("оставшиеся для прогона тесты").getDirectSuccessors().length);
            } finally {
                StorageBootstrapper.unBootstrap();
            }
        } finally {
            FileUtils.deleteDirectory(cache);
        }
    }

    @Test
    public void testerComparesTheFinalStatesOfModifiedInforesources() throws Exception {
        // both tests' messages are right; the modified inforesource equals the expected state in one
        // test and differs from it in the other ("ОценкаВыходныхТеорийАгента" reports the mismatch)
        File cache = Files.createTempDirectory("iacpaas-tester").toFile();
        try {
            try (ChildJvm t = new ChildJvm("ru.taldelin.iacp.is.iacpaas.TesterStarter", "-d", cache.getPath(), "--work-node-count", "1", "-z", BUNDLE,
                    "--initial-service", "4 | Тестовая предметная область / Тестировщик / Испытание сравнения")) {
                assertEquals(t.log(), 0, t.exitCode(90));
            }

            FundBootstrapper.bootstrap("TesterServiceTest", new String[]{"-d", cache.getPath()});
            try {
                IConceptInt report = IacpaasToolboxImpl.get().storage()
                        .getInforesource("Тестовая предметная область/Тестировщик/Отчет сравнения").getRoot();
                assertEquals("пройден", report.getSuccessor("прогоны/равные").getDirectSuccessorByMeta("итог").getValue());
                assertEquals("не пройден", report.getSuccessor("прогоны/неравные").getDirectSuccessorByMeta("итог").getValue());
            } finally {
                StorageBootstrapper.unBootstrap();
            }
        } finally {
            FileUtils.deleteDirectory(cache);
        }
    }
}
