/*
 * Each test bootstraps a fresh testing storage under its own name, imports one text bundle, and
 * unbootstraps afterwards, so no test sees another's changes. The bundle defines a small language
 * FM for conditions and queries, a condition inforesource F and a query inforesource Q written in
 * it, and a meta M with data D. cloneInforesources covers cloning M and D together, cloning D into
 * an empty instance of M, and the refusal to clone a system inforesource. completeness deletes
 * concepts to make D and then FM incomplete. contextConditionsAndQueries links F to M as its
 * formulas, then evaluates the condition and the count query against D before and after a
 * deletion.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageContextAndQueryException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceIncompletenessException;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

/** Clone, completeness check, context conditions and queries (local terms only). */
public class InforesourceUtilsTest {

    /** A small language of conditions and queries (FM), conditions F and a query Q in it, data D of meta M. */
    private static final String TERM = "-> FM$/условие/равенство/левая часть/терм;";
    /**
     * F's condition "пять вершин" requires that the count of all vertices equals the constant 5,
     * and Q reads that same count. D has five concepts: the root, x, 1, y and 2.
     */
    private static final String BUNDLE = String.join("\n",
            "FM", "{",
            "  ~setmm ~all условие", "  ~ALT{",
            "    ~all равенство", "    {",
            "      ~all левая часть", "      {",
            "        ~all терм", "        ~ALT{",
            "          целочисленная константа [int]",
            "          ~all мощность множества", "          {", "            ~all " + TERM, "          }",
            "          ~all все вершины", "          {", "            ~onemm область выбора [str]", "          }", "        }",
            "      }",
            "      ~all правая часть", "      {", "        ~all " + TERM, "      }",
            "    }",
            "    ~all истина", "    {", "      ~onemm пояснение [str]", "    }", "  }",
            "  ~setmm ~all запрос", "  {", "    ~all чтение", "    {", "      ~all " + TERM, "    }", "  }",
            "}",
            "F <<< FM", "{", "  условие [пять вершин]", "  {", "    равенство", "    {",
            "      левая часть", "      {", "        терм", "        {", "          мощность множества", "          {",
            "            терм", "            {", "              все вершины", "            }",
            "          }", "        }", "      }",
            "      правая часть", "      {", "        терм", "        {", "          целочисленная константа [5]",
            "        }", "      }", "    }", "  }", "}",
            "Q <<< FM", "{", "  запрос [сколько]", "  {", "    чтение", "    {", "      терм", "      {",
            "        мощность множества", "        {", "          терм", "          {", "            все вершины",
            "          }", "        }", "      }", "    }", "  }", "}",
            "M", "{", "  ~set ~all a", "  {", "    b [int]", "  }", "}",
            "D <<< M", "{", "  a [x]", "  {", "    b [1]", "  }", "  a [y]", "  {", "    b [2]", "  }", "}", "");

    private StorageFacet sf;

    @Before
    public void setUp() throws Exception {
        // The storage is rebuilt for every test, and tearDown's unBootstrap releases it, so
        // deletions in one test do not carry into the next.
        StorageBootstrapper.bootstrap("InforesourceUtilsTest", StorageBootstrapper.TESTING_OPTIONS);
        sf = IacpaasToolboxImpl.get().storage();
        // Imports FM, F, Q, M and D in bundle order; later entries refer to earlier ones with
        // "<<<".
        InforesourceBundleImporter.importInforesources(BUNDLE);
    }

    @After
    public void tearDown() throws Exception {
        StorageBootstrapper.unBootstrap();
    }

    private boolean equal(IInforesourceInt a, IInforesourceInt b) throws Exception {
        // Both networks are compared from their roots, and only the overall verdict is used.
        return new InforesourceEquals().isEqualSubNetworks(a.getRoot(), b.getRoot(), true).isEquals();
    }

    @Test
    public void cloneInforesources() throws Exception {
        IInforesourceInt m = sf.getInforesource("M"), d = sf.getInforesource("D");
        // Cloned in one call, so references between the inputs are remapped to the clones; names
        // get the "K " prefix and clones[i] corresponds to input i.
        IInforesourceInt[] clones = new InforesourceClone().cloneInforesources(new IInforesourceInt[] {m, d}, "K ", false);
        assertEquals("K D", clones[1].getName());
        assertTrue(equal(d, clones[1]));
        // the clone of D is an instance of the clone of M, not of M
        assertTrue(clones[1].getMetaInforesource().is(clones[0]));
        // The relation out of x follows a meta relation that begins in the clone of M. This shows
        // that D's relations are remapped to the clone too, not only its meta link.
        assertTrue(clones[1].getRoot().getSuccessor("x").getOutcomingRelations()[0].getMetaRelation().getBegin()
                .getInforesource().is(clones[0]));
        // A fresh, empty instance of M named T serves as the target of cloneTo.
        IInforesourceInt target = (IInforesourceInt) m.getGeneratorByMeta().generate("T");
        d.cloneTo(target, false);
        assertTrue(equal(d, target));
        // Deleting y from the target leaves D untouched, so the two networks now differ.
        target.getRoot().getSuccessor("y").delete();
        assertFalse(equal(d, target));
        // a system inforesource is not cloned, and the target keeps what it holds
        d.setSystem(true);
        try {
            d.cloneTo(target, false);
            fail("cloned a system inforesource");
        } catch (StorageException expected) {
        }
        assertNotNull(target.getRoot().getSuccessor("x"));
    }

    @Test
    public void completeness() throws Exception {
        sf.getInforesource("FM").checkCompleteness();
        IInforesourceInt d = sf.getInforesource("D");
        d.checkCompleteness();
        // "y/2" is the path to y's successor named 2, the b value. Without it y lacks its required
        // b, so the error names 'D/y'.
        d.getRoot().getSuccessor("y/2").delete();
        try {
            d.checkCompleteness();
            fail("complete without y/b");
        } catch (StorageInforesourceIncompletenessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'D/y'"));
        }
        // With "истина" deleted, the ALT in "условие" has one variant left, and FM is then
        // reported incomplete.
        sf.getInforesource("FM").getRoot().getSuccessor("условие/истина").delete();
        try {
            sf.getInforesource("FM").checkCompleteness();
            fail("an alternative of one variant is complete");
        } catch (StorageInforesourceIncompletenessException expected) {
        }
    }

    @Test
    public void contextConditionsAndQueries() throws Exception {
        IInforesourceInt m = sf.getInforesource("M"), d = sf.getInforesource("D");
        try {
            // No formulas are linked to M yet, so checking is refused with an exception rather
            // than passing.
            d.checkContextFormulas();
            fail("checked without conditions");
        } catch (StorageContextAndQueryException expected) {
        }
        // the platform links the conditions of a meta inforesource when the language is in the fund
        Cache.getInstance().setInforesourceFormulasIrId(1L, m.getId(), sf.getInforesource("F").getId());
        assertEquals("", d.checkContextFormulas());
        IConceptInt read = sf.getInforesource("Q").getRoot().getSuccessor("сколько");
        // The query counts all vertices of D: 5 here, and 4 after y's b value is deleted.
        assertEquals(5L, new InforesourceContextAndQuery(d).evaluateQuery(read));
        d.getRoot().getSuccessor("y/2").delete();
        assertEquals("пять вершин", d.checkContextFormulas());
        assertEquals(4L, new InforesourceContextAndQuery(d).evaluateQuery(read));
    }
}
