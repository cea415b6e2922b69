package ru.taldelin.iacp.is.iacpaas.mas.loader;

import java.net.URISyntaxException;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorTestManager;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;

public final class AgentCompiler {

    public static byte[][] compileAllAgentWithImpl(final AgentFiles af, String source) throws URISyntaxException {
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        final AgentLoaderTestManager altm = new AgentLoaderTestManager(
                compiler.getStandardFileManager(null, null, null),
                af, source);

        final JavaCompiler.CompilationTask compilationTask = compiler.getTask(null, altm, null, null, null, altm.getFiles());

        final boolean res = compilationTask.call();
        assert res;

        return new byte[][]{altm.getCompiledAgentImp()};
    }

    public static void compileAgentImpl(final AgentFiles af) throws URISyntaxException {
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        final AgentGeneratorTestManager tm = new AgentGeneratorTestManager(compiler.getStandardFileManager(null, null, null), af);
        final JavaCompiler.CompilationTask compilationTask = compiler.getTask(null, tm, null, null, null, af.getFiles());
        final Boolean compileResult = compilationTask.call();
        assert compileResult;
    }
}
