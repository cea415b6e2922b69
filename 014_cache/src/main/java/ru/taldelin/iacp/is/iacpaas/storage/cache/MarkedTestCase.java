/*
 * Exercises the cache's per-object marks through two-phase scenarios handed to createAndCheck. One
 * mark is a persistent flag on inforesources. The other three are independent generation flags on
 * relations: create link, create concept and create cloned concept. Each scenario's create()
 * builds fixtures through helpers such as requireFullInforesourceWithRel and may set or clear
 * marks; check() then asserts the state expected afterwards, so a mark written in create must read
 * the same in check. The anonymous CreateAndCheck subclasses reach the shared ids trid, rootid,
 * cid, relid and irid unqualified, and keep any extra ids in their own fields. Negative scenarios
 * put fail right after the call under test, so they pass only when that call throws the caught
 * exception.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Each test method passes one anonymous CreateAndCheck to createAndCheck and declares
 * StorageException, so an unexpected cache failure propagates and fails the test. The only
 * exceptions absorbed are the ones in the empty catch blocks, where the exception is the expected
 * outcome.
 */
public class MarkedTestCase extends CacheTestHelper {

	/**
	 * Checks that an inforesource created as temporary is counted within the transaction but no
	 * longer counted once check runs.
	 */
	public void testMarkTemporaryInforesource() throws StorageException {

		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				// Set before requireInforesource so that the fixture it builds is created with
				// this option; both count assertions in this scenario depend on it.
				option_createTemporary = true;
				requireInforesource();

				// Right after creation the transaction sees two inforesources. check() expects
				// one, so one of them is expected to be gone by then: 2 here, 1 there.
				assertEquals(2, cache.getInforesourcesIds(trid).length);
			}

			@Override
			protected void check() throws StorageException {
				// The drop from 2 to 1 is the only evidence in this test that the temporary
				// inforesource was not kept.
				assertEquals(1, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * markPersistent must refuse existing objects that are not inforesources; all three ids come
	 * from requireFullInforesourceWithRel, so the refusal depends on the object's kind rather than
	 * on its absence.
	 */
	public void testMarkTemporaryWrong() throws StorageException {

		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() {
				try {
					// Per the failure message, rootid is the start concept. If markPersistent
					// returns normally, fail raises an assertion error that is not a
					// CacheException, so it escapes this catch and fails the test. Reaching the
					// empty catch is the passing path.
					cache.markPersistent(trid, rootid);
					fail("Нельзя пометить начальное понятие как постоянный инфоресурс!");
				} catch (CacheException e) {

				}
				// Each attempt has its own try, so a correct refusal above cannot hide a missing
				// refusal here.
				try {
					// Per the failure message, cid is a non-terminal concept; like the start
					// concept it must not take the persistent mark.
					cache.markPersistent(trid, cid);
					fail("Нельзя пометить нетерминал как постоянный инфоресурс!");
				} catch (CacheException e) {

				}
				try {
					// relid names a relation; relations do take the generation marks tested
					// further down, but not the persistent mark.
					cache.markPersistent(trid, relid);
					fail("Нельзя пометить отношение как постоянный инфоресурс!");
				} catch (CacheException e) {

				}
			}
		});
	}

