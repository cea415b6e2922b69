/*
 * Tests TPIR text export and import. BUNDLE (also used by InforesourceJsonTest) holds four
 * inforesources: meta O; meta M, which uses lists, sets, alternatives, typed sorts, comments, a
 * fixed value and a proxy to O; OI, an instance of O; and I, an instance of M with OI as its
 * context. exportAndImport writes an inforesource to a temporary file in test mode and reads it
 * back as a separate "exported" copy. The tests compare such copies with their sources, check
 * single decoded values and links from the bundle, and require malformed text to fail with an
 * error that names the offending line.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterTPIR;

/** TPIR text export and import of inforesources. */
public class InforesourceTpirTest {

    /** Every construct the exporter writes: alternatives, sorts, values of each type, comments, links, a proxy, a clone, a context. */
    static final String BUNDLE = String.join("\n",
            "O", "{", "  ~set ~all x", "  {", "    ~one y [int]", "  }", "}",
            "M", "{",
            "  ~list ~all a #c meta comment", "  {", "    b [str] #r relc", "    ~set d [real]", "    bl [blob]", "  }",
            "  ~all v", "  ~ALT{", "    flag [bool]", "    dt [date]", "  }",
            "  ~all  [\"fixed\"]", "  c [int]", "  ~proxy ~> O$;", "}",
            "OI <<< O", "{", "  x [ox1]", "  {", "    y [5]", "  }", "  x [ox2]", "}",
            "I <<< M <OI>", "{",
            "  a [first] #c c1", "  {", "    b [\"q\\0x34u\\0x39o\\0x92te\"]", "    d [1.5]", "    d [2]",
            "    bl ['08626c6f622e646174ff00']", "  }",
            "  a [<- I$/first;]", "  {", "    b [-> I$/first/q\"u'o\\te;]", "  }",
            "  v", "  {", "    dt [05.03.2021-07:08:09.010]", "  }",
            "  [\"fixed\"]", "  c [7]", "  x [-> OI$/ox2;]", "}", "");

    private StorageFacet sf;

    @Before
    public void setUp() throws Exception {
        StorageBootstrapper.bootstrap("InforesourceTpirTest", StorageBootstrapper.TESTING_OPTIONS);
        sf = IacpaasToolboxImpl.get().storage();
    }

    @After
    public void tearDown() throws Exception {
        StorageBootstrapper.unBootstrap();
    }

    /** The export in test mode names the copy "exported ..." and keeps the meta, so both live side by side. */
    private IInforesourceInt exportAndImport(IInforesourceInt ir) throws Exception {
        // The temporary file is deleted in finally, even when an assertion fails.
        File file = File.createTempFile("tpir", ".irs");
        try {
            // The last argument turns on test mode, which gives the imported copy the "exported "
            // prefix checked below.
            new InforesourceExporterTPIR().exportInforesourceToFile(file, ir, true);
            // The file holds one inforesource only, so exactly one must come back.
            List<IInforesourceInt> imported = InforesourceBundleImporter.importInforesourcesFromFile(file);
            assertEquals(1, imported.size());
            assertEquals("exported " + ir.getName(), imported.get(0).getName());
            assertTrue(imported.get(0).getMetaInforesource().is(ir.getMetaInforesource()));
            return imported.get(0);
        } finally {
            file.delete();
        }
    }

    private static void assertEqualInforesources(IInforesourceInt a, IInforesourceInt b) throws Exception {
        assertTrue(new InforesourceEquals().isEqualSubNetworks(a.getRoot(), b.getRoot(), true).isEquals());
    }

