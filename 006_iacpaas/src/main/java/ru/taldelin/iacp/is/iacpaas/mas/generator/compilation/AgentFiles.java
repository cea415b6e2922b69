/*
 * Collects the generator's sources in memory and acts as both input and output of the compiler.
 * The generator writes each source into the StringWriter returned by getDestinationForAgent or
 * getDestinationForMessage. getFiles then hands the sources to the compiler, and getOutputFile,
 * reached through AgentGeneratorTestManager, matches each class file to its source by the name
 * before '$'. The first agent source whose name does not end in "Impl" becomes the agent file, and
 * every other agent source goes to the Impl list.
 */
package ru.taldelin.iacp.is.iacpaas.mas.generator.compilation;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Sources of an agent and of its message templates kept in memory, as the agent generator writes
 * them, together with the class files the compiler makes of them.
 */
public class AgentFiles implements MultiDestinationWriter {
    /**
     * Ends in a dot, so an internal name appended to it gives the fully qualified name that
     * getOutputFile compares against.
     */
    public static final String AGENTS_PACKAGE = "ru.taldelin.iacp.is.iacpaas.mas.agents.";
    public static final String MESSAGES_PACKAGE = "ru.taldelin.iacp.is.iacpaas.mas.messages.";

    /** A compiled class. */
    public static class AgentClassJavaFileObject extends SimpleJavaFileObject {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        public AgentClassJavaFileObject(String className) {
            super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        }

        @Override
        public OutputStream openOutputStream() {
            // The buffer is reset on each open, so a second write of the same class replaces its
            // bytes instead of appending to them.
            data.reset();
            return data;
        }

        public byte[] getData() {
            return data.toByteArray();
        }
    }

    /** A generated source, its inforesource, its class and the classes nested in it. */
    public static class AgentSourceJavaFileObject extends SimpleJavaFileObject {
        private final IInforesource inforesource;
        private final String className;
        private final StringWriter source = new StringWriter();
        /**
         * Made together with the source, so the top-level class file exists, empty, before any
         * compile runs.
         */
        private final AgentClassJavaFileObject classJavaObject;
        /**
         * getOutputFile only ever adds to this list, one entry per nested or local class the
         * compiler writes, for example Foo$1 or Foo$Inner.
         */
        private final List<AgentClassJavaFileObject> subclasses = new ArrayList<>();

        public AgentSourceJavaFileObject(IInforesource inforesource, String className) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.inforesource = inforesource;
            this.className = className;
            this.classJavaObject = new AgentClassJavaFileObject(className);
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            // This is read whenever the compiler asks for it, so the generator must finish writing
            // before compilation starts.
            return source.toString();
        }

        public IInforesource getInforesource() {
            return inforesource;
        }

        public String getClassName() {
            return className;
        }

        public AgentClassJavaFileObject getClassJavaObject() {
            return classJavaObject;
        }

        public List<AgentClassJavaFileObject> getSubclasses() {
            return subclasses;
        }
    }

    private AgentSourceJavaFileObject agentJavaFile;
    private final List<AgentSourceJavaFileObject> agentImplJavaFiles = new ArrayList<>();
    private final List<AgentSourceJavaFileObject> messagesJavaFile = new ArrayList<>();

    @Override
    public Writer getDestinationForAgent(IInforesource agent, String internalName) {
        AgentSourceJavaFileObject fo = new AgentSourceJavaFileObject(agent, AGENTS_PACKAGE + internalName);
        // Example: writing Foo and then FooImpl puts Foo here and FooImpl in the list. If FooImpl
        // comes first, it goes to the list and the slot waits for a name without "Impl". A second
        // name without "Impl" also goes to the list.
        if (agentJavaFile == null && !internalName.endsWith("Impl"))
            agentJavaFile = fo;
        else
            agentImplJavaFiles.add(fo);
        return fo.source;
    }

    @Override
    public Writer getDestinationForMessage(IInforesource messageInforesource, String internalMessageName) {
        AgentSourceJavaFileObject fo = new AgentSourceJavaFileObject(messageInforesource, MESSAGES_PACKAGE + internalMessageName);
        messagesJavaFile.add(fo);
        return fo.source;
    }

    /**
     * Nothing to do, because StringWriters keep their text in memory and need no closing.
     */
    @Override
    public void flushAndClose() {
    }

    public AgentSourceJavaFileObject getAgentJavaFile() {
        return agentJavaFile;
    }

    public List<AgentSourceJavaFileObject> getMessagesJavaFile() {
        return messagesJavaFile;
    }

    /** All the sources: the agent's, then its Impl's (if written), then the messages'. */
    public ArrayList<JavaFileObject> getFiles() {
        // A new list is built on each call, in the order the compiler receives the sources and
        // getOutputFile searches them.
        ArrayList<JavaFileObject> files = new ArrayList<>();
        if (agentJavaFile != null)
            files.add(agentJavaFile);
        files.addAll(agentImplJavaFiles);
        files.addAll(messagesJavaFile);
        return files;
    }

    /**
     * The class file for a class the compiler writes: the class of its source, or a new nested
     * class of it. A class of none of these sources gets a file of its own.
     */
    public JavaFileObject getOutputFile(FileObject sibling, String className) {
        // The part before the first '$' names the top-level class; for example, agents.Foo$Inner$1
        // gives agents.Foo.
        int dollar = className.indexOf('$');
        String topName = dollar < 0 ? className : className.substring(0, dollar);
        for (JavaFileObject fo : getFiles()) {
            // The cast holds because getFiles returns only AgentSourceJavaFileObjects.
            AgentSourceJavaFileObject src = (AgentSourceJavaFileObject) fo;
            if (src.className.equals(topName)) {
                // For a top-level class, the file made with the source is reused, so a rewrite
                // resets it.
                if (dollar < 0)
                    return src.classJavaObject;
                // Each request for a nested name adds a new entry, even for a name already seen.
                AgentClassJavaFileObject sub = new AgentClassJavaFileObject(className);
                src.subclasses.add(sub);
                return sub;
            }
        }
        // No list here keeps this file, so its bytes can only be reached through the returned
        // object.
        return new AgentClassJavaFileObject(className);
    }
}
