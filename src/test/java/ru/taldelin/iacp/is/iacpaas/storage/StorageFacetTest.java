package ru.taldelin.iacp.is.iacpaas.storage;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.editor.exceptions.StorageEditException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;

/** An inforesource made from a meta inforesource, generated, navigated and edited. */
public class StorageFacetTest {

    /**
     * Storage of the toolbox bootstrapped in setUp; it is usable only between setUp and tearDown.
     */
    private StorageFacet sf;
    /**
     * The same object serves both views: tests generate successors through it and cast it to
     * IConceptInt to navigate.
     */
    private IConceptGenerator root;

    /**
     * meta M: root -> a (set of named nonterminals) -> b (one string), root -> v (copy) -> alternatives
     * flag (bool) | r (real), root -> c (one integer); inforesource I generated from M
     */
    @Before
    public void setUp() throws Exception {
        // Bootstrapping has to come before the toolbox's storage is read on the next line.
        StorageBootstrapper.bootstrap("StorageFacetTest", StorageBootstrapper.TESTING_OPTIONS);
        sf = IacpaasToolboxImpl.get().storage();
        // Generating by the initial inforesource's meta gives M, whose structure is then described
        // from its root by meta generators.
        IInforesourceIntGenerator g = (IInforesourceIntGenerator) sf.getInitialInforesource()
                .getGeneratorByMeta().generate("M");
        IConceptMetaGenerator m = g.generateMetaFromRoot();
        // Because a is a NOT_EMPTY_SET, its concepts are generated with names and told apart by
        // them, so a repeated name is refused.
        m.generateListElementNonterminal("a", "", "", RelationSpecifierType.NOT_EMPTY_SET, RelationRestrictorType.ALL)
                .generateListElementTerminalSortWithOneSp("b", "", "", ValueType.STRING, RelationRestrictorType.ALL, false);
        // With the COPY specifier, v is made by generateCopy rather than by name.
        IConceptMetaGenerator v = m.generateListElementNonterminal("v", "", "", RelationSpecifierType.COPY,
                RelationRestrictorType.ALL);
        // flag and r are alternatives of v, so a v holds one of them, and generating the second
        // variant fails.
        v.generateAltElementTerminalSortWithOneSp("flag", "", "", ValueType.BOOLEAN, RelationRestrictorType.ALL);
        v.generateAltElementTerminalSortWithOneSp("r", "", "", ValueType.REAL, RelationRestrictorType.ALL);
        // An integer sort: a value given as the int 7 is read back as Long.valueOf(7).
        m.generateListElementTerminalSortWithOneSp("c", "", "", ValueType.INTEGER, RelationRestrictorType.ALL, false);
        root = sf.getInforesource("M").getGeneratorByMeta().generate("I").generateFromRoot();
    }

    @After
    public void tearDown() throws Exception {
        // Releases the storage so that the next setUp bootstraps a new one.
        StorageBootstrapper.unBootstrap();
    }

    @Test
    public void generateNavigateAndEdit() throws Exception {
        // Kept so that it can later be cast to IConceptInt and renamed through its editor.
        IConceptGenerator first = root.generateWithName("a", "first");
        first.generateWithValue("b", "x");
        root.generateWithName("a", "second").generateWithValue("b", "y");
        root.generateCopy("v").generateWithValue("flag", true);
        root.generateWithValue("c", 7);

        IInforesourceInt meta = sf.getInforesource("M");
        IInforesourceInt ir = sf.getInforesource("I");
        assertTrue(ir.getMetaInforesource().is(meta));
        assertArrayEquals(new IInforesourceInt[] {ir}, sf.getInforesourcesByMetaInfouresource(meta));
        IConceptInt r = ir.getRoot();
        assertEquals("I", r.getName());
        // A name path goes by concept names and reaches the terminal b under "second" by its value
        // "y".
        assertEquals("y", r.getSuccessor("second/y").getValue());
        // getSuccessorByMeta walks meta concept names instead of concept names, so "c" and
        // "v/flag" reach the terminals whatever their values are.
        assertEquals(Long.valueOf(7), r.getSuccessorByMeta("c").getValue());
        assertEquals(Boolean.TRUE, r.getSuccessorByMeta("v/flag").getValue());
        assertEquals(2, r.getDirectSuccessorsByMeta("a").length);
        // Goes back up from terminal x to the nearest predecessor whose meta is a, which is the
        // concept named "first".
        assertEquals("first", r.getSuccessor("first/x").getDirectPredecessorByMeta("a").getName());
        assertEquals("b", r.getSuccessor("first/x").getMetaConcept().getName());
        // With true, the path starts with a slash and holds the name segments from the root.
        assertEquals("/first/x", ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes.getPathFromRoot(
                r.getSuccessor("first/x"), true));

        ((IConceptInt) first).getEditor().setName("renamed");
        r.getSuccessor("renamed/x").getEditor().setValue("z");
        assertNull(r.getSuccessor("first"));
        assertEquals("z", r.getSuccessor("renamed/z").getValue());
        // increaseAndGet adds 2 to the stored 7 and returns the new value 9.
        assertEquals(Long.valueOf(9), r.getSuccessorByMeta("c").getEditor().increaseAndGet(2L));
        r.getSuccessor("second").delete();
        assertNull(r.getSuccessor("second"));
        assertEquals(1, r.getDirectSuccessorsByMeta("a").length);
    }

