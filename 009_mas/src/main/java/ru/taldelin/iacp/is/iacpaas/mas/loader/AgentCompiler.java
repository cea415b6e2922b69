/*
 * Compiles agent Java sources in memory with the JDK's system compiler, routing all reads and
 * writes through a custom forwarding file manager. compileAllAgentWithImpl adds an extra
 * implementation source given as a string and returns its compiled bytes. compileAgentImpl
 * compiles only the AgentFiles sources. Both close the standard file manager in a finally block.
 */
package ru.taldelin.iacp.is.iacpaas.mas.loader;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorTestManager;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;

public final class AgentCompiler {

    public static byte[][] compileAllAgentWithImpl(final AgentFiles af, String source) throws URISyntaxException {
        // Returns null when running on a runtime without a compiler.
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        final StandardJavaFileManager sfm = compiler.getStandardFileManager(null, null, null);
        final AgentLoaderTestManager altm = new AgentLoaderTestManager(
                sfm,
                af, source);
        try {
            final JavaCompiler.CompilationTask compilationTask = compiler.getTask(null, altm, null, null, null, altm.getFiles());

            final boolean res = compilationTask.call();
            // Checked only when assertions are enabled; otherwise a failed compilation is not
            // detected here.
            assert res;

            // One-element array, matching the byte[][] form that AgentLoaderImpl.loadOwnBytecode
            // iterates over.
            return new byte[][]{altm.getCompiledAgentImp()};
        } finally {
            closeQuietly(sfm);
        }
    }

    public static void compileAgentImpl(final AgentFiles af) throws URISyntaxException {
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        final StandardJavaFileManager sfm = compiler.getStandardFileManager(null, null, null);
        final AgentGeneratorTestManager tm = new AgentGeneratorTestManager(sfm, af);
        try {
            // Uses af.getFiles() directly, so no extra implementation source is compiled.
            final JavaCompiler.CompilationTask compilationTask = compiler.getTask(null, tm, null, null, null, af.getFiles());
            final Boolean compileResult = compilationTask.call();
            assert compileResult;
        } finally {
            closeQuietly(sfm);
        }
    }

    private static void closeQuietly(final StandardJavaFileManager fm) {
        try {
            fm.close();
        } catch (IOException ignored) {
            // nothing more can be done here
        }
    }
}
