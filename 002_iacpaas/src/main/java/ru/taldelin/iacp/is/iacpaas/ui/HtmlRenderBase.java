/*
 * Base for HTML renderers. It holds short attribute-key constants and a helper that escapes single
 * quotes. It also has two holder classes: Redirect pairs a page with its parameters, and
 * Attachment pairs a file name with a blob stream.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public abstract class HtmlRenderBase {

    static final String INNER_ELEMENTS = "iels";
    static final String CLASS_ATTRIBUTE = "clas";
    static final String HINT_ATTRIBUTE = "titl";

    /**
     * Looks up the inforesource whose name is elementName prefixed with "a" and returns its id.
     */
    private long getInterfaceIrId(String elementName) throws StorageException {
        return IacpaasToolboxImpl.get().storage().getInforesource("a" + elementName).getId();
    }


    /**
     * экранирует одинарные кавычки обратной косой чертой
     */
    public static String maskQuote(final String input) {
        // Null and empty input both give an empty string rather than null.
        if (input == null || input.isEmpty())
            return "";

        int len = input.length();
        // The capacity leaves a quarter extra for added backslashes. For example, "it's" (4 chars)
        // becomes "it\'s" (5 chars).
        final StringBuilder result = new StringBuilder(len + len / 4);
        final StringCharacterIterator iterator = new StringCharacterIterator(input);

        char ch = iterator.current();

        // Copies each character in order and puts a backslash before every single quote. Other
        // characters, including existing backslashes, are left unchanged.
        while (ch != CharacterIterator.DONE) {
            if (ch == '\'')
                result.append("\\'");
            else
                result.append(ch);
            ch = iterator.next();
        }

        return result.toString();
    }

    public static class Redirect {
        public String page;
        public String params;

        public Redirect(String page, String params) {
            this.page = page;
            this.params = params;
        }
    }

    public static class Attachment {
        public String filename;
        public BlobInputStream blob;

        public Attachment(String filename, BlobInputStream blob) {
            this.filename = filename;
            this.blob = blob;
        }
    }
}
