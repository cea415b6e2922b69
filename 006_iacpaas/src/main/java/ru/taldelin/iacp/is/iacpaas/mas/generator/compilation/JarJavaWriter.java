/*
 * Buffers each generated source in a StringWriter keyed by its jar path, then writes them all as
 * entries when flushAndClose is called. The LinkedHashMap keeps the order of first request. Asking
 * again for the same path replaces the earlier writer, but the entry keeps its first position.
 */
package ru.taldelin.iacp.is.iacpaas.mas.generator.compilation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Writes the generated sources as a jar of .java files: agents under mas/agents, messages under
 * mas/messages. The entries are written when flushAndClose is called, which also closes the stream.
 */
public class JarJavaWriter implements MultiDestinationWriter {
    /**
     * Slash-separated with a trailing slash, so the internal name plus ".java" makes the entry
     * name.
     */
    public static final String AGENTS_PATH = "ru/taldelin/iacp/is/iacpaas/mas/agents/";
    public static final String MESSAGES_PATH = "ru/taldelin/iacp/is/iacpaas/mas/messages/";

    private final OutputStream outputStream;
    private final Map<String, StringWriter> entries = new LinkedHashMap<>();

    public JarJavaWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public Writer getDestinationForAgent(IInforesource agent, String internalName) {
        return entry(AGENTS_PATH + internalName + ".java");
    }

    @Override
    public Writer getDestinationForMessage(IInforesource messageInforesource, String internalMessageName) {
        return entry(MESSAGES_PATH + internalMessageName + ".java");
    }

    private Writer entry(String name) {
        StringWriter w = new StringWriter();
        entries.put(name, w);
        return w;
    }

    @Override
    public void flushAndClose() throws IOException {
        // Closing the JarOutputStream also closes the given stream, so flushAndClose can write
        // only once.
        try (JarOutputStream jar = new JarOutputStream(outputStream)) {
            for (Map.Entry<String, StringWriter> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                // The charset is fixed to UTF-8 rather than the platform default.
                jar.write(e.getValue().toString().getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
    }
}