	/**
	 * create() is empty, so check runs against the transaction as it starts; the test relies only
	 * on getFreeInforesourceId giving an id with no object behind it.
	 */
	public void testMarkTemporaryNonExist() throws StorageException {

		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() {

			}

			@Override
			protected void check() {

				try {
					// Both assertFalse calls confirm the id is unknown as an object and as an
					// inforesource, so the CacheException expected from markPersistent is tied to
					// a missing id. Their assertion errors are not CacheExceptions and would still
					// fail the test.
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.markPersistent(trid, id);
					fail("Нельзя пометить несуществующий объект как постоянный инфоресурс!");
				} catch (CacheException e) {

				}
			}
		});
	}

	/**
	 * Checks that isPersistent reports the flag and that resetPersistent and markPersistent switch
	 * it off and on again for the same inforesource.
	 */
	public void testMarkAndResetAndIs() throws StorageException {

		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws CacheException {
				// Existence is confirmed first so that the persistence answers below are about a
				// real inforesource.
				assertTrue(cache.exists(trid, irid));
				assertTrue(cache.existsInforesource(trid, irid));

				// No markPersistent call is made in create, yet irid is expected to be persistent
				// already, straight after requireFullInforesourceWithRel.
				assertTrue(cache.isPersistent(trid, irid));

				// Resetting only clears the flag: isPersistent still answers for irid afterwards
				// instead of throwing.
				cache.resetPersistent(trid, irid);

				assertFalse(cache.isPersistent(trid, irid));

				// The sequence is true, then false after the reset, then true again after marking,
				// so the two calls toggle one flag.
				cache.markPersistent(trid, irid);

				assertTrue(cache.isPersistent(trid, irid));
			}
		});
	}

	/**
	 * Link mark on a relation whose ends both lie in the inforesource built by
	 * requireFullInforesourceWithRel. The mark must survive into check, and marking a second time
	 * must change nothing.
	 */
	public void testMarkedRelationAsLinkInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				// A freshly created relation starts with all three generation flags false.
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Setting the link flag must leave the concept and cloned-concept flags false,
				// which shows the three flags are stored independently.
				cache.markCreateLinkWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {

				// The flags read in check are those left by create: link true, the other two
				// false.
				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Marking an already marked relation is accepted without an exception and leaves
				// the same three flags.
				cache.markCreateLinkWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Same fixture, but the link mark is set and then removed within create, so check verifies
	 * that a removal is kept as well as a mark.
	 */
	public void testMarkedUnmarkedRelationAsLinkInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				cache.markCreateLinkWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// After this call the flags are all false again; check expects exactly that state.
				cache.removeMarkCreateLinkWhenGenerate(trid, relid);
			}

			@Override
			protected void check() throws StorageException {

				// All three false in check means the removal in create was kept, not only the
				// earlier mark.
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Removing a mark that is already absent is accepted without an exception and
				// changes nothing.
				cache.removeMarkCreateLinkWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Cross-inforesource variant: a second inforesource gets its own concepts, and the relation
	 * under test runs from cid in the first inforesource to cid1 in the second.
	 */
	public void testMarkedRelationAsLinkInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			// These fields belong to the anonymous instance, so ids assigned in create() are still
			// there when check() runs on the same object.
			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				// createInforesource returns the new inforesource's id, used below as the owner of
				// its two concepts and of the inner relation.
				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				// Assigning here replaces the shared relid with a relation inside the second
				// inforesource, from rootid1 to cid1; this test then inspects only rid_link.
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				// rid_link is stored under irid, the first inforesource, while its end cid1
				// belongs to the second. The link tests pass 4 as the byte argument; the other
				// cross-inforesource tests pass 0.
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 4, false);

				// A relation that crosses inforesources starts with all three flags false, like
				// one inside a single inforesource.
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateLinkWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// The link flag on the cross-inforesource relation must still be set when check
				// runs.
				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				// Reading the begin and end ids back confirms that the relation kept both
				// endpoints, cid and cid1, across the two inforesources.
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// As in the single-inforesource case, marking again is accepted and changes none
				// of the three flags.
				cache.markCreateLinkWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * Cross-inforesource counterpart of the mark-then-remove link test; rid_link again joins cid
	 * in the first inforesource to cid1 in the second.
	 */
	public void testMarkedUnmarkedRelationAsLinkInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 4, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateLinkWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// The removal happens in create, so check sees a relation that was marked once and
				// then cleared.
				cache.removeMarkCreateLinkWhenGenerate(trid, rid_link);
			}

			@Override
			protected void check() throws StorageException {

				// The cleared state is expected in check, and the relation itself must still
				// exist, as the endpoint reads below show.
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// A second removal on an unmarked cross-inforesource relation is accepted and
				// leaves every flag false.
				cache.removeMarkCreateLinkWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * The generation marks are refused for non-relations with NoObjectWithThisIdException even
	 * though these objects exist. The markPersistent tests catch CacheException instead.
	 */
	public void testMarkedAsLinkWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// rootid exists, yet the link setter reports it as if there were no object
					// with this id, because only relations qualify.
					cache.markCreateLinkWhenGenerate(trid, rootid);
					fail("Нельзя пометить начальное понятие как ссылку!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.markCreateLinkWhenGenerate(trid, cid);
					fail("Нельзя пометить нетерминал как ссылку!");
				} catch (NoObjectWithThisIdException e) {

				}

				// irid is an inforesource, the kind markPersistent accepts; here it is still
				// refused, because the link mark applies only to relations.
				try {
					cache.markCreateLinkWhenGenerate(trid, irid);
					fail("Нельзя пометить инфоресурс как ссылку!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Companion to the test above: an id that has no object at all must produce the same
	 * NoObjectWithThisIdException as an existing non-relation.
	 */
	public void testWrongMarkedAsLink() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// getFreeInforesourceId supplies an id with no object behind it; the setter
					// must throw rather than create any state for it.
					cache.markCreateLinkWhenGenerate(trid, getFreeInforesourceId());
					fail("Нельзя пометить несуществующий объект как ссылку!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * The query is as strict as the setter: asking a non-relation for its link flag throws instead
	 * of returning false.
	 */
	public void testIsMarkedCreateLinkWhenGenerateWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// Any normal return fails the test here, including a false result.
					cache.isMarkedCreateLinkWhenGenerate(trid, rootid);
					fail("Нельзя проверить на ссылку начальное понятие!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateLinkWhenGenerate(trid, cid);
					fail("Нельзя проверить на ссылку нетерминал!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateLinkWhenGenerate(trid, irid);
					fail("Нельзя проверить на ссылку инфоресурс!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Queries on an id with no object must throw NoObjectWithThisIdException; returning false does
	 * not satisfy the test.
	 */
	public void testIsMarkedCreateLinkWhenGenerateNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					cache.isMarkedCreateLinkWhenGenerate(trid, getFreeInforesourceId());
					fail("Нельзя проверить на ссылку несуществующий объект!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Concept-creation flag on a relation within one inforesource: setting it must leave the link
	 * and cloned-concept flags false, and it must survive into check.
	 */
	public void testMarkedRelationAsNewConceptInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Only the concept flag turns true; the assertions below check the other two in
				// the same call sequence as the link test.
				cache.markCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Repeating the mark in check is accepted and leaves the flags unchanged.
				cache.markCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Concept flag set and then removed in create; check verifies the removal was kept and that a
	 * second removal is accepted.
	 */
	public void testMarkedUnmarkedRelationAsNewConceptInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				cache.markCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// After this removal all three flags read false, which is the state check begins
				// from.
				cache.removeMarkCreateConceptWhenGenerate(trid, relid);
			}

			@Override
			protected void check() throws StorageException {

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Removing the concept mark when it is already clear changes nothing and throws
				// nothing.
				cache.removeMarkCreateConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Same cross-inforesource layout as the link tests, except that rid_link is created with 0 as
	 * its byte argument; the concept flag is then set on it.
	 */
	public void testMarkedRelationAsNewConceptInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				// rid_link starts at cid, owned by irid, and ends at cid1, owned by the second
				// inforesource.
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// The concept flag set in create must still be the only flag set on rid_link.
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				// The endpoint reads confirm that the relation set up in create is the one being
				// checked.
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// Marking again is accepted and leaves the three flags unchanged.
				cache.markCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * Cross-inforesource version of setting and then clearing the concept flag; check starts from
	 * all flags false.
	 */
	public void testMarkedUnmarkedRelationAsNewConceptInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// Cleared within create, so check must see no flags while the relation and its
				// endpoints remain.
				cache.removeMarkCreateConceptWhenGenerate(trid, rid_link);
			}

			@Override
			protected void check() throws StorageException {

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// A repeated removal on the cleared relation is accepted and leaves all flags
				// false.
				cache.removeMarkCreateConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * The concept-creation setter refuses the start concept, the non-terminal and the inforesource
	 * with NoObjectWithThisIdException, the same exception the link setter uses for non-relations.
	 */
	public void testMarkedAsNewConceptWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// rootid exists, so the refusal here reflects the object's kind, not a missing
					// object.
					cache.markCreateConceptWhenGenerate(trid, rootid);
					fail("Нельзя установить пометку на создание нового понятия у начального понятия!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.markCreateConceptWhenGenerate(trid, cid);
					fail("Нельзя установить пометку на создание нового понятия у нетерминала!");
				} catch (NoObjectWithThisIdException e) {

				}

				// Even an inforesource cannot take this relation-level mark.
				try {
					cache.markCreateConceptWhenGenerate(trid, irid);
					fail("Нельзя установить пометку на создание нового понятия у инфоресурса!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * A concept mark attempted on an id with no object must fail with NoObjectWithThisIdException.
	 */
	public void testWrongMarkedAsNewConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// Both existence checks must be false before the attempt, so the exception
					// caught below is tied to the missing object.
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.markCreateConceptWhenGenerate(trid, id);
					fail("Нельзя установить пометку на создание нового понятия у несуществующего объекта!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Reading the concept flag from a non-relation throws rather than returning false, matching
	 * the link-flag query.
	 */
	public void testIsMarkedCreateNewConceptWhenGenerateWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// A normal return of any value here reaches fail.
					cache.isMarkedCreateConceptWhenGenerate(trid, rootid);
					fail("Нельзя проверить пометку на создание нового понятия у начального понятия!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateConceptWhenGenerate(trid, cid);
					fail("Нельзя проверить пометку на создание нового понятия у нетерминала!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateConceptWhenGenerate(trid, irid);
					fail("Нельзя проверить пометку на создание нового понятия у инфоресурса!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Reading the concept flag for an id with no object must throw NoObjectWithThisIdException.
	 */
	public void testIsMarkedCreateNewConceptWhenGenerateNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// The id is shown to be unknown before the query, so the caught exception is
					// tied to its absence.
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.isMarkedCreateConceptWhenGenerate(trid, id);
					fail("Нельзя проверить пометку на создание нового понятия у несуществующего объекта!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Per the failure messages below, this flag marks a new concept with a cloned name or value.
	 * Here it is set on a relation within one inforesource, and the link and concept flags must
	 * stay false.
	 */
	public void testMarkedRelationAsNewClonedConceptInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));

				// Only the cloned-concept flag turns true; the two false assertions after it show
				// that the other flags are separate.
				cache.markCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// A second mark is accepted and the flags stay as they were.
				cache.markCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Cloned-concept flag set and removed in create; check verifies that the cleared state
	 * persisted and that removing again is accepted.
	 */
	public void testMarkedUnmarkedRelationAsNewClonedConceptInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));

				cache.markCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The relation leaves create with all three flags false.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);
			}

			@Override
			protected void check() throws StorageException {

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Removing the cloned-concept mark when it is already clear is accepted and
				// changes nothing.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Cloned-concept flag on the cross-inforesource relation rid_link, from cid in irid to cid1 in
	 * the second inforesource.
	 */
	public void testMarkedRelationAsNewClonedConceptInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// Set once in create; check below expects this flag alone to still be set.
				cache.markCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// The cloned-concept flag persisted into check while the other two stayed false.
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// A repeated mark is accepted; the three flags remain true, false, false as listed
				// above.
				cache.markCreateClonedConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * Cross-inforesource mark-then-remove for the cloned-concept flag; the endpoints are checked
	 * to show that clearing the mark does not affect the relation.
	 */
	public void testMarkedUnmarkedRelationAsNewClonedConceptInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// The relation reaches check with no flags set.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);
			}

			@Override
			protected void check() throws StorageException {

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				// A second removal on a clear relation is accepted and leaves all flags false.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * The cloned-concept setter rejects the start concept, the non-terminal and the inforesource
	 * with NoObjectWithThisIdException, in line with the other two generation setters.
	 */
	public void testMarkedAsNewClonedConceptWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					cache.markCreateClonedConceptWhenGenerate(trid, rootid);
					// Each id is tried in its own try, so every kind of non-relation is checked
					// independently.
					fail("Нельзя установить пометку на создание нового понятия со склонированным именем/значением у начального понятия!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.markCreateClonedConceptWhenGenerate(trid, cid);
					fail("Нельзя установить пометку на создание нового понятия со склонированным именем/значением у нетерминала!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.markCreateClonedConceptWhenGenerate(trid, irid);
					fail("Нельзя установить пометку на создание нового понятия со склонированным именем/значением у инфоресурса!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Setting the cloned-concept mark on an id with no object must throw
	 * NoObjectWithThisIdException.
	 */
	public void testWrongMarkedAsNewClonedConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					// The absence of the id is asserted first, so the expected exception is tied
					// to the missing object.
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.markCreateClonedConceptWhenGenerate(trid, id);
					fail("Нельзя установить пометку на создание нового понятия со склонированным именем/значением у несуществующего объекта!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Reading the cloned-concept flag from a non-relation throws NoObjectWithThisIdException
	 * instead of returning false.
	 */
	public void testIsMarkedCreateNewClonedConceptWhenGenerateWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					cache.isMarkedCreateClonedConceptWhenGenerate(trid, rootid);
					fail("Нельзя проверить пометку на создание нового понятия со склонированным именем/значением у начального понятия!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateClonedConceptWhenGenerate(trid, cid);
					fail("Нельзя проверить пометку на создание нового понятия со склонированным именем/значением у нетерминала!");
				} catch (NoObjectWithThisIdException e) {

				}

				try {
					cache.isMarkedCreateClonedConceptWhenGenerate(trid, irid);
					fail("Нельзя проверить пометку на создание нового понятия со склонированным именем/значением у инфоресурса!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * Reading the cloned-concept flag for an id with no object must throw rather than answer
	 * false.
	 */
	public void testIsMarkedCreateNewClonedConceptWhenGenerateNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws StorageException {
				try {
					long id = getFreeInforesourceId();
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.isMarkedCreateClonedConceptWhenGenerate(trid, id);
					fail("Нельзя проверить пометку на создание нового понятия со склонированным именем/значением у несуществующего объекта!");
				} catch (NoObjectWithThisIdException e) {

				}
			}
		});
	}

	/**
	 * All three flags can be set on one relation together. They are then removed in reverse order
	 * of setting, and each removal turns only its own flag false.
	 */
	public void testMarkedRelationAsLinkAndNewConceptAndClonedConceptInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Reading the flags as (link, concept, cloned): (false, false, false) becomes
				// (true, false, false).
				cache.markCreateLinkWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (true, false, false) becomes (true, true, false); the link flag set earlier is
				// kept.
				cache.markCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (true, true, false) becomes (true, true, true), the state check expects to find.
				cache.markCreateClonedConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Clearing cloned first: (true, true, true) becomes (true, true, false).
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (true, true, false) becomes (true, false, false); the link flag is untouched.
				cache.removeMarkCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The last removal returns the relation to (false, false, false).
				cache.removeMarkCreateLinkWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Cross-inforesource version of setting all three flags one by one and removing them in
	 * reverse order, with the endpoints checked at the very end.
	 */
	public void testMarkedRelationAsLinkAndNewConceptAndClonedConceptInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				// rid_link joins cid in the first inforesource to cid1 in the second and is
				// created with 0 as its byte argument.
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// Flags are accumulated in the same order as in the single-inforesource test, so
				// each assertion block shows one more true.
				cache.markCreateLinkWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateClonedConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// All three set flags must be visible in check before any removal.
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));

				// Removals run in reverse order of setting: cloned, then concept, then link, each
				// leaving the remaining flags as they were.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateLinkWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
				// The endpoints are read after every mark is gone, which shows that clearing marks
				// does not alter the relation's begin or end.
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));
			}
		});
	}

	/**
	 * Walks one relation through mixed sets and removals, including removals of flags that are not
	 * set, and asserts all three flags after each step.
	 */
	public void testDifferentMarkedAndRemoveMarkRelationInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				// Only the all-false starting state is established in create; the whole sequence
				// runs in check.
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {
				// Reading the flags as (link, concept, cloned): (false, false, false) becomes
				// (true, false, false).
				cache.markCreateLinkWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The concept flag is already false, so the state stays (true, false, false); this
				// removal must not clear the link flag.
				cache.removeMarkCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Another removal of an absent flag; the state stays (true, false, false).
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (true, false, false) becomes (true, true, false).
				cache.markCreateConceptWhenGenerate(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// Removing link while concept is set: (true, true, false) becomes (false, true,
				// false).
				cache.removeMarkCreateLinkWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The cloned flag is already clear, so the state stays (false, true, false).
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (false, true, false) becomes (false, true, true).
				cache.markCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The link flag is already clear; the state stays (false, true, true).
				cache.removeMarkCreateLinkWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// (false, true, true) becomes (false, false, true).
				cache.removeMarkCreateConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// The final removal gives (false, false, false), the same state the sequence
				// started from.
				cache.removeMarkCreateClonedConceptWhenGenerate(trid, relid);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Same mixed set-and-remove sequence as above, applied to the relation that crosses from the
	 * first inforesource into the second.
	 */
	public void testDifferentMarkedAndRemoveMarkRelationInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				// The shared fixture is built first because rid_link starts at cid and is stored
				// under irid.
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// Here the endpoints are confirmed before any mark is touched, so every step below
				// acts on the relation built in create.
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				cache.markCreateLinkWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// Removing the concept flag while it is clear keeps (link, concept, cloned) at
				// (true, false, false), exactly as in the single-inforesource sequence.
				cache.removeMarkCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateConceptWhenGenerate(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// Removing link with concept set gives (false, true, false); each later step
				// mirrors the earlier test one for one.
				cache.removeMarkCreateLinkWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.markCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateLinkWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				cache.removeMarkCreateClonedConceptWhenGenerate(trid, rid_link);

				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}

	/**
	 * setAllMarks and removeAllMarks change all three generation flags in one call each; the full
	 * set must persist from create into check.
	 */
	public void testSetAndRemoveAllMarksInSameInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();
				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// One call turns (false, false, false) into (true, true, true), the same result as
				// the three separate mark calls in the combined tests.
				cache.setAllMarks(trid, relid);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}

			@Override
			protected void check() throws StorageException {

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));

				// A single call clears all three flags, with no need to remove them one by one.
				cache.removeAllMarks(trid, relid);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, relid));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, relid));
			}
		});
	}

	/**
	 * Bulk set and clear on the cross-inforesource relation rid_link, with the endpoints checked
	 * in check before the flags.
	 */
	public void testSetAndRemoveAllMarksInDifferInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long inforesourceId;
			long rootid1;
			long cid1;
			long rid_link;

			@Override
			protected void create() throws StorageException {
				requireFullInforesourceWithRel();

				inforesourceId = cache.createInforesource(trid, 0, 0);

				rootid1 = cache.createConcept(trid, inforesourceId, (byte) 0);
				cid1 = cache.createConcept(trid, inforesourceId, (byte) 1);
				relid = cache.createRelation(trid, rootid1, cid1, inforesourceId, 0, (byte) 0, false);
				rid_link = cache.createRelation(trid, cid, cid1, irid, 0, (byte) 0, false);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// setAllMarks on a relation whose end lies in another inforesource sets all three
				// flags, as it does within one inforesource.
				cache.setAllMarks(trid, rid_link);

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}

			@Override
			protected void check() throws StorageException {

				// The endpoints are verified first, so the flag checks that follow apply to the
				// relation created in create.
				assertEquals(cid, cache.getRelationBeginId(trid, rid_link));
				assertEquals(cid1, cache.getRelationEndId(trid, rid_link));

				assertTrue(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertTrue(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));

				// The bulk removal leaves the cross-inforesource relation with (false, false,
				// false).
				cache.removeAllMarks(trid, rid_link);

				assertFalse(cache.isMarkedCreateLinkWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateConceptWhenGenerate(trid, rid_link));
				assertFalse(cache.isMarkedCreateClonedConceptWhenGenerate(trid, rid_link));
			}
		});
	}
}
