/*
 * Wraps the standard file manager so that javac compiles an agent's in-memory sources plus one
 * extra implementation source, named Agent1Impl, held as a string. For packages whose last segment
 * is "agents" or "messages", the in-memory sources are listed ahead of whatever the standard
 * manager finds there. Output for Agent1Impl goes into a memory buffer, and all other classes are
 * handed to AgentFiles. getCompiledAgentImp may be called only after the compilation task has
 * written that class.
 */
package ru.taldelin.iacp.is.iacpaas.mas.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.AgentFiles;

public class AgentLoaderTestManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
	private final AgentFiles agentFiles;
	private final AgentImplSrcJavaFileObject agentSrcImpl;
	/**
	 * Stays null until the compiler first asks for Agent1Impl class output.
	 */
	private AgentImplClassJavaFileObject agentClassImpl;

    public byte[] getCompiledAgentImp() {
    	// toByteArray copies the buffer contents at the time of the call.
    	return agentClassImpl.getDestination();
	}

    public Iterable<? extends JavaFileObject> getFiles() {
		ArrayList<JavaFileObject> files = agentFiles.getFiles();

		// Appends the implementation source to whatever list agentFiles.getFiles() returns.
		files.add(agentSrcImpl);

		return files;
	}


    public static class AgentImplSrcJavaFileObject extends SimpleJavaFileObject {
		private final String source;

		protected AgentImplSrcJavaFileObject(String source) throws URISyntaxException {
			// The relative URI makes getName() return "Agent1Impl.java", which inferBinaryName
			// turns into "Agent1Impl".
			super(new URI("Agent1Impl.java"), Kind.SOURCE);
			this.source = source;
		}

		@Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
			return source;
		}
	}


	public static class AgentImplClassJavaFileObject extends SimpleJavaFileObject {
		private final ByteArrayOutputStream destination =
		        new ByteArrayOutputStream();

		protected AgentImplClassJavaFileObject() throws URISyntaxException {
			super(new URI("Agent1Impl.class"), Kind.CLASS);
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			// Returns the same stream on every call, so the compiled class bytes accumulate in
			// destination.
			return destination;
		}

		public byte[] getDestination() {
			return destination.toByteArray();
		}
	}

	public AgentLoaderTestManager(StandardJavaFileManager fileManager,
                                  AgentFiles agentFiles,
                                  String agentImplSrc) throws URISyntaxException {
    	super(fileManager);
		this.agentFiles = agentFiles;
		this.agentSrcImpl = new AgentImplSrcJavaFileObject(agentImplSrc);
    }

	@Override
    public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse) throws IOException {
    	// Splits on a backslash, a pipe or a dot: "a.b.agents" gives "agents", while an empty
    	// package name gives [""] and falls through to super.list.
    	String[] path = packageName.split("[\\\\|\\.]");
    	String lastPackage = path[path.length-1];

    	ArrayList<JavaFileObject> files = new ArrayList<>();

    	if ("agents".equals(lastPackage)) {
			files.add(agentFiles.getAgentJavaFile());
			files.add(agentSrcImpl);
		} else if ("messages".equals(lastPackage)) {
			files.addAll(agentFiles.getMessagesJavaFile());
		} else {
			return super.list(location, packageName, kinds, recurse);
		}
		// the platform's own agents and messages of these packages stay visible
		for (JavaFileObject f : super.list(location, packageName, kinds, recurse))
			files.add(f);

    	return files;
	}

    @Override
    public String inferBinaryName(Location location, JavaFileObject file) {

    	// For example, "x/Agent1Impl.java" becomes "x.Agent1Impl".
    	if (file.getKind().equals(JavaFileObject.Kind.SOURCE))
    		return file.getName().replace(".java", "").replace('/', '.');
    	else
    		return super.inferBinaryName(location, file);
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location,
                                               String className, JavaFileObject.Kind kind,
                                               FileObject sibling) throws IOException {
		// This is a substring match on the class name.
		if (className.indexOf("Agent1Impl") >= 0) {
			try {
				if (kind == JavaFileObject.Kind.SOURCE) {
					return agentSrcImpl;
				} else {
					// Created once and reused, so getCompiledAgentImp reads the bytes of the last
					// write.
					if (agentClassImpl == null) {
						agentClassImpl = new AgentImplClassJavaFileObject();
					}
					return agentClassImpl;
				}
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else {
			// Every other class file is placed by AgentFiles, based on the sibling source and the
			// class name.
			return agentFiles.getOutputFile(sibling, className);
		}
	}
}
