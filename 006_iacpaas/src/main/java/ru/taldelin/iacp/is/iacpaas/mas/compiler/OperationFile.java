package ru.taldelin.iacp.is.iacpaas.mas.compiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Source of a library operation kept in memory, with the class files the compiler makes of it
 * (the top-level class first).
 */
public class OperationFile extends SimpleJavaFileObject {
    private String source = "";
    private final List<String> classNames = new ArrayList<>();
    private final List<ByteArrayOutputStream> classes = new ArrayList<>();

    public OperationFile() {
        super(URI.create("string:///Operations.java"), Kind.SOURCE);
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
    }

    /** The source is the only one compiled, so whatever class it declares belongs to it. */
    @Override
    public boolean isNameCompatible(String simpleName, Kind kind) {
        return kind == Kind.SOURCE;
    }

    /** The class file the compiler writes for the class className. */
    public JavaFileObject getOutputFile(final String className) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int i = className.indexOf('$') < 0 ? 0 : classNames.size();
        classNames.add(i, className);
        classes.add(i, data);
        return new SimpleJavaFileObject(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS) {
            @Override
            public OutputStream openOutputStream() {
                return data;
            }
        };
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public byte[][] getByteCode() {
        byte[][] res = new byte[classes.size()][];
        for (int i = 0; i < res.length; i++)
            res[i] = classes.get(i).toByteArray();
        return res;
    }
}