    @Test
    public void exportedInforesourceImportsEqual() throws Exception {
        // Builds M with generators rather than text: a non-empty list element a, with a string
        // sort b under it.
        IInforesourceIntGenerator g = (IInforesourceIntGenerator) sf.getInitialInforesource()
                .getGeneratorByMeta().generate("M");
        IConceptMetaGenerator a = g.generateMetaFromRoot().generateListElementNonterminal("a", "", "",
                RelationSpecifierType.NOT_EMPTY_LIST, RelationRestrictorType.ALL);
        a.generateListElementTerminalSortWithOneSp("b", "", "", ValueType.STRING, RelationRestrictorType.ALL, false);
        IConceptGenerator root = sf.getInforesource("M").getGeneratorByMeta().generate("I").generateFromRoot();
        IConceptGenerator b = root.generateWithName("a", "first").generateWithValue("b", "x");
        // A second "a" whose b is a link to first's b, inside the same inforesource.
        root.generateWithName("a", "second").generateLink("b", b);

        IInforesourceInt copy = exportAndImport(sf.getInforesource("I"));
        assertEqualInforesources(sf.getInforesource("I"), copy);
        // The meta M round-trips equally well.
        assertEqualInforesources(sf.getInforesource("M"), exportAndImport(sf.getInforesource("M")));
        // the link of the copy leads into the copy itself
        assertTrue(copy.getRoot().getSuccessor("second/x").getInforesource().is(copy));
        root.generateWithName("a", "third");
        assertFalse(new InforesourceEquals().isEqualSubNetworks(sf.getInforesource("I").getRoot(), copy.getRoot(), true)
                .isEquals());
    }

    @Test
    public void bundleImportsWithEveryConstructAndRoundTrips() throws Exception {
        List<IInforesourceInt> irs = InforesourceBundleImporter.importInforesources(BUNDLE);
        // Four inforesources in bundle order: O, M, OI, I.
        assertEquals(4, irs.size());
        IConceptInt i = irs.get(3).getRoot();
        // The escapes in first's b literal must decode to this string, the same text that the
        // second "a" uses in its link path.
        assertEquals("q\"u'o\\te", i.getSuccessor("first").getSuccessorByMeta("b").getValue());
        // Real values name their concepts, so "d [2]" becomes the value 2.0 under the name "2.0".
        assertArrayEquals(new Object[] {1.5, 2.0}, new Object[] {
                i.getSuccessor("first/1.5").getValue(), i.getSuccessor("first/2.0").getValue()});
        // The hex blob literal must read back as a Blob equal to this one, name and bytes
        // together.
        assertEquals(new Blob("blob.dat", new byte[] {(byte) 0xff, 0}), i.getSuccessorByMeta("a/bl").getValue());
        assertEquals(DataConverter.str2date("05.03.2021-07:08:09.010"), i.getSuccessorByMeta("v/dt").getValue());
        assertEquals("c1", i.getSuccessor("first").getComment());
        assertEquals("relc", irs.get(1).getRoot().getSuccessor("a").getOutcomingRelation("b").getComment());
        // The second "a" is declared with "<- I$/first;", so its original concept is first.
        assertTrue(i.getDirectSuccessorsByMeta("a")[1].getOriginalConcept().is(i.getSuccessor("first")));
        // "x [-> OI$/ox2;]" makes x a link to OI's ox2, not a new concept.
        assertTrue(i.getSuccessorByMeta("x").is(irs.get(2).getRoot().getSuccessor("ox2")));
        // "<OI>" after the meta name makes OI the first context of I.
        assertTrue(irs.get(3).getInforesourceContextIrs()[0].is(irs.get(2)));
        // "~proxy ~> O$;" becomes a relation from M's root to O's root with the PROXY specifier.
        assertEquals(RelationSpecifierType.PROXY, irs.get(1).getRoot().getOutcomingRelation(irs.get(0).getRoot()).getEndSp());
        for (IInforesourceInt ir : irs) {
            assertEqualInforesources(ir, exportAndImport(ir));
        }
    }

    @Test
    public void malformedTextIsRefusedWithItsError() throws Exception {
        String[][] cases = {
                {"X\n{\n  a [\n}\n", "line 5"},                          // unclosed bracket
                {"X\n{\n  a\n  {\n  }\n}\n}\n", "line 7"},               // brace without block
                {"X <<< Nope\n{\n}\n", "строка 1"},                       // unknown meta inforesource
                {"X\n{\n  ~bogus a\n}\n", "строка 3"},                    // unknown specifier
                {"X\n{\n  a\n}\nY <<< X\n{\n  b [q]\n}\n", "строка 7"},  // no meta relation to 'b'
                {"X\n{\n  -> Z$/q;\n}\n", "строка 3"}};                   // reference to nothing
        for (String[] c : cases) {
            try {
                InforesourceBundleImporter.importInforesources(c[0]);
                fail("imported " + c[0]);
            } catch (StorageException e) {
                // The message is passed to assertTrue so that a mismatch shows the actual error.
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
