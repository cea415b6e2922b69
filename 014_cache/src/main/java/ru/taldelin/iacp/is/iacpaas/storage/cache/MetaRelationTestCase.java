/*
 * Tests how the cache reports the meta relation of a relation through getMetaRelationId. Each test
 * hands createAndCheck an anonymous CreateAndCheck. Its create step builds a second inforesource
 * holding two concepts and a relation between them that names relid as its meta relation. Its
 * check step asserts lookups against the state create left behind. Lookups must return relid for
 * both the new relation and relid itself. They must raise NoObjectWithThisIdException for deleted
 * ids, for ids that are not relations and for unused ids.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class MetaRelationTestCase extends CacheTestHelper {

	public void testMetaRelation() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			// Ids of the second inforesource, its two concepts and the relation between them; they
			// are kept as fields so that check can read what create made.
			long irid2, rtid2, cid2, myrid2;

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();

				irid2 = cache.createInforesource(trid, 0, 0);
				cache.markPersistent(trid, irid2);
				rtid2 = cache.createConcept(trid, irid2, (byte) 0);
				cid2 = cache.createConcept(trid, irid2, (byte) 2);

				// Links rtid2 to cid2 and passes irid and relid as the meta arguments; the check
				// below expects relid back for this new relation.
				myrid2 = cache.createRelation(trid, rtid2, cid2, irid, relid, (byte) 10, false);
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
				// relid reports itself as its own meta relation, so the lookup accepts a relation
				// that is its own meta.
				assertEquals(relid, cache.getMetaRelationId(trid, relid));
			}
		});
	}

	public void testMetaRelationWithDeletedMetaRelation() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long irid2, rtid2, cid2, myrid2;

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();

				irid2 = cache.createInforesource(trid, 0, 0);
				cache.markPersistent(trid, irid2);
				rtid2 = cache.createConcept(trid, irid2, (byte) 0);
				cid2 = cache.createConcept(trid, irid2, (byte) 2);

				myrid2 = cache.createRelation(trid, rtid2, cid2, irid, relid, (byte) 10, false);
				// Asserting before the delete makes sure that a later exception comes from the
				// deletion, not from a lookup that never worked.
				assertEquals(relid, cache.getMetaRelationId(trid, relid));
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
				// Removed through the generic deleteObject; the next test repeats the same
				// scenario with deleteRelation.
				cache.deleteObject(trid, relid);
			}

			@Override
			protected void check() throws CacheException {
				assertFalse(cache.exists(trid, relid));
				assertFalse(cache.existsRelation(trid, relid));
				// The dependent relation still reports the deleted id, so deleting a meta relation
				// does not rewrite the relations that name it.
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
				try {
					// The call is expected to throw before assertEquals compares anything; fail
					// runs only if the lookup returns normally.
					assertEquals(0, cache.getMetaRelationId(trid, relid));
					fail("Нельзя получить метаотношение у отношения, которое было удалено!");
				} catch (NoObjectWithThisIdException ex) {
				}
			}
		});
	}

	public void testMetaRelationWithDeletedMetaRelation2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long irid2, rtid2, cid2, myrid2;

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();

				irid2 = cache.createInforesource(trid, 0, 0);
				cache.markPersistent(trid, irid2);
				rtid2 = cache.createConcept(trid, irid2, (byte) 0);
				cid2 = cache.createConcept(trid, irid2, (byte) 2);

				myrid2 = cache.createRelation(trid, rtid2, cid2, irid, relid, (byte) 10, false);
				assertEquals(relid, cache.getMetaRelationId(trid, relid));
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
				// Same scenario as the deleteObject test above, but through deleteRelation; check
				// expects identical results.
				cache.deleteRelation(trid, relid);
			}

			@Override
			protected void check() throws CacheException {
				assertFalse(cache.exists(trid, relid));
				assertFalse(cache.existsRelation(trid, relid));
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
				try {
					assertEquals(0, cache.getMetaRelationId(trid, relid));
					fail("Нельзя получить метаотношение у отношения, которое было удалено!");
				} catch (NoObjectWithThisIdException ex) {
				}
			}
		});
	}


	public void testMetaRelationWithWrongObject() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long infrid2, rtid2, cid2, myrid2;

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();

				// Unlike the tests above, this inforesource is not passed to markPersistent before
				// its concepts are created.
				infrid2 = cache.createInforesource(trid, 0, 0);
				rtid2 = cache.createConcept(trid, infrid2, (byte) 0);
				cid2 = cache.createConcept(trid, infrid2, (byte) 2);

				myrid2 = cache.createRelation(trid, rtid2, cid2, irid, relid, (byte) 10, false);

				assertEquals(relid, cache.getMetaRelationId(trid, relid));
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
			}

			@Override
			protected void check() throws CacheException {
				// rootid, cid and irid must each raise NoObjectWithThisIdException, so
				// getMetaRelationId treats an existing id that is not a relation like a missing
				// one.
				try {
					cache.getMetaRelationId(trid, rootid);
					fail("Нельзя получить метаотношение у начального понятия!");
				} catch (NoObjectWithThisIdException ex) {
				}
				try {
					cache.getMetaRelationId(trid, cid);
					fail("Нельзя получить метаотношение у нетерминала!");
				} catch (NoObjectWithThisIdException ex) {
				}

				try {
					cache.getMetaRelationId(trid, irid);
					fail("Нельзя получить метаотношение у инфоресурса!");
				} catch (NoObjectWithThisIdException ex) {
				}
			}
		});
	}

	public void testMetaRelationNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long thid2, rtid2, cid2, myrid2;

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();

				thid2 = cache.createInforesource(trid, 0, 0);
				rtid2 = cache.createConcept(trid, thid2, (byte) 0);
				cid2 = cache.createConcept(trid, thid2, (byte) 2);

				myrid2 = cache.createRelation(trid, rtid2, cid2, irid, relid, (byte) 10, false);

				assertEquals(relid, cache.getMetaRelationId(trid, relid));
				assertEquals(relid, cache.getMetaRelationId(trid, myrid2));
			}

			@Override
			protected void check() throws CacheException {
				try {
					// The two assertions confirm the id is unused, so the expected exception comes
					// from absence alone rather than from the id naming the wrong kind of object.
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.getMetaRelationId(trid, id);
					fail("Нельзя получить метаотношение по несуществующему идентификатору!");
				} catch (NoObjectWithThisIdException ex) {
				}
			}
		});
	}


}
