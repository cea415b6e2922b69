/*
 * Compiles four variants of Agent1Impl against the generated Agent1 class into jars, in this JVM.
 * It then starts a UI process and uploads each jar to the code loading service, reading the
 * verdict from the service's screen. Last, it runs a service that uses the accepted code. Jar
 * building bootstraps and unbootstraps the platform here on its own temporary cache before the
 * child JVM starts on another one. Uploads are checked asynchronously: each verdict is polled with
 * awaitResult, and a just-started service is polled with awaitAnswer. The not-a-jar file and the
 * three refused variants come first, and the accepted jar comes last, before its service runs.
 */
package ru.taldelin.iacp.is.iacpaas.mas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorImpl;
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorTest;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;

/**
 * The agent's own code (Agent1Impl) compiled by AgentCompiler against the agent class the
 * generator makes, sent as a jar from the screen of the code loading service (009 interface
 * controller): LoadAgentMessage -> code loader -> code verifier. Code the verifier refuses is
 * reported and not stored; accepted code is stored in the agent's inforesource, and a service
 * whose interface controller is that agent then runs it from there.
 */
public class AgentCodeLoadingTest {
    private static final String STARTER = "1 | Тестовая предметная область / Сервисы МАС / Запуск";
    /**
     * Routes a request to the code loading service's solver.
     */
    private static final String LOADER = "solver=Тестирование агентов/Решатель загрузки кода";
    /**
     * Routes a request to the solver of the service built on Agent1.
     */
    private static final String AGENT1 = "solver=Тестирование агентов/Решатель Агента1";

    /**
     * The %s slot takes the expression whose value the agent shows after "Агент1 из байткода: ".
     */
    private static final String IMPL = "package ru.taldelin.iacp.is.iacpaas.mas.agents;\n"
            + "import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;\n"
            + "import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;\n"
            + "import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;\n"
            + "import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;\n"
            + "import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;\n"
            + "public final class Agent1Impl extends Agent1 {\n"
            + "  static { describeAgentProductionsSimple(Agent1Impl.class); }\n"
            + "  public Agent1Impl(IRunningService rs, IInforesource ir) { super(rs, ir); }\n"
            + "  @Override\n"
            + "  public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {\n"
            + "    rc.uiShowWindowResultMessage.create(rc.getSender(), msg.getUIAbstractModel())\n"
            + "        .setInterface(new UiBuildHelper(msg.getUIAbstractModel()).text(\"Агент1 из байткода: \" + %s));\n"
            + "  }\n"
            + "}\n";

    /**
     * UI port of the child process, chosen per test instance.
     */
    private final int port;
    private final File cache;

    public AgentCodeLoadingTest() throws Exception {
        port = ChildJvm.freePort();
        cache = Files.createTempDirectory("iacpaas-load").toFile();
    }

    @After
    public void removeCache() throws Exception {
        FileUtils.deleteDirectory(cache);
    }

    @Test
    public void loadVerifyAndRun() throws Exception {
        // Variant 0 shows parameter a and passes; 1 calls System; 2 reaches
        // java.lang.reflect.Method through getDeclaredMethods; 3 implements
        // java.lang.reflect.Type. All four compile, so only the verifier tells them apart.
        byte[][] jars = agentJars(String.format(IMPL, "msg.getParam(\"a\")"),
                String.format(IMPL, "System.currentTimeMillis()"),
                String.format(IMPL, "msg.getClass().getDeclaredMethods()[0].getName()"),
                String.format(IMPL, "1").replace("extends Agent1 {", "extends Agent1 implements java.lang.reflect.Type {"));
        assertTrue(jars[0].length > 0 && jars[1].length > 0);

        // The UI process runs on its own cache with the MAS and agent bundles and starts the
        // starter service.
        try (ChildJvm ui = new ChildJvm("ru.taldelin.iacp.is.iacpaas.ui.UiStarter", "-d", cache.getPath(),
                "-u", String.valueOf(port), "-z", ChildJvm.MAS_BUNDLE, "-z", AgentGeneratorTest.BUNDLE,
                "--initial-service", STARTER)) {
            assertTrue(ui.log(), ui.awaitListening(60));
            assertTrue(ui.log(), ask("run-service=1 | Тестирование агентов / Загрузка кода").contains("Сервис запущен"));
            // Retried until the loading screen shows "Agent1", since the service just started may
            // not take requests yet.
            String screen = awaitAnswer("Agent1", LOADER, "action=showInterface");
            assertTrue(screen + ui.log(), screen.contains("Agent1"));

            // a file that is no jar: the upload's reply is the screen's (empty) page, the verdict the loader's error
            assertEquals("", upload("no jar".getBytes(), LOADER, "action=process"));
            assertTrue(ui.log(), awaitResult().contains("При проверке кода агента обнаружена ошибка: "
                    + "отсутствуют соответствующие внутреннему имени агента скомпилированные классы"));

            upload(jars[1], LOADER, "action=process");
            String refused = awaitResult();
            // Either form passes: the apostrophes escaped as HTML entities or left as they are.
            assertTrue(refused, refused.contains("При проверке кода агента обнаружена ошибка: Forbidden package (class) &#39;java/lang/System&#39;")
                    || refused.contains("При проверке кода агента обнаружена ошибка: Forbidden package (class) 'java/lang/System'"));

            // a forbidden class reached only by a virtual call, or only as an implemented interface
            upload(jars[2], LOADER, "action=process");
            refused = awaitResult();
            assertTrue(refused, refused.contains("обнаружена ошибка: Forbidden package (class) ") && refused.contains("java/lang/reflect/Method"));
            upload(jars[3], LOADER, "action=process");
            refused = awaitResult();
            assertTrue(refused, refused.contains("обнаружена ошибка: Forbidden package (class) ") && refused.contains("java/lang/reflect/Type"));

            upload(jars[0], LOADER, "action=process");
            assertTrue(ui.log(), awaitResult().contains("Агент &quot;Агент1&quot; успешно проверен"));

            // Runs the service whose interface controller is Agent1; a=42 must come back from the
            // loaded bytecode.
            assertTrue(ui.log(), ask("run-service=1 | Тестирование агентов / Агент1 в работе").contains("Сервис запущен"));
            assertTrue(ui.log(), awaitAnswer("Агент1 из байткода", AGENT1, "a=42").contains("Агент1 из байткода: 42"));

            // Stops the platform as user 1; the UI process must then exit with 0 within 30 s.
            ChildJvm.request(port, "$user_id=1", "action=stopMas");
            assertEquals(ui.log(), 0, ui.exitCode(30));
        }
    }

