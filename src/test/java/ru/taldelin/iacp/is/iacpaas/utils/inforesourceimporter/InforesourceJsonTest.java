/*
 * Each test bootstraps a testing storage, creates an inforesource named "1" whose root acts as the
 * importing user, and imports the TPIR bundle of InforesourceTpirTest. assertRoundTrip exports
 * each bundle inforesource in one JSON format and imports the text back. The copy must be a new
 * inforesource with the same name, meta, number of contexts and an equal network. The other tests
 * cover a part export along a path, resolving "original_id" to an existing concept, and rejecting
 * tampered or foreign-owned JSON.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceEquals;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterJSON;

/** JSON export and import of inforesources (the user of a testing import is the inforesource named by the owner id). */
public class InforesourceJsonTest {

    private StorageFacet sf;
    private IConcept user;
    private List<IInforesourceInt> irs;

    @Before
    public void setUp() throws Exception {
        StorageBootstrapper.bootstrap("InforesourceJsonTest", StorageBootstrapper.TESTING_OPTIONS);
        sf = IacpaasToolboxImpl.get().storage();
        // The user concept is the root of an inforesource named "1", since a testing import takes
        // its user from the owner id.
        user = ((IInforesourceInt) sf.getInitialInforesource().getGeneratorByMeta().generate("1")).getRoot();
        // The list follows bundle order: 0 is O, 1 is M, 2 is OI and 3 is I, and the tests below
        // index it that way.
        irs = InforesourceBundleImporter.importInforesources(InforesourceTpirTest.BUNDLE);
    }

    @After
    public void tearDown() throws Exception {
        StorageBootstrapper.unBootstrap();
    }

    private void assertRoundTrip(JSONFormat format) throws Exception {
        for (IInforesourceInt ir : irs) {
            String json = new InforesourceExporterJSON().exportInforesource(ir, format, null);
            // The import creates a new inforesource beside the original, hence the different id on
            // the next line.
            IInforesourceInt back = new InforesourceJSONImporter(true).importInforesource(json, user);
            assertNotEquals(ir.getId(), back.getId());
            assertEquals(ir.getName(), back.getName());
            assertTrue(back.getMetaInforesource().is(ir.getMetaInforesource()));
            assertEquals(ir.getInforesourceContextIrs().length, back.getInforesourceContextIrs().length);
            assertTrue(format + " " + ir.getName(),
                    new InforesourceEquals().isEqualSubNetworks(ir.getRoot(), back.getRoot()).isEquals());
        }
    }

    @Test
    public void universalJsonImportsEqual() throws Exception {
        assertRoundTrip(JSONFormat.UNIVERSAL);
    }

    /** The meta format keys successors by meta names, the list and alternative primitives with '$'. */
    @Test
    public void metaJsonImportsEqual() throws Exception {
        assertRoundTrip(JSONFormat.META);
    }

    /** A part export from a start concept keeps, on each level of the path, only the successor on it. */
    @Test
    public void metaJsonPartExportKeepsOnlyThePath() throws Exception {
        Json part = Json.read(new InforesourceExporterJSON().exportInforesource(irs.get(3), JSONFormat.META, null, "/first/1.5", 1));
        assertEquals(1, part.at("a").asJsonList().size());
        assertEquals(1.5, part.at("a").at(0).at("d").at(0).at("$value").asDouble(), 0);
        assertEquals(0, part.at("v").asJsonList().size());
        assertEquals(0, part.at("a").at(0).at("b").asJsonList().size());
    }

    /** A meta concept's "original_id" is the id of its original, as for a target concept. */
    @Test
    public void metaConceptOriginalIdIsTheConceptId() throws Exception {
        IConceptInt x = irs.get(0).getRoot().getDirectSuccessor("x");
        // Adds to M's root a list element cloned from O's x, so M now holds a concept whose
        // original is x.
        irs.get(1).getRoot().getMetaGenerator().generateListElementNonterminalWithClonedName(x, "", "",
                RelationSpecifierType.COPY, RelationRestrictorType.NEW_ONLY);
        for (JSONFormat format : new JSONFormat[] {JSONFormat.UNIVERSAL, JSONFormat.META}) {
            // Rewrites each "original" or "$original" key that has a string value into
            // "original_id" with x's numeric id. Group 1 keeps the "$" that the meta format uses.
            String json = new InforesourceExporterJSON().exportInforesource(irs.get(1), format, null)
                    .replaceAll("\"(\\$?)original\" : \"[^\"]*\"", "\"$1original_id\" : " + x.getId());
            assertTrue(json, json.contains("original_id"));
            IInforesourceInt back = new InforesourceJSONImporter(true).importInforesource(json, user);
            assertTrue(format + "", new InforesourceEquals().isEqualSubNetworks(irs.get(1).getRoot(), back.getRoot()).isEquals());
            // After import, the cloned concept must point back to x itself, found through the id.
            assertTrue(back.getRoot().getDirectSuccessor("x").getOriginalConcept().is(x));
        }
    }

    @Test
    public void refusals() throws Exception {
        String json = new InforesourceExporterJSON().exportInforesource(irs.get(3), JSONFormat.UNIVERSAL, null);
        // Three tampered copies of I's universal export: the format key renamed, the path made to
        // differ from the title, and the ontology naming a meta that does not exist.
        String[] bad = {
                json.replace("\"json_type\"", "\"type_of_json\""),       // no format
                json.replace("\"path\" : \"I$;\"", "\"path\" : \"J$;\""), // title and path differ
                json.replace("\"ontology\" : \"M$;\"", "\"ontology\" : \"Nope$;\"")};
        for (String b : bad) {
            try {
                new InforesourceJSONImporter(true).importInforesource(b, user);
                fail(b);
            } catch (StorageException expected) {
            }
        }
        try {
            // Passing O's root instead of user "1" makes the importer refuse, because the user is
            // not the owner named in the JSON.
            new InforesourceJSONImporter(true).importInforesource(json, irs.get(0).getRoot());
            fail("imported for a user who is not the owner");
        } catch (StorageException expected) {
        }
    }
}
