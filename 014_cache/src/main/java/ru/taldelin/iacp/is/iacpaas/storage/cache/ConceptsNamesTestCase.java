/*
 * Tests that the cache stores, overwrites and reads back concept names, and that concepts whose
 * names were rewritten can then be deleted. Each test hands createAndCheck an anonymous
 * CreateAndCheck whose create() builds concepts under trid and irid and whose check() reads them
 * back. The concept ids live in fields of that anonymous object, so they are the only state
 * carried from create() to check(). Names are compared as text through String.valueOf on the value
 * cast to Object. A name cleared with null is expected to read back as empty text, not as null.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptsNamesTestCase extends CacheTestHelper {
    /**
     * Six concepts each get one name, ranging from a single character to a name with spaces, and
     * check() expects every name back unchanged.
     */
    public void testSimple() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // The ids are fields, not locals, because check() is a separate method and must find
            // the same concepts that create() made.
            long cid1;
            long cid2;
            long cid3;
            long cid4;
            long cid5;
            long cid6;

            @Override
            protected void create() throws CacheException {
                // createConcept below takes irid, so the inforesource helper is called before any
                // concept is made.
                requireInforesource();
                // The same (byte) 1 is passed for every concept in this file; only the names vary
                // between concepts.
                cid1 = cache.createConcept(trid, irid, (byte) 1);
                cid2 = cache.createConcept(trid, irid, (byte) 1);
                cid3 = cache.createConcept(trid, irid, (byte) 1);
                cid4 = cache.createConcept(trid, irid, (byte) 1);
                cid5 = cache.createConcept(trid, irid, (byte) 1);
                cid6 = cache.createConcept(trid, irid, (byte) 1);
                cache.setConceptName(trid, cid1, "a");
                cache.setConceptName(trid, cid2, "bb");
                cache.setConceptName(trid, cid3, "ccc");
                cache.setConceptName(trid, cid4, "dddd");
                cache.setConceptName(trid, cid5, "eeeee");
                cache.setConceptName(trid, cid6, "some long name");
            }

            @Override
            protected void check() throws CacheException {
                // Casting to Object selects String.valueOf(Object), which returns the value's
                // toString() or the text "null". The comparison is therefore by text, and a null
                // result fails the assertion instead of throwing.
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid1)), "a");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid2)), "bb");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid3)), "ccc");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid4)), "dddd");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid5)), "eeeee");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid6)), "some long name");
            }
        });
    }

    /**
     * Each of eight concepts gets two names in a row, and only the second must survive. The pairs
     * cover long to short, short to long, text to empty, text to null, null to text and empty to
     * text. Afterwards every concept is removed with deleteObject.
     */
    public void testReset() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long cid1;
            long cid2;
            long cid3;
            long cid4;
            long cid5;
            long cid6;
            long cid7;
            long cid8;

            @Override
            protected void create() throws CacheException {
                requireInforesource();
                cid1 = cache.createConcept(trid, irid, (byte) 1);
                cid2 = cache.createConcept(trid, irid, (byte) 1);
                cid3 = cache.createConcept(trid, irid, (byte) 1);
                cid4 = cache.createConcept(trid, irid, (byte) 1);
                cid5 = cache.createConcept(trid, irid, (byte) 1);
                cid6 = cache.createConcept(trid, irid, (byte) 1);
                cid7 = cache.createConcept(trid, irid, (byte) 1);
                cid8 = cache.createConcept(trid, irid, (byte) 1);
                // For example, cid1 goes from "a" to "", and check() expects ""; cid4 drops from a
                // 56-character name to "abc".
                cache.setConceptName(trid, cid1, "a");
                cache.setConceptName(trid, cid1, "");
                cache.setConceptName(trid, cid2, "bb");
                // Setting null acts as a reset: check() expects cid2 to read as empty text, the
                // same as cid6 below.
                cache.setConceptName(trid, cid2, null);
                cache.setConceptName(trid, cid3, "ccc");
                cache.setConceptName(trid, cid3, "k");
                cache.setConceptName(trid, cid4, "abcdef12345678901234567890123456789012345678901234567890");
                cache.setConceptName(trid, cid4, "abc");
                cache.setConceptName(trid, cid5, "asdfghjklqwertyuiopzxcvbnm asdfghjklqwertyuiopzxcvbnm");
                cache.setConceptName(trid, cid5, "qqaazzwwssxxeeddccrrffvvttggbb");
                cache.setConceptName(trid, cid6, "uiutwrtsdfgsdftvbdstjvxzcgr;tih;xhgsrtwertfgsdfhgertert;iohv;oi");
                cache.setConceptName(trid, cid6, null);
                cache.setConceptName(trid, cid7, "");
                cache.setConceptName(trid, cid7, "ab");
                // A null first value followed by a real name checks that a cleared name can be
                // filled again.
                cache.setConceptName(trid, cid8, null);
                cache.setConceptName(trid, cid8, "qw er ty ui op as df gh jk lz xc vb nm");

            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid1)), "");
                // Through valueOf(Object), getting "" here means getConceptName returned a
                // non-null value whose toString() is empty, even though null was the last name
                // set.
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid2)), "");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid3)), "k");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid4)), "abc");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid5)), "qqaazzwwssxxeeddccrrffvvttggbb");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid6)), "");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid7)), "ab");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid8)), "qw er ty ui op as df gh jk lz xc vb nm");
                
                // The deletes run after the reads, so each concept is removed while its final name
                // is in place; testReset2 repeats this with deleteConcept.
                cache.deleteObject(trid, cid1);
                cache.deleteObject(trid, cid2);
                cache.deleteObject(trid, cid3);
                cache.deleteObject(trid, cid4);
                cache.deleteObject(trid, cid5);
                cache.deleteObject(trid, cid6);
                cache.deleteObject(trid, cid7);
                cache.deleteObject(trid, cid8);
                
                // Both exists and existsConcept must report false for every id after deletion, so
                // neither lookup may still see a removed concept.
                TestCase.assertFalse(cache.exists(trid, cid1));
                TestCase.assertFalse(cache.exists(trid, cid2));
                TestCase.assertFalse(cache.exists(trid, cid3));
                TestCase.assertFalse(cache.exists(trid, cid4));
                TestCase.assertFalse(cache.exists(trid, cid5));
                TestCase.assertFalse(cache.exists(trid, cid6));
                TestCase.assertFalse(cache.exists(trid, cid7));
                TestCase.assertFalse(cache.exists(trid, cid8));
                TestCase.assertFalse(cache.existsConcept(trid, cid1));
                TestCase.assertFalse(cache.existsConcept(trid, cid2));
                TestCase.assertFalse(cache.existsConcept(trid, cid3));
                TestCase.assertFalse(cache.existsConcept(trid, cid4));
                TestCase.assertFalse(cache.existsConcept(trid, cid5));
                TestCase.assertFalse(cache.existsConcept(trid, cid6));
                TestCase.assertFalse(cache.existsConcept(trid, cid7));
                TestCase.assertFalse(cache.existsConcept(trid, cid8));
            }
        });
    }

    /**
     * Uses the same renames and expected names as testReset, but removal goes through
     * deleteConcept instead of deleteObject. Keep the two tests in step if the expected names
     * change.
     */
    public void testReset2() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            long cid1;
            long cid2;
            long cid3;
            long cid4;
            long cid5;
            long cid6;
            long cid7;
            long cid8;

            @Override
            protected void create() throws CacheException {
                requireInforesource();
                cid1 = cache.createConcept(trid, irid, (byte) 1);
                cid2 = cache.createConcept(trid, irid, (byte) 1);
                cid3 = cache.createConcept(trid, irid, (byte) 1);
                cid4 = cache.createConcept(trid, irid, (byte) 1);
                cid5 = cache.createConcept(trid, irid, (byte) 1);
                cid6 = cache.createConcept(trid, irid, (byte) 1);
                cid7 = cache.createConcept(trid, irid, (byte) 1);
                cid8 = cache.createConcept(trid, irid, (byte) 1);
                cache.setConceptName(trid, cid1, "a");
                cache.setConceptName(trid, cid1, "");
                cache.setConceptName(trid, cid2, "bb");
                cache.setConceptName(trid, cid2, null);
                cache.setConceptName(trid, cid3, "ccc");
                cache.setConceptName(trid, cid3, "k");
                cache.setConceptName(trid, cid4, "abcdef12345678901234567890123456789012345678901234567890");
                cache.setConceptName(trid, cid4, "abc");
                cache.setConceptName(trid, cid5, "asdfghjklqwertyuiopzxcvbnm asdfghjklqwertyuiopzxcvbnm");
                cache.setConceptName(trid, cid5, "qqaazzwwssxxeeddccrrffvvttggbb");
                cache.setConceptName(trid, cid6, "uiutwrtsdfgsdftvbdstjvxzcgr;tih;xhgsrtwertfgsdfhgertert;iohv;oi");
                cache.setConceptName(trid, cid6, null);
                cache.setConceptName(trid, cid7, "");
                cache.setConceptName(trid, cid7, "ab");
                cache.setConceptName(trid, cid8, null);
                cache.setConceptName(trid, cid8, "qw er ty ui op as df gh jk lz xc vb nm");

            }

            @Override
            protected void check() throws CacheException {
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid1)), "");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid2)), "");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid3)), "k");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid4)), "abc");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid5)), "qqaazzwwssxxeeddccrrffvvttggbb");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid6)), "");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid7)), "ab");
                TestCase.assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid8)), "qw er ty ui op as df gh jk lz xc vb nm");

                // Using deleteConcept is the only difference from testReset; the existence checks
                // that follow are the same.
                cache.deleteConcept(trid, cid1);
                cache.deleteConcept(trid, cid2);
                cache.deleteConcept(trid, cid3);
                cache.deleteConcept(trid, cid4);
                cache.deleteConcept(trid, cid5);
                cache.deleteConcept(trid, cid6);
                cache.deleteConcept(trid, cid7);
                cache.deleteConcept(trid, cid8);

                TestCase.assertFalse(cache.exists(trid, cid1));
                TestCase.assertFalse(cache.exists(trid, cid2));
                TestCase.assertFalse(cache.exists(trid, cid3));
                TestCase.assertFalse(cache.exists(trid, cid4));
                TestCase.assertFalse(cache.exists(trid, cid5));
                TestCase.assertFalse(cache.exists(trid, cid6));
                TestCase.assertFalse(cache.exists(trid, cid7));
                TestCase.assertFalse(cache.exists(trid, cid8));
                TestCase.assertFalse(cache.existsConcept(trid, cid1));
                TestCase.assertFalse(cache.existsConcept(trid, cid2));
                TestCase.assertFalse(cache.existsConcept(trid, cid3));
                TestCase.assertFalse(cache.existsConcept(trid, cid4));
                TestCase.assertFalse(cache.existsConcept(trid, cid5));
                TestCase.assertFalse(cache.existsConcept(trid, cid6));
                TestCase.assertFalse(cache.existsConcept(trid, cid7));
                TestCase.assertFalse(cache.existsConcept(trid, cid8));
            }
        });
    }

    /**
     * Has no assertions and passes if no exception is raised. A concept whose name was reset to
     * null must still accept a new name later.
     */
    public void testEmptyStringWithReset() throws Exception {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                // cid is not created in this test; it is used after this helper call.
                requireInforesourceWithNonterminal();
                cache.setConceptName(trid, cid, null);
            }

            @Override
            protected void check() throws CacheException {
                // Setting a name over the null one is the whole check; a thrown CacheException
                // fails the test.
                cache.setConceptName(trid, cid, "my name");
            }
        });
    }
}
