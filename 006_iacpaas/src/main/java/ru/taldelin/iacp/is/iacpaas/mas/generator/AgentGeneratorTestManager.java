package ru.taldelin.iacp.is.iacpaas.mas.generator;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;

/**
 * File manager of the compiler for generated agent sources: the class files go into the
 * AgentFiles instead of the disk.
 */
public class AgentGeneratorTestManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
    private final AgentFiles agentFiles;

    public AgentGeneratorTestManager(StandardJavaFileManager fileManager, AgentFiles agentFiles) {
        super(fileManager);
        this.agentFiles = agentFiles;
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                               FileObject sibling) {
        return agentFiles.getOutputFile(sibling, className);
    }
}
