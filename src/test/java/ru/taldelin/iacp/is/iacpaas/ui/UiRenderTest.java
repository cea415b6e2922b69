/*
 * Checks that a window built as JSON by UiBuildHelperJSON renders to the expected HTML after a
 * round trip through JSON text. It also runs UiBenchmarker in a child JVM and checks its exit code
 * and report.
 */
package ru.taldelin.iacp.is.iacpaas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import mjson.Json;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.ChildJvm;

/**
 * The JSON form of a window: UiBuildHelperJSON builds it, HtmlRenderJSON renders it; and
 * UiBenchmarker.main, which builds and renders its tree of elements.
 */
public class UiRenderTest {

    @Test
    public void jsonWindow() throws Exception {
        UiBuildHelperJSON ui = new UiBuildHelperJSON();
        // The form's first argument becomes its id in the rendered markup.
        Json window = ui.jform("Калькулятор",
                ui.jsec(ui.jselect("action", "add", "sub"), ui.jtextfield("a", "0"), ui.jbutton("Вычислить")),
                ui.jtable(ui.row(ui.cell(ui.jtext("ячейка")))),
                ui.jtag("b", Collections.singletonMap("style", "x"), ui.jtext("жирный")));
        // Rendering what Json.read parses from the text tests the serialized form, not only the
        // objects in memory.
        String html = (String) HtmlRenderJSON.render(Json.read(window.toString()));
        // Pins the exact markup of the select, its options and the text input, and the start of
        // the button's onclick.
        assertTrue(html, html.startsWith("<form id=\"Калькулятор\" method=\"post\"><div><select   name=\"action\" >"
                + "<option value=\"add\">add</option><option value=\"sub\">sub</option></select>"
                + "<input   type=\"text\" name=\"a\" value=\"0\" ></input><button onclick=\"iacpaasOnClick(this, 'action="));
        // A cell made without options gets left and top alignment and a black border on a white
        // background, written as hex colours.
        assertTrue(html, html.contains("<td align=\"left\" valign=\"top\" bordercolor=\"#000000\" bgcolor=\"#ffffff\""));
        assertTrue(html, html.endsWith("<b  style=\"x\">жирный</b></form>"));

        // a size given to a cell reaches the page; the default size (0) sends none
        String sized = (String) HtmlRenderJSON.render(Json.read(ui.jtable(ui.row(ui.cell(null, "left", "top",
                Color.BLACK, Color.WHITE, false, "0", "50", false, ui.jtext("ячейка")))).toString()));
        // Both sides are checked in one condition: the width is present and no height attribute at
        // all.
        assertTrue(sized, sized.contains("width=\"50\"") && !sized.contains("height="));
    }

    @Test
    public void benchmarker() throws Exception {
        // A cache folder of the child's own, removed in finally whatever the outcome.
        File cache = Files.createTempDirectory("iacpaas-bench").toFile();
        // The benchmark runs in a separate process, which closing the resource ends.
        try (ChildJvm bench = new ChildJvm("ru.taldelin.iacp.is.iacpaas.UiBenchmarker", "-d", cache.getPath())) {
            // The child's log is the failure message, so a failing run shows its output.
            assertEquals(bench.log(), 0, bench.exitCode(60));
            assertTrue(bench.log(), bench.log().contains("  121 интерфейсных элементов, состоящих из:"));
            // (?s) lets .* cross line ends; the length must be a positive number with no leading
            // zero.
            assertTrue(bench.log(), bench.log().matches("(?s).*длина строки: [1-9][0-9]* символов.*"));
        } finally {
            FileUtils.deleteDirectory(cache);
        }
    }
}
