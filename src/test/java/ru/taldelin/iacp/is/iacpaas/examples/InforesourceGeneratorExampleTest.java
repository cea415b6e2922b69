/*
 * Runs InforesourceGeneratorExample.main with System.out captured, then checks the printed text
 * for both refusal messages and for the tree dumps of the meta-inforesource and the generated
 * inforesources.
 */
package ru.taldelin.iacp.is.iacpaas.examples;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The example bootstraps the storage itself (testing options), generates, prints and unbootstraps. */
public class InforesourceGeneratorExampleTest {

    @Test
    public void printsMetaInforesourceInforesourceAndRefusals() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 here match the UTF-8 decoding of the buffer below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            InforesourceGeneratorExample.main(new String[0]);
        } finally {
            // Restored in finally so that a failing main does not leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        // Strips brace-wrapped hex tags such as {0x3f} so the expected dumps need not match them.
        String text = buf.toString(StandardCharsets.UTF_8.name()).replaceAll("\\{0x[0-9a-f]+\\}", "");
        assertTrue(text, text.contains("Ups! нельзя больше порождать по заданному метаотношению"));
        assertTrue(text, text.contains("Ups! нельзя больше связывать по заданному метаотношению"));
        assertTrue(text, text.contains("R:ТестовыйМетаинфоресурс\n↳    N:a\n     ↳    S:b:STRING\n↳    S:c:INTEGER\n"));
        assertTrue(text, text.contains("R:ТестовыйСгенерированныйИнфоресурс\n↳    N:a\n     ↳    V:abc\n"
                + "↳    N:a\n     ↳    ::: "));
        assertTrue(text, text.contains("(abc)\n↳    N:a\n     ↳    V:ghi\n↳    V:12345\n"));
    }
}
