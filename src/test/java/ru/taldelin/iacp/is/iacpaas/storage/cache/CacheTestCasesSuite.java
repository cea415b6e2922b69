/*
 * Builds, for JUnit's AllTests runner, one JUnit 3 suite made of the listed TestCase classes. Each
 * class gets a sub-suite named by its simple name, holding its test methods except those whose
 * "Class.method" key is in NOT_RUN. Leaving a test out only needs its key in NOT_RUN; a key that
 * matches no test excludes nothing.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the cache test cases of 014_cache against the native storage library (the stand-in of
 * stubs/libmas). Benchmarks, timing-only and empty cases are compiled but left out.
 */
@RunWith(AllTests.class)
public class CacheTestCasesSuite {

    /**
     * Keys are the simple class name, a dot and the test method name, compared exactly with the
     * key built in the loop below.
     */
    private static final Set<String> NOT_RUN = new HashSet<>(Arrays.asList(
            "ConceptGetOutcomingRelationsTestCase.testGetOutRelsRangesSpeeds",
            "ConceptMassiveAddRemoveTestCase.testLargeIrDeleteFirstRel",
            "ConceptMassiveAddRemoveTestCase.testLargeIrDeleteFirstRel2",
            "GarbageCollectorTestCase.testLargeIrGcTime",
            "ConceptsCreateAndDeleteTestCase.testDeleteFNinfo",
            "ConceptsCreateAndDeleteTestCase.testDeleteTerStr",
            "ConceptsCreateAndDeleteTestCase.testDeleteTerBlb",
            "RelationsTestCase.testDelRelPack1speed",
            "RelationsTestCase.testDelRelPack1speed2"));

    /**
     * AllTests runs the suite returned by this static method instead of scanning the class for
     * tests.
     */
    public static Test suite() {
        TestSuite all = new TestSuite("014_cache");
        for (Class<? extends TestCase> c : Arrays.asList(
                ConceptCreateConceptTestCase.class, ConceptGetConceptTypeTestCase.class,
                ConceptGetConceptsTestCase.class, ConceptGetIncomingRelationsTestCase.class,
                ConceptGetOutcomingRelationsTestCase.class, ConceptGetRootTestCase.class,
                ConceptMassiveAddRemove2TestCase.class, ConceptMassiveAddRemoveTestCase.class,
                ConceptRelationTestCase.class, ConceptTeminalValueTestCase.class,
                ConceptTerminalValueDateTestCase.class, ConceptsCommentsTestCase.class,
                ConceptsCreateAndDeleteTestCase.class, ConceptsNamesTestCase.class,
                ConceptsSortTestCase.class, ConceptsTestCase.class, GarbageCollectorTestCase.class,
                GeneralCheckTypeTestCase.class, GeneralDeleteObjectTestCase.class, GetMetasTestCase.class,
                InforesourceContextsTestCase.class, InforesourceFormulasTestCase.class,
                InforesourceLangsTestCase.class, InforesourcesCreateInforesourceTestCase.class,
                InforesourcesGetInforesourceIdTestCase.class, InforesourcesGetInforesourcesTestCase.class,
                InforesourcesUsersTestCase.class, InitialInforesourceTestCase.class, MarkedTestCase.class,
                MetaRelationTestCase.class, QuotasTestCase.class, RelModificationTestCase.class,
                RelationBeginEndTestCase.class, RelationsCommentsTestCase.class, RelationsTestCase.class,
                SimpleCacheTestCase.class)) {
            // Collects the class's test methods so that they can be filtered one by one.
            TestSuite suite = new TestSuite(c);
            // A fresh suite under the class's simple name gets only the tests that pass the
            // filter.
            TestSuite kept = new TestSuite(c.getSimpleName());
            for (Enumeration<Test> e = suite.tests(); e.hasMoreElements(); ) {
                Test t = e.nextElement();
                // Anything that is not a TestCase is kept as it is, since it has no method name to
                // match.
                if (!(t instanceof TestCase)
                        || !NOT_RUN.contains(c.getSimpleName() + "." + ((TestCase) t).getName())) {
                    kept.addTest(t);
                }
            }
            all.addTest(kept);
        }
        return all;
    }
}
