package ru.taldelin.iacp.is.iacpaas.mas.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarJavaWriter;
import ru.taldelin.iacp.is.iacpaas.mas.loader.AgentCompiler;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;

/**
 * The agent generator makes the Java sources of an agent (its class, its Impl class and its
 * message classes) from the agent's inforesource, as a jar and as files the compiler takes; an
 * agent description with an error is refused with its message.
 */
public class AgentGeneratorTest {
    public static final String TEST_AGENTS = "etc/inforesources/tests/test_agents.tb";
    public static final String BUNDLE = "src/test/resources/ru/taldelin/iacp/is/iacpaas/agent_code_tests.irs";

    @Test
    public void generateSourcesAndJar() throws Exception {
        File cache = Files.createTempDirectory("iacpaas-gen").toFile();
        WholeSystemBootstrapper.bootstrap("AgentGeneratorTest", new String[]{"-t", "-d", cache.getPath(),
                "-z", TEST_AGENTS, "-z", ChildJvm.MAS_BUNDLE, "-z", BUNDLE});
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            IInforesourceInt agent = sf.getInforesource("Тестирование агентов/Умножитель");

            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            new AgentGeneratorImpl().generateJava(agent, new JarJavaWriter(jar), false);
            Map<String, String> sources = new TreeMap<>();
            try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar.toByteArray()))) {
                for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                    sources.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            String p = "ru/taldelin/iacp/is/iacpaas/mas/";
            assertEquals(sources.keySet().toString(), 5, sources.size());
            String impl = sources.get(p + "agents/MultiplicatorImpl.java");
            assertTrue(impl, impl.contains("public final class MultiplicatorImpl extends Multiplicator")
                    && impl.contains("public void runProduction(SumResultMessage msg, SumResultMessageResultCreator rc)"));
            assertTrue(sources.get(p + "agents/Multiplicator.java").contains(
                    "public final MultiplyResultMessage.Creator multiplyResultResultMessage = new MultiplyResultMessage.Creator(this);"));
            assertTrue(sources.get(p + "messages/ArgumentsForSumMessage.java").contains(
                    "super(rc, \"Тестирование агентов\", \"Аргументы для суммы\");"));

            // the same sources compile (the platform's classes on the class path)
            AgentFiles af = new AgentFiles();
            new AgentGeneratorImpl().generateJava(agent, af, true);
            AgentCompiler.compileAgentImpl(af);
            assertEquals(AgentFiles.AGENTS_PACKAGE + "Multiplicator", af.getAgentJavaFile().getClassName());
            assertTrue(af.getAgentJavaFile().getClassJavaObject().getData().length > 0);
            assertEquals(3, af.getMessagesJavaFile().size());
            assertTrue(af.getAgentJavaFile().getSubclasses().size() == 2);

            try {
                new AgentGeneratorImpl().generateJava(sf.getInforesource("Тестирование агентов/Агент с ошибкой"),
                        new JarJavaWriter(new ByteArrayOutputStream()), false);
                fail();
            } catch (Exception ex) {
                assertEquals("Не задан шаблон входного сообщения для блока продукций 'блок продукций' агента 'Агент с ошибкой'",
                        ex.getMessage());
            }
        } finally {
            WholeSystemBootstrapper.unBootstrap();
            FileUtils.deleteDirectory(cache);
        }
    }
}