    /** What the meta relations refuse: copies by a set, a second variant, a repeated name, unknown names. */
    @Test
    public void generationAndEditingRules() throws Exception {
        IConceptGenerator first = root.generateWithName("a", "first");
        root.generateWithName("a", "second");
        IConceptGenerator v = root.generateCopy("v");
        v.generateWithValue("flag", false);
        // Each lambda must throw StorageGenerateException; if it succeeds, the AssertionError from
        // fail is not caught and the test fails.
        for (Generation g : new Generation[] {
                () -> root.generateCopy("a"),               // a set is generated with names, not by copy
                () -> root.generateWithName("a", "first"),  // names in a set differ
                () -> v.generateWithValue("r", 1.5),        // one variant of an alternative
                () -> root.generateWithValue("nope", 1),    // no such meta concept
                () -> first.generateWithValue("b", 5L)}) {  // wrong value type for a string sort
            try {
                g.run();
                fail("generated");
            } catch (StorageGenerateException expected) {
            }
        }
        // Renaming "second" to the name of its sibling "first" has to be refused by the editor.
        try {
            ((IConceptInt) root).getSuccessor("second").getEditor().setName("first");
            fail("renamed to a name that is taken");
        } catch (StorageEditException expected) {
        }
        // Root still has only first, second and v, so none of the refused generations left a
        // concept behind.
        assertEquals(3, ((IConceptInt) root).getDirectSuccessors().length);
    }

    /** Deleting a concept takes the links to it; deleting an inforesource makes it unknown by name. */
    @Test
    public void deletes() throws Exception {
        // b is the terminal x under the concept "first".
        IConceptGenerator b = root.generateWithName("a", "first").generateWithValue("b", "x");
        IConceptInt second = (IConceptInt) root.generateWithName("a", "second");
        // The link makes b reachable from "second" without being its own child.
        second.getGenerator().generateLink("b", b);
        // Following the single link under "second" ends at b.
        assertTrue(sf.getInforesource("I").getSingleLinkedSuccessorByPath("second").is(b));
        ((IConceptInt) b).delete();
        // Deleting b also removes the link to it, so "second" has no successors left.
        assertEquals(0, second.getDirectSuccessors().length);
        sf.getInforesource("I").delete();
        try {
            sf.getInforesource("I");
            fail("found a deleted inforesource");
        } catch (StorageInforesourceNotFoundException expected) {
        }
    }

    /** A set of integers 2, 1 made a sequence: the numbers are put in order 1, 2. */
    @Test
    public void setOfIntegersBecomesSequence() throws Exception {
        ((IInforesourceIntGenerator) sf.getInitialInforesource().getGeneratorByMeta().generate("N"))
                .generateMetaFromRoot().generateListElementTerminalSortWithSetSp("n", "", "", ValueType.INTEGER,
                        RelationRestrictorType.ALL, false);
        // J is generated from N, and its values go in as 2 and then 1.
        IConceptGenerator j = sf.getInforesource("N").getGeneratorByMeta().generate("J").generateFromRoot();
        j.generateWithValue("n", 2);
        j.generateWithValue("n", 1);
        // N's root has the single relation n, found at index 0. Making it a NOT_EMPTY_SEQ reorders
        // J's values from 2, 1 to 1, 2.
        sf.getInforesource("N").getRoot().getOutcomingRelations()[0].getEditor()
                .setSpecifier(RelationSpecifierType.NOT_EMPTY_SEQ);
        IConceptInt[] ns = sf.getInforesource("J").getRoot().getDirectSuccessorsByMeta("n");
        assertEquals(Long.valueOf(1), ns[0].getValue());
        assertEquals(Long.valueOf(2), ns[1].getValue());
    }

    /**
     * Unlike Runnable, this lets the lambdas above throw checked exceptions.
     */
    private interface Generation {
        void run() throws Exception;
    }
}
