/*
 * Tests that concept names and terminal sort types are stored side by side, and that a sort type
 * is refused on concepts that cannot have one. testSimple creates six concepts of kind (byte) 2,
 * gives each a name and a different ValueType id, then reads both values back in check().
 * testReset expects setConceptTerminalSortType to throw StorageException for rootid, for the
 * nonterminal cid and for a newly created kind-3 concept.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptsSortTestCase extends CacheTestHelper {
    public void testSimple() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long cid1;
            long cid2;
            long cid3;
            long cid4;
            long cid5;
            long cid6;

            @Override
            protected void create() throws CacheException {
                requireInforesource();
                // Kind 2 is used for every concept that receives a sort type here; testReset
                // expects kind 3 to be refused.
                cid1 = cache.createConcept(trid, irid, (byte) 2);
                cid2 = cache.createConcept(trid, irid, (byte) 2);
                cid3 = cache.createConcept(trid, irid, (byte) 2);
                cid4 = cache.createConcept(trid, irid, (byte) 2);
                cid5 = cache.createConcept(trid, irid, (byte) 2);
                cid6 = cache.createConcept(trid, irid, (byte) 2);
                // Name and sort type are set in alternating order, name first for cid1 and sort
                // first for cid2, so neither setter may clear the other's value.
                cache.setConceptName(trid, cid1, "a");
                cache.setConceptTerminalSortType(trid, cid1, ValueType.STRING.id);
                cache.setConceptTerminalSortType(trid, cid2, ValueType.INTEGER.id);
                // A Cyrillic name checks that non-ASCII text round-trips unchanged next to a sort
                // type.
                cache.setConceptName(trid, cid2, "длинное имя терминала-сорта");
                cache.setConceptName(trid, cid3, "ccc");
                cache.setConceptTerminalSortType(trid, cid3, ValueType.REAL.id);
                cache.setConceptTerminalSortType(trid, cid4, ValueType.BOOLEAN.id);
                cache.setConceptName(trid, cid4, "dddd");
                cache.setConceptName(trid, cid5, "eeeee");
                cache.setConceptTerminalSortType(trid, cid5, ValueType.DATE.id);
                cache.setConceptName(trid, cid6, "some long name");
                cache.setConceptTerminalSortType(trid, cid6, ValueType.BLOB.id);
            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid1)), "a");
                // Each concept has a distinct ValueType id, so mixing up the ids of any two
                // concepts would fail one of these assertions.
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid1), ValueType.STRING.id);
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid2)), "длинное имя терминала-сорта");
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid2), ValueType.INTEGER.id);
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid3)), "ccc");
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid3), ValueType.REAL.id);
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid4)), "dddd");
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid4), ValueType.BOOLEAN.id);
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid5)), "eeeee");
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid5), ValueType.DATE.id);
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid6)), "some long name");
                TestCase.assertEquals(cache.getConceptTerminalSortType(trid, cid6), ValueType.BLOB.id);
            }
        });
    }

    public void testReset() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesourceWithNonterminal();
                // TestCase.fail throws AssertionFailedError, which is not a StorageException. Only
                // the expected refusal is caught, and a missing refusal still fails the test.
                try {
                    cache.setConceptTerminalSortType(trid, rootid, ValueType.INTEGER.id);
                    TestCase.fail("У начального понятия нельзя устанавливать сорт");
                } catch (StorageException ignore) { }
                try {
                    cache.setConceptTerminalSortType(trid, cid, ValueType.INTEGER.id);
                    TestCase.fail("У нетерминалов нельзя устанавливать сорт");
                } catch (StorageException ignore) { }
                try {
                    // A concept of kind 3 is created inline and passed straight to the setter,
                    // which must refuse it like the two cases above.
                    cache.setConceptTerminalSortType(trid, cache.createConcept(trid, irid, (byte) 3), ValueType.INTEGER.id);
                    TestCase.fail("У терминалов-значений нельзя устанавливать сорт");
                } catch (StorageException ignore) { }
            }

            // All assertions of this test happen in create(), so check() is empty.
            @Override
            protected void check() {
            }
        });
    }
}
