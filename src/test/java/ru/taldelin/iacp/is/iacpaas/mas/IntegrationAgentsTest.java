package ru.taldelin.iacp.is.iacpaas.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.FundBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * The 008 integration agents run as services of the test bundle by TesterStarter (a child JVM on a
 * cache folder of its own); what they wrote into their output inforesources is read from that
 * folder afterwards.
 */
public class IntegrationAgentsTest {

    private static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/integration_agents_tests.irs";
    private static final String NULL_AGENT = "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/agents/null_agent.irs";

    private final List<File> caches = new ArrayList<>();
    private String log;

    @After
    public void removeCaches() throws Exception {
        for (File cache : caches) {
            FileUtils.deleteDirectory(cache);
        }
    }

    /**
     * Runs the service of the test section for user 1 to its end on one work node; the cache folder
     * it leaves. One node, because the multiplier keeps its two operands in a static field without
     * synchronization: two sums on two nodes at once may both land in the first operand, and then
     * the product never comes.
     */
    private File run(int exitCode, String service, String... bundles) throws Exception {
        File cache = Files.createTempDirectory("iacpaas-intg").toFile();
        caches.add(cache);
        List<String> args = new ArrayList<>(Arrays.asList("-d", cache.getPath(), "--work-node-count", "1", "-z"));
        args.addAll(Arrays.asList(bundles));
        args.addAll(Arrays.asList("--initial-service", "1 | " + Pathes.join(Names.TEST_SECTION_FULL_NAME, service)));
        try (ChildJvm t = new ChildJvm("ru.taldelin.iacp.is.iacpaas.TesterStarter", args.toArray(new String[0]))) {
            int code = t.exitCode(90);
            log = t.log();
            assertEquals(log, exitCode, code);
        }
        return cache;
    }

    private static IConceptInt root(String inforesource) throws Exception {
        return IacpaasToolboxImpl.get().storage().getInforesource(Pathes.join(Names.TEST_SECTION_FULL_NAME, inforesource)).getRoot();
    }

    private static void open(File cache) throws Exception {
        FundBootstrapper.bootstrap("IntegrationAgentsTest", new String[]{"-d", cache.getPath()});
    }

    /**
     * InitAgent1 asks the summator for a+b and c+d of the input naming one multiplier instance; the
     * product (1+2)*(3+4) comes back to InitAgent1, which writes it into the output and finalizes.
     * The summator adds both sums to its own inforesource, where the stored 100 counts as 0.
     */
    @Test
    public void sumAndProduct() throws Exception {
        File cache = run(0, "Сумма и произведение", BUNDLE);
        open(cache);
        try {
            assertEquals(21L, (long) root("Тестовая выходная теория").getSuccessor("res").getDirectSuccessors()[0].getValue());
            assertEquals(10L, (long) root("Собственная теория сумматора").getSuccessor("res").getDirectSuccessors()[0].getValue());
        } finally {
            StorageBootstrapper.unBootstrap();
        }
    }

    /** InitAgent2 asks the erratic agent what is in its black box and writes the reply (empty) into the output. */
    @Test
    public void blackBox() throws Exception {
        File cache = run(0, "Чёрный ящик", BUNDLE);
        open(cache);
        try {
            assertEquals("", root("Содержимое чёрного ящика").getSuccessor("ящик").getDirectSuccessors()[0].getValue());
        } finally {
            StorageBootstrapper.unBootstrap();
        }
    }

    /**
     * DeepThought answers each question to its sender: "42", and for "Конфликт" it first writes 100
     * into the output theory.
     */
    @Test
    public void deepThoughtAnswersBothQuestions() throws Exception {
        File cache = run(0, "Вопросы Глубокой мысли", BUNDLE);
        assertTrue(log, log.contains("Эврика! \"42\""));
        open(cache);
        try {
            Set<Object> answers = new HashSet<>();
            for (IConceptInt answer : root("Ответы Глубокой мысли").getDirectSuccessorsByMeta("ответ")) {
                answers.add(answer.getValue());
            }
            assertEquals(new HashSet<>(Arrays.asList("42", "инвалид дежице")), answers);
            assertEquals(100L, ((Number) root("Тестовая выходная теория").getSuccessor("res").getDirectSuccessors()[0].getValue()).longValue());
        } finally {
            StorageBootstrapper.unBootstrap();
        }
    }

    /** The null agent (its inforesource is null_agent.irs) has no production, so its service fails at the InitMessage. */
    @Test
    public void nullAgentServiceFails() throws Exception {
        run(1, "Нулевой сервис", BUNDLE, NULL_AGENT);
        assertTrue(log, log.contains("Не могу найти продукцию для сообщения"));
        assertTrue(log, log.contains("NullAgentImpl"));
    }
}
