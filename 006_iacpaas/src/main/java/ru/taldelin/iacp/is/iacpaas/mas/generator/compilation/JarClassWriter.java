package ru.taldelin.iacp.is.iacpaas.mas.generator.compilation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.bytecode.ClassFile;

import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;

/**
 * Writes class files (blobs of bytecode) as a jar; each entry is named after the class the
 * bytecode defines. The stream is closed at the end.
 */
public class JarClassWriter {
    private final OutputStream outputStream;

    public JarClassWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void writeBlobsToJarStream(Set<Blob> blobs) throws IOException {
        Set<String> written = new HashSet<>();
        try (JarOutputStream jar = new JarOutputStream(outputStream)) {
            for (Blob blob : blobs) {
                byte[] data = blob.getBytes();
                String name = new ClassFile(new DataInputStream(new ByteArrayInputStream(data))).getName()
                        .replace('.', '/') + ".class";
                if (written.add(name)) {
                    jar.putNextEntry(new JarEntry(name));
                    jar.write(data);
                    jar.closeEntry();
                }
            }
        }
    }
}
