/*
 * Tests the three per-inforesource quota factors of the cache: concepts, relations and size. Each
 * test gives createAndCheck an anonymous CreateAndCheck. Its create step prepares an inforesource
 * through a helper, sets one factor and tries an operation that this factor governs. Its check
 * step reads all three factors and the resource's contents back. A factor of -1 must let the
 * operation through, and 0 must make it fail with StorageOverQuotaException and leave nothing
 * stored. The two factors that are not set keep their initial value of 1.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class QuotasTestCase extends CacheTestHelper {

	public void testInitialQuotas() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireInforesource();
			}

			@Override
			protected void check() throws CacheException {
				// A fresh inforesource starts with all three factors at 1.
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(1, cache.getSizeQuotaFactor(trid, irid));
			}
		});
	}


	public void testSimpleUnlimitedConceptsQuota() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// -1 is treated as unlimited, so createConcept must succeed; a
				// StorageOverQuotaException here turns into a test failure.
				cache.setConceptsQuotaFactor(trid, irid, (byte) -1);
				try {
					cache.createConcept(trid, irid, (byte) 0);
				} catch (StorageOverQuotaException ex) {
					fail("Неограниченная квота на количество понятий должна позволять создать понятие!");
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(-1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(1, cache.getSizeQuotaFactor(trid, irid));
				// Exactly the one concept created above, since requireInforesource leaves the
				// resource with none, as the empty-quota test shows.
				assertEquals(1, cache.getInforesourceConceptsIds(trid, irid).length);
			}
		});
	}


	public void testEmptyConceptsQuota() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// With factor 0 even the first concept is refused; fail is reached only if
				// createConcept returns normally.
				cache.setConceptsQuotaFactor(trid, irid, (byte) 0);
				try {
					cache.createConcept(trid, irid, (byte) 0);
					fail("Нулевая квота на количество понятий не должна позволять создать понятие!");
				} catch (StorageOverQuotaException ex) {
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(0, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(1, cache.getSizeQuotaFactor(trid, irid));
				// The refused creation leaves the concept list empty, so the quota is checked
				// before anything is stored.
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
			}
		});
	}

	public void testSimpleUnlimitedRelationsQuota() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithNonterminal();
				cache.setRelationsQuotaFactor(trid, irid, (byte) -1);
				try {
					// rootid and cid are the two concepts counted as 2 in check; the relation
					// joins them inside irid.
					cache.createRelation(trid, rootid, cid, irid, 0, (byte) 2, false);
				} catch (StorageOverQuotaException ex) {
					fail("Неограниченная квота на количество отношений должна позволять создать отношение!");
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(-1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(1, cache.getSizeQuotaFactor(trid, irid));
				assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
				// One relation and still two concepts: creating a relation adds nothing to the
				// concept count.
				assertEquals(1, cache.getInforesourceRelationsIds(trid, irid).length);
			}
		});
	}


	public void testEmptyRelationsQuota() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithNonterminal();
				cache.setRelationsQuotaFactor(trid, irid, (byte) 0);
				try {
					cache.createRelation(trid, rootid, cid, irid, 0, (byte) 2, false);
					fail("Нулевая квота на количество отношение не должна позволять создать отношение!");
				} catch (StorageOverQuotaException ex) {
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(0, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(1, cache.getSizeQuotaFactor(trid, irid));
				assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
				// The rejected relation is not stored, while both concepts remain.
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
			}
		});
	}

	public void testSimpleUnlimitedSizeQuota() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.setSizeQuotaFactor(trid, irid, (byte) -1);
				try {
					// Renaming a concept counts against the size quota; with -1 the 14-character
					// name must be accepted.
					cache.setConceptName(trid, cid, "some long name");
				} catch (StorageOverQuotaException ex) {
					fail("Неограниченная квота на размер инфоресурса должна позволять задать длинное имя понятию!");
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(-1, cache.getSizeQuotaFactor(trid, irid));
				assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
				assertEquals(1, cache.getInforesourceRelationsIds(trid, irid).length);
				// The cast selects String.valueOf(Object), so the returned name is compared
				// through its toString form.
				assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid)), "some long name");
			}
		});
	}

	public void testEmptySizeQuotaForLongName() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Size factor 0 leaves no room at all, as the next test also shows with a single
				// character.
				cache.setSizeQuotaFactor(trid, irid, (byte) 0);
				try {
					cache.setConceptName(trid, cid, "some long name");
					fail("Нулевая квота на размер инфоресурса не должна позволять задать длинное имя понятию!");
				} catch (StorageOverQuotaException ex) {
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(0, cache.getSizeQuotaFactor(trid, irid));
				assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
				assertEquals(1, cache.getInforesourceRelationsIds(trid, irid).length);
				// The name reads back empty, so the rejected setConceptName wrote nothing.
				assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid)), "");
			}
		});
	}

	public void testEmptySizeQuotaForShortName() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.setSizeQuotaFactor(trid, irid, (byte) 0);
				try {
					// Even a one-character name is refused, so factor 0 admits no growth
					// regardless of length.
					cache.setConceptName(trid, cid, "s");
					fail("Нулевая квота на размер инфоресурса не должна позволять задать короткое имя понятию!");
				} catch (StorageOverQuotaException ex) {
				}
			}

			@Override
			protected void check() throws CacheException {
				assertEquals(1, cache.getConceptsQuotaFactor(trid, irid));
				assertEquals(1, cache.getRelationsQuotaFactor(trid, irid));
				assertEquals(0, cache.getSizeQuotaFactor(trid, irid));
				assertEquals(2, cache.getInforesourceConceptsIds(trid, irid).length);
				assertEquals(1, cache.getInforesourceRelationsIds(trid, irid).length);
				assertEquals(String.valueOf((Object) cache.getConceptName(trid, cid)), "");
			}
		});
	}

}
