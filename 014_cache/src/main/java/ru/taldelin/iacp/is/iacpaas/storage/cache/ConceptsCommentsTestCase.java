/*
 * Checks that a concept comment read from the cache is the last value written, and that commented
 * concepts are gone after deletion. Each test hands an anonymous CreateAndCheck to the inherited
 * createAndCheck. Its create() builds concepts and writes comments, keeping ids in fields that
 * check() then reads. testReset and testReset2 differ only in the delete call: the first uses
 * deleteObject, the second deleteConcept.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptsCommentsTestCase extends CacheTestHelper {
	public void testSimple() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				this.requireInforesourceWithRoot();
				// A single comment on the root concept, expected back unchanged in check().
				cache.setConceptComment(trid, rootid, "Test Comment");
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(cache.getConceptComment(trid, rootid), "Test Comment");
			}
		});
	}
	
	public void testReset() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			// Ids of the five concepts, filled in create() and used in check().
			long cid1, cid2, cid3, cid4, cid5;
			@Override
			protected void create() throws CacheException {
				this.requireInforesource();
				// Five concepts are created in the same inforesource, each with the same byte
				// argument 1.
				cid1 = cache.createConcept(trid, irid, (byte) 1);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				cid3 = cache.createConcept(trid, irid, (byte) 1);
				cid4 = cache.createConcept(trid, irid, (byte) 1);
				cid5 = cache.createConcept(trid, irid, (byte) 1);
				// Each concept gets two comments in turn. The pairs cover a change to empty, to
				// null, from 3 characters to 1, from 56 to 3, and from 53 to 30.
				cache.setConceptComment(trid, cid1, "a");
				cache.setConceptComment(trid, cid1, "");
				cache.setConceptComment(trid, cid2, "bb");
				// Writing null is accepted, and check() expects it to read back as an empty
				// string, the same as cid1.
				cache.setConceptComment(trid, cid2, null);
				cache.setConceptComment(trid, cid3, "ccc");
				cache.setConceptComment(trid, cid3, "k");
				cache.setConceptComment(trid, cid4, "abcdef12345678901234567890123456789012345678901234567890");
				cache.setConceptComment(trid, cid4, "abc");
				cache.setConceptComment(trid, cid5, "asdfghjklqwertyuiopzxcvbnm asdfghjklqwertyuiopzxcvbnm");
				cache.setConceptComment(trid, cid5, "qqaazzwwssxxeeddccrrffvvttggbb");
			}

			@Override
			protected void check() throws CacheException {
				// Only the second write of each pair may survive; any leftover tail of a longer
				// first value would break these equalities.
				assertEquals(cache.getConceptComment(trid, cid1), "");
				assertEquals(cache.getConceptComment(trid, cid2), "");
				assertEquals(cache.getConceptComment(trid, cid3), "k");
				assertEquals(cache.getConceptComment(trid, cid4), "abc");
				assertEquals(cache.getConceptComment(trid, cid5), "qqaazzwwssxxeeddccrrffvvttggbb");
				// After deleteObject on every id, neither exists nor existsConcept may report any
				// of the five concepts.
				cache.deleteObject(trid, cid1);
				cache.deleteObject(trid, cid2);
				cache.deleteObject(trid, cid3);
				cache.deleteObject(trid, cid4);
				cache.deleteObject(trid, cid5);
				assertFalse(cache.exists(trid, cid1));
				assertFalse(cache.exists(trid, cid2));
				assertFalse(cache.exists(trid, cid3));
				assertFalse(cache.exists(trid, cid4));
				assertFalse(cache.exists(trid, cid5));
				assertFalse(cache.existsConcept(trid, cid1));
				assertFalse(cache.existsConcept(trid, cid2));
				assertFalse(cache.existsConcept(trid, cid3));
				assertFalse(cache.existsConcept(trid, cid4));
				assertFalse(cache.existsConcept(trid, cid5));
			}
		});
	}
	public void testReset2() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			long cid1, cid2, cid3, cid4, cid5;
			@Override
			protected void create() throws CacheException {
				this.requireInforesource();
				cid1 = cache.createConcept(trid, irid, (byte) 1);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				cid3 = cache.createConcept(trid, irid, (byte) 1);
				cid4 = cache.createConcept(trid, irid, (byte) 1);
				cid5 = cache.createConcept(trid, irid, (byte) 1);
				cache.setConceptComment(trid, cid1, "a");
				cache.setConceptComment(trid, cid1, "");
				cache.setConceptComment(trid, cid2, "bb");
				cache.setConceptComment(trid, cid2, null);
				cache.setConceptComment(trid, cid3, "ccc");
				cache.setConceptComment(trid, cid3, "k");
				cache.setConceptComment(trid, cid4, "abcdef12345678901234567890123456789012345678901234567890");
				cache.setConceptComment(trid, cid4, "abc");
				cache.setConceptComment(trid, cid5, "asdfghjklqwertyuiopzxcvbnm asdfghjklqwertyuiopzxcvbnm");
				cache.setConceptComment(trid, cid5, "qqaazzwwssxxeeddccrrffvvttggbb");
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(cache.getConceptComment(trid, cid1), "");
				assertEquals(cache.getConceptComment(trid, cid2), "");
				assertEquals(cache.getConceptComment(trid, cid3), "k");
				assertEquals(cache.getConceptComment(trid, cid4), "abc");
				assertEquals(cache.getConceptComment(trid, cid5), "qqaazzwwssxxeeddccrrffvvttggbb");
				// Same data as testReset, but removal goes through deleteConcept, which must leave
				// the concepts unfindable by both exists and existsConcept.
				cache.deleteConcept(trid, cid1);
				cache.deleteConcept(trid, cid2);
				cache.deleteConcept(trid, cid3);
				cache.deleteConcept(trid, cid4);
				cache.deleteConcept(trid, cid5);
				assertFalse(cache.exists(trid, cid1));
				assertFalse(cache.exists(trid, cid2));
				assertFalse(cache.exists(trid, cid3));
				assertFalse(cache.exists(trid, cid4));
				assertFalse(cache.exists(trid, cid5));
				assertFalse(cache.existsConcept(trid, cid1));
				assertFalse(cache.existsConcept(trid, cid2));
				assertFalse(cache.existsConcept(trid, cid3));
				assertFalse(cache.existsConcept(trid, cid4));
				assertFalse(cache.existsConcept(trid, cid5));
			}
		});
	}
}
