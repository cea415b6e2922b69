/*
 * Builds a balanced tree of UI elements for benchmarking, and checks that building it stays under
 * a time limit. createElems recurses through depth levels, giving each section SUBTREE_WIDTH
 * children and making text leaves from random binary strings. The static counter and the seeded
 * Random are shared with UiBenchmarker. setUp and tearDown bootstrap and unbootstrap the platform
 * around each test.
 */
package ru.taldelin.iacp.is.iacpaas;

import java.util.Random;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.bootstrap.UiBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;

public class UiBenchmarkerTestCase extends TestCase {

    private static final int SUBTREE_WIDTH = 3;
    /***
     * Глубина дерева, создаваемого для тестирования UI рендерера.
     * 2 -> 13 элементов, 3 -> 40, 4 -> 121, 5 -> 364.
     */
    protected static final int DEPTH = 4;
    private static final int MAX_TIME = 3; // in seconds

    /**
     * Seed 0 makes the leaf texts the same on every run that starts in a fresh JVM.
     */
    protected static Random r = new Random(0);
    protected static int totalCreatedElems = 0;

    /**
     * With width 3 this creates (3^(depth+1)-1)/2 elements: depth 2 gives 9 leaves, 3 sections and
     * 1 root, 13 in all. Children are built before their parent section, so the counter grows
     * leaves first.
     */
    protected static IConcept createElems(UiBuildHelper ui, int depth) throws StorageException, UiException {
        if (depth == 0) {
            totalCreatedElems++;
            return ui.text(Long.toBinaryString(r.nextLong()));
        } else {
            // sub elems
            IConcept[] subelems = new IConcept[SUBTREE_WIDTH];
            for (int i = 0; i < subelems.length; i++) {
                subelems[i] = createElems(ui, depth - 1);
            }
            totalCreatedElems++;
            return ui.sec(subelems);
        }
    }

    //
    // Tests
    //

    public void testUiBuilding() throws Exception {
        UiBuildHelper ui = new UiBuildHelper(IacpaasToolboxImpl.get().storage().getInforesource(
                Names.UI_STRUCTURE_FULL_NAME).getGeneratorByMeta().generate("ui-buffer"));
        long start = System.currentTimeMillis();
        createElems(ui, DEPTH);
        long end = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so any duration up to 3999 ms still counts
        // as under MAX_TIME.
        assertTrue((end - start) / 1000 < MAX_TIME);
    }

    //
    // Set up & Tear down
    //

    protected void setUp() throws Exception {
        UiBootstrapper.bootstrap("UiBenchmarker", UiBootstrapper.TESTING_OPTIONS);
    }

    protected void tearDown() throws Exception {
        UiBootstrapper.unBootstrap();
    }

}
