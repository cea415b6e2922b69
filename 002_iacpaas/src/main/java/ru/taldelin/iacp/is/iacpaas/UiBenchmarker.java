/*
 * Times two phases of the UI layer as a standalone program: building a tree of interface elements
 * with the inherited createElems, and rendering that tree to an HTML string. main bootstraps the
 * platform and creates a "ui-buffer" inforesource from the UI structure's generator. It then
 * builds a tree of depth DEPTH, renders it, and prints wall-clock durations, concept and relation
 * counts, and creation time per element. Unbootstrapping sits in a finally block, so the platform
 * is torn down even when building or rendering throws.
 */
package ru.taldelin.iacp.is.iacpaas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.UiBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;

public class UiBenchmarker extends UiBenchmarkerTestCase {

    public static void main(String[] args) {
        try {
            UiBootstrapper.bootstrap("UiBenchmarker", args);
            try {
                long createstart = System.currentTimeMillis();
                UiBuildHelper ui = new UiBuildHelper(IacpaasToolboxImpl.get().storage().getInforesource(
                        Names.UI_STRUCTURE_FULL_NAME).getGeneratorByMeta().generate("ui-buffer"));
                IConcept top = createElems(ui, DEPTH);
                long createfinish = System.currentTimeMillis();
                // The cast is needed because HtmlRender.render takes the internal concept
                // interface, not IConcept.
                String str = renderElems((IConceptInt) top);
                long renderfinish = System.currentTimeMillis();

                IInforesource i = top.getInforesource();
                System.out.println("Общее время выполнения:     " + (renderfinish - createstart) + " мс, в том числе:");
                System.out.println("  время создания элементов: " + (createfinish - createstart) + " мс");
                System.out.println("  время рендеринга:         " + (renderfinish - createfinish) + " мс");
                System.out.println("Создание элементов:");
                System.out.println("  " + totalCreatedElems + " интерфейсных элементов, состоящих из:");
                // Counts are read from the whole ui-buffer inforesource, so they include every
                // concept and relation the builder made, not only one per element.
                System.out.println("    " + ((IInforesourceInt) i).getConceptsAmount() + " понятий");
                System.out.println("    " + ((IInforesourceInt) i).getRelationsAmount() + " отношений");
                // Multiplying by 1000 before dividing keeps precision below a millisecond: 121
                // elements built in 60 ms print 495 µs. The divisor is never zero, because
                // createElems counts at least one element.
                System.out.println("  " + 1000l * (createfinish - createstart) / totalCreatedElems + " мкс на элемент");
                System.out.println("Рендеринг элементов:");
                System.out.println("  длина строки: " + str.length() + " символов");
            } finally {
                UiBootstrapper.unBootstrap();
            }
        } catch (StorageException | UiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when rendering fails, so main still prints the timings and reports a
     * length of 0.
     */
    private static String renderElems(IConceptInt top) {
        try {
            return (String) HtmlRender.render(top);
        } catch (UiException | StorageException e) {
            e.printStackTrace();
        }
        return "";
    }

}
