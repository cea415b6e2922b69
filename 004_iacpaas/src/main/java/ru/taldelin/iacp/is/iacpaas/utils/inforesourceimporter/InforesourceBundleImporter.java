/*
 * Imports inforesources from text in a four-step pipeline. An ANTLR lexer and parser read UTF-8
 * input into an AST. The generated tree walker InforesourceImporterTree then walks that AST, and
 * its fund() returns the list of inforesources. The string and file overloads only wrap their
 * input in a stream and choose the getExistingInforesourceInsteadImport flag. Any failure is
 * printed and rethrown as a StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTreeNodeStream;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Импорт пачки ресурсов информации из текста.
 */
public final class InforesourceBundleImporter {
    /**
     * Импорт ресурсов информации из потока inputStream
     * @param getExistingInforesourceInsteadImport - Если true, то в случае,
     * когда в базе уже существует ресурс с таким именем, импорт не проводится,
     * просто берется существующий ресурс
     */
    public static List<IInforesource> importInforesources(InputStream inputStream,
            boolean getExistingInforesourceInsteadImport) throws StorageException {
        try {
            // The input is decoded as UTF-8, which matches the getBytes("UTF-8") used by the
            // string overloads.
            final ANTLRInputStream input = new ANTLRInputStream(inputStream, "UTF-8");
            final InforesourceImporterLexer lexer = new InforesourceImporterLexer(input);
            final CommonTokenStream tokens = new CommonTokenStream(lexer);
            final InforesourceImporterParser parser = new InforesourceImporterParser(tokens);

            // Parses the whole input with the start rule fund and builds the AST that the tree
            // walker then consumes.
            final InforesourceImporterParser.fund_return r = parser.fund();

            final Object t = r.getTree();

            final CommonTreeNodeStream nodes = new CommonTreeNodeStream(t);
            final InforesourceImporterTree diagramTree = new InforesourceImporterTree(nodes);
            // The flag is set on the walker before fund() runs, so it is in place during the walk.
            diagramTree.getExistingInforesourceInsteadImport = getExistingInforesourceInsteadImport;

            return diagramTree.fund();
        } catch (Exception e) {
            // Every exception is wrapped here, StorageException included, so the caller's cause
            // may itself be a StorageException.
            e.printStackTrace();
            throw new StorageException(e);
        }
    }

    public static List<IInforesource> importInforesources(String inforesources) throws StorageException {
        try {
            // The flag is false, so a name clash is not settled by reusing an existing
            // inforesource.
            return importInforesources(new ByteArrayInputStream(inforesources.getBytes("UTF-8")), false);
        } catch (UnsupportedEncodingException e) {
            throw new StorageException(e);
        }
    }

    /**
     * The flag is true, so an inforesource whose name already exists in the base is returned as it
     * is instead of being imported.
     */
    public static List<IInforesource> importInforesourcesOrGetExists(String inforesources) throws StorageException {
        try {
            return importInforesources(new ByteArrayInputStream(inforesources.getBytes("UTF-8")), true);
        } catch (UnsupportedEncodingException e) {
            throw new StorageException(e);
        }
    }

    public static List<IInforesource> importInforesourcesFromFile(String filename) throws StorageException {
        // The assert only runs when assertions are enabled. Otherwise a null name reaches
        // FileInputStream, and the resulting NullPointerException is not an IOException, so it is
        // not wrapped.
        assert filename != null;

        try {
            final FileInputStream fileInputStream = new FileInputStream(filename);
            try {
                return importInforesources(fileInputStream, false);
            } finally {
                // importInforesources does not close the stream, so the file is closed here even
                // when the import fails.
                fileInputStream.close();
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    public static List<IInforesource> importInforesourcesFromFile(File file) throws StorageException {
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                return importInforesources(fileInputStream, false);
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Same as the file-name variant, but existing inforesources are reused, and there is no assert
     * on the name.
     */
    public static List<IInforesource> importInforesourcesFromFileOrGetExists(String filename) throws StorageException {
        try {
            final FileInputStream fileInputStream = new FileInputStream(filename);
            try {
                return importInforesources(fileInputStream, true);
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }
}
