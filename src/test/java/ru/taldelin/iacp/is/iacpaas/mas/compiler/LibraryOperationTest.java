/*
 * Builds a library inforesource holding one operation, made of its source and the bytecode
 * LibOperationCompiler produces, then calls the operation through callLibraryOperation. It also
 * checks that a source which does not compile is refused with a line-numbered message. The
 * platform is bootstrapped into a temporary cache, and a standalone node set is launched from the
 * starter service so a running service exists to own the calling agent. Everything after launch
 * sits in try, so the service is stopped, the launcher awaited, the platform shut down and the
 * cache deleted even when an assertion fails.
 */
package ru.taldelin.iacp.is.iacpaas.mas.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.mas.SystemAgentToMasFacetImplBridge;
import ru.taldelin.iacp.is.iacpaas.mas.ThreadedStandaloneNodeSetLauncher;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * A library operation compiled by LibOperationCompiler into a library of the platform's operation
 * library structure, then called through IInforesource.callLibraryOperation; a source that does not
 * compile is refused with the compiler's message.
 */
public class LibraryOperationTest {
    /**
     * The same string names both the service to launch and the user it runs as.
     */
    private static final String STARTER = "1 | Тестовая предметная область / Сервисы МАС / Запуск";

    /**
     * The operation returns the library's name, ": " and the sum; "(a + b)" sits on the seventh
     * line of this text, which the refusal check depends on.
     */
    private static final String SOURCE = "package ru.taldelin.iacp.is.iacpaas.utils;\n"
            + "import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;\n"
            + "public class LibOperation {\n"
            + "  private final IInforesource library;\n"
            + "  public LibOperation(IInforesource library, Object caller) { this.library = library; }\n"
            + "  public Object operation(Long a, Long b) throws Exception {\n"
            + "    return library.getName() + \": \" + (a + b);\n"
            + "  }\n"
            + "}\n";

    @Test
    public void compileAndCall() throws Exception {
        // Per-run cache folder passed after "-d" and deleted in finally.
        File cache = Files.createTempDirectory("iacpaas-libop").toFile();
        WholeSystemBootstrapper.bootstrap("LibraryOperationTest", new String[]{"-t", "-d", cache.getPath(),
                "-z", ChildJvm.MAS_BUNDLE});
        MasFacetImpl mas = (MasFacetImpl) IacpaasToolboxImpl.get().mas();
        MasServiceFacet services = IacpaasToolboxImpl.get().service();
        ThreadedStandaloneNodeSetLauncher launcher = (ThreadedStandaloneNodeSetLauncher)
                mas.prepareStandaloneNodeSetLauncher(services.getService(STARTER), services.getUser(STARTER));
        // The initial running service, read below for the caller agent and for the stop, exists
        // only after launch.
        launcher.launch();
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            // Generates a new inforesource "Тестовая библиотека" from the core library-operation
            // structure, with one "операция" concept named "Сумма" that receives the values below.
            IConceptGenerator op = sf.getInforesource(Pathes.join(Names.CORE_FOLDER_FULL_NAME, Names.LIB_OPER_STRUCTURE_SHORT_NAME))
                    .getGeneratorByMeta().generate("Тестовая библиотека").generateFromRoot()
                    .generateWithName("операция", "Сумма");
            op.generateWithValue("исходный код", new Blob("Operations.java", SOURCE.getBytes(StandardCharsets.UTF_8)));
            // The compiler may return several class files; each is stored as its own "байткод"
            // value.
            for (byte[] code : LibOperationCompiler.compileOperation(new OperationFile(), SOURCE)) {
                op.generateWithValue("байткод", new Blob("Operations.class", code));
            }
            IInforesourceInt library = sf.getInforesource("Тестовая библиотека");
            // an agent of the running service whose own inforesource is the library calls the operation
            Agent caller = new Agent(launcher.getInitialRunningService(), library) {
            };
            // operation(2, 3) yields library.getName() + ": " + 5, hence "Тестовая библиотека: 5".
            assertEquals("Тестовая библиотека: 5", library.callLibraryOperation("Сумма", caller, 2L, 3L));

            try {
                // "c" is undeclared, so compilation must throw; the message starts with the line,
                // "строка 7: ", and names c.
                LibOperationCompiler.compileOperation(new OperationFile(), SOURCE.replace("(a + b)", "(a + c)"));
                // Reached only if the broken source compiled.
                fail();
            } catch (MasException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("строка 7: ") && ex.getMessage().contains("c"));
            }
        } finally {
            // Stop the service by its id, then waitFinish, so the launcher has finished before the
            // platform is shut down and its cache removed.
            SystemAgentToMasFacetImplBridge.stopRunningService(mas,
                    ((IRunningServiceInt) launcher.getInitialRunningService()).getId());
            launcher.waitFinish();
            WholeSystemBootstrapper.unBootstrap();
            FileUtils.deleteDirectory(cache);
        }
    }
}
