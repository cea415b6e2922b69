/*
 * Runs the system Java compiler on one in-memory OperationFile, which is both the source the
 * compiler reads and the store for the class files it writes. The anonymous file manager passes
 * everything to the standard one except output, which it takes from OperationFile.getOutputFile,
 * so no class file reaches the disk. On failure, only ERROR diagnostics go into the exception
 * text.
 */
package ru.taldelin.iacp.is.iacpaas.mas.compiler;

import java.util.Collections;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;

/**
 * Compiles the source of a library operation in memory (javax.tools) against the platform's class
 * path.
 */
public final class LibOperationCompiler {

    private LibOperationCompiler() {
    }

    /**
     * @return the bytecode of the classes of the source, the top-level class first
     * @throws MasException with the compiler's messages when the source does not compile
     */
    public static byte[][] compileOperation(final OperationFile of, String source) throws MasException {
        // This must come before getTask, because the compiler reads the source back through
        // getCharContent of this same object.
        of.setSource(source);
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        final StandardJavaFileManager sfm = compiler.getStandardFileManager(diagnostics, null, null);
        final ForwardingJavaFileManager<StandardJavaFileManager> fm = new ForwardingJavaFileManager<StandardJavaFileManager>(sfm) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className,
                                                       JavaFileObject.Kind kind, FileObject sibling) {
                return of.getOutputFile(className);
            }
        };
        // A null writer sends extra compiler output to System.err, and null options and annotation
        // class names mean default settings.
        final Boolean res = compiler.getTask(null, fm, diagnostics, null, null, Collections.singletonList(of)).call();
        if (!res) {
            StringBuilder sb = new StringBuilder();
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                // Warnings and notes are left out of the exception message.
                if (d.getKind() == Diagnostic.Kind.ERROR)
                    sb.append("строка ").append(d.getLineNumber()).append(": ").append(d.getMessage(null)).append('\n');
            }
            throw new MasException(sb.toString().trim());
        }
        // The array holds every class file this OperationFile has collected, so it covers only
        // this source when the OperationFile has not been compiled before.
        return of.getByteCode();
    }
}