    /** The jars of the agent class (generated) with each of the given own codes (compiled). */
    private byte[][] agentJars(String... impls) throws Exception {
        // Separate cache for the in-process bootstrap, deleted in finally.
        File genCache = Files.createTempDirectory("iacpaas-load-gen").toFile();
        WholeSystemBootstrapper.bootstrap("AgentCodeLoadingTest", new String[]{"-t", "-d", genCache.getPath(),
                "-z", ChildJvm.MAS_BUNDLE, "-z", AgentGeneratorTest.BUNDLE});
        try {
            IInforesourceInt agent = IacpaasToolboxImpl.get().storage().getInforesource("Тестирование агентов/Агент1");
            byte[][] jars = new byte[impls.length][];
            for (int i = 0; i < impls.length; i++) {
                // A new AgentFiles per variant, so each jar holds only the classes of its own
                // generation and compile.
                AgentFiles af = new AgentFiles();
                new AgentGeneratorImpl().generateJava(agent, af, true);
                // Element 0 of the result is taken as the Impl class bytes.
                byte[] impl = AgentCompiler.compileAllAgentWithImpl(af, impls[i])[0];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (JarOutputStream jar = new JarOutputStream(bytes)) {
                    put(jar, af.getAgentJavaFile().getClassName(), af.getAgentJavaFile().getClassJavaObject().getData());
                    for (AgentFiles.AgentClassJavaFileObject sub : af.getAgentJavaFile().getSubclasses()) {
                        // Drops the first character and the ".class" suffix, which put adds back:
                        // a name "/p/A$B.class" becomes the entry "p/A$B.class".
                        put(jar, sub.getName().substring(1).replace(".class", ""), sub.getData());
                    }
                    put(jar, AgentFiles.AGENTS_PACKAGE + "Agent1Impl", impl);
                }
                jars[i] = bytes.toByteArray();
            }
            return jars;
        } finally {
            WholeSystemBootstrapper.unBootstrap();
            FileUtils.deleteDirectory(genCache);
        }
    }

    private static void put(JarOutputStream jar, String className, byte[] data) throws Exception {
        // Dotted class name to jar path: "a.b.C" becomes "a/b/C.class".
        jar.putNextEntry(new JarEntry(className.replace('.', '/') + ".class"));
        jar.write(data);
        jar.closeEntry();
    }

    private String ask(String... params) throws Exception {
        return ChildJvm.request(port, ChildJvm.asUser(1, params));
    }

    /** The answer once it holds the expected text (a service just run may not take requests yet). */
    private String awaitAnswer(String expected, String... params) throws Exception {
        // First try at once, then up to 49 more 200 ms apart, about 10 s, until the reply contains
        // the expected text.
        String r = "";
        for (int i = 0; i < 50 && !r.contains(expected); i++) {
            if (i > 0) {
                Thread.sleep(200);
            }
            r = ask(params);
        }
        return r;
    }

    /** The verification result the screen shows once the check has finished. */
    private String awaitResult() throws Exception {
        String r = "";
        // Up to 100 polls 200 ms apart, about 20 s; returns the last reply if no verdict text
        // appears.
        for (int i = 0; i < 100; i++) {
            r = ask(LOADER, "action=showWithResult");
            if (r.contains("проверен") || r.contains("ошибка")) {
                return r;
            }
            Thread.sleep(200);
        }
        return r;
    }

    private String upload(byte[] data, String... params) throws Exception {
        // Sends the bytes as file "agent1.jar" in field "jar", acting as user 1.
        return ChildJvm.upload(port, "jar", "agent1.jar", "application/java-archive", data, ChildJvm.asUser(1, params));
    }
}
