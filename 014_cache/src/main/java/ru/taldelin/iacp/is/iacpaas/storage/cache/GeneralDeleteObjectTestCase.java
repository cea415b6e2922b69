/*
 * Exercises deletion in the storage cache for inforesources, concepts and relations. It covers
 * cascading removal of linked objects, links that span two inforesources, repeated deletes, ids
 * that were never used, garbage collection and id reuse after recreation. Most scenarios appear
 * twice: once through the generic deleteObject and once through deleteInforesource, deleteConcept
 * or deleteRelation, with the same assertions, so both entry points must behave alike. Each test
 * passes createAndCheck an anonymous CreateAndCheck whose create() builds and usually mutates data
 * and whose check() asserts on the resulting cache state, sharing ids with create() through
 * fields.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongObjectTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * The ids used below (trid, irid, irid2, rootid, rootid2, cid, relid) are not declared in this
 * class. check() reads the values that create() left in them, so shadowing one with a local
 * variable where check() needs it breaks that link.
 */
public class GeneralDeleteObjectTestCase extends CacheTestHelper {

	/**
	 * Deleting an inforesource must also remove everything inside it. Afterwards neither its root
	 * concept nor its relation can be deleted, because the cache no longer knows their ids.
	 */
	public void testDeleteObjectInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// The trid holds two inforesources at this point, irid and one other. check()
				// expects exactly one to be left (2 → 1), so only irid may be removed.
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				cache.deleteObject(trid, irid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				// Creating a concept in the deleted inforesource must fail, and any
				// StorageException counts here. The later checks demand the narrower
				// NoObjectWithThisIdException.
				try {
					cache.createConcept(trid, irid, (byte) 0);
					TestCase.fail("Нельзя создать понятие в удаленном инфоресурсе");
				} catch (StorageException e) {
				}
				// Only NoObjectWithThisIdException is caught, so an exception of any other type
				// still fails the test. The root must be unknown, not merely rejected for some
				// other reason.
				try {
					cache.deleteObject(trid, rootid);
					TestCase.fail("Нельзя удалить понятие в удаленном инфоресурсе");
				} catch (NoObjectWithThisIdException e) {
				}
				try {
					cache.deleteObject(trid, relid);
					TestCase.fail("Нельзя удалить отношение в удаленном инфоресурсе");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * Same scenario through deleteInforesource. The assertions are identical to the deleteObject
	 * version above.
	 */
	public void testDeleteInforesource() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				cache.deleteInforesource(trid, irid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				try {
					cache.createConcept(trid, irid, (byte) 0);
					TestCase.fail("Нельзя создать понятие в удаленном инфоресурсе");
				} catch (StorageException e) {
				}
				try {
					cache.deleteObject(trid, rootid);
					TestCase.fail("Нельзя удалить понятие в удаленном инфоресурсе");
				} catch (NoObjectWithThisIdException e) {
				}
				try {
					cache.deleteObject(trid, relid);
					TestCase.fail("Нельзя удалить отношение в удаленном инфоресурсе");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * After an inforesource is deleted, a new one can be set up in the same trid, and it starts
	 * with no concepts.
	 */
	public void testDeleteObjectInforesourceAndRecreate()
			throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireInforesource();
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				cache.deleteObject(trid, irid);
				// The shared irid is cleared once its inforesource is gone. The assertions in
				// check() and the requireInforesource call there see the cleared value, not the
				// deleted id.
				irid = 0;
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				// The count goes 1 → 2: the remaining inforesource plus the newly required one.
				TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);
				requireInforesource();
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				// The recreated inforesource must not inherit the concepts of the deleted one, so
				// its concept id list is empty.
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
			}
		});
	}

	/**
	 * deleteInforesource variant of the delete-and-recreate scenario, with the same assertions.
	 */
	public void testDeleteInforesourceAndRecreate() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireInforesource();
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				cache.deleteInforesource(trid, irid);
				irid = 0;
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				TestCase.assertEquals(1, cache.getInforesourcesIds(trid).length);
				requireInforesource();
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceConceptsIds(trid, irid));
			}
		});
	}

	/**
	 * Deleting the root concept makes getRootId for irid fail. It also takes relid along, so a
	 * later delete of relid reports an unknown id.
	 */
	public void testDeleteObjectRoot() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.deleteObject(trid, rootid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, rootid));
				TestCase.assertFalse(cache.existsConcept(trid, rootid));
				try {
					// Once the root is deleted, getRootId must raise a StorageException instead of
					// returning the old id.
					cache.getRootId(trid, irid);
					TestCase.fail("Начальное понятие должно было быть удалено");
				} catch (StorageException e) {

				}
				try {
					cache.deleteObject(trid, relid);
					TestCase.fail("Нельзя удалить отношение так как его начальное понятие удалено");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * deleteConcept variant of root deletion, with the same assertions.
	 */
	public void testDeleteRoot() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.deleteConcept(trid, rootid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, rootid));
				TestCase.assertFalse(cache.existsConcept(trid, rootid));
				try {
					cache.getRootId(trid, irid);
					TestCase.fail("Начальное понятие должно было быть удалено");
				} catch (StorageException e) {
				}
				try {
					cache.deleteObject(trid, relid);
					TestCase.fail("Нельзя удалить отношение так как его начальное понятие удалено");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * Deleting a concept removes every relation attached to it in either direction. create()
	 * builds root → conceptId → conceptId2, so conceptId has one incoming and one outgoing
	 * relation before it is deleted.
	 */
	public void testDeleteObjectConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long conceptId2;
			long relationIdIn;
			long relationIdOut;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				conceptId2 = cache.createConcept(trid, irid, (byte) 1);
				relationIdIn = cache.createRelation(trid, rootid, conceptId,
						irid, 0, (byte) 0, false);
				relationIdOut = cache.createRelation(trid, conceptId,
						conceptId2, irid, 0, (byte) 0, false);
				cache.deleteObject(trid, conceptId);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, conceptId));
				TestCase.assertFalse(cache.existsConcept(trid, conceptId));
				// The root's only outgoing relation led to conceptId, so none are left.
				// conceptId2's only incoming relation came from conceptId, so it has none either.
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0,
						cache.getIncomingRelationsIds(trid, conceptId2).length);
				// Concepts go 3 → 2, with the root and conceptId2 remaining. The relation list is
				// empty because both relations touched conceptId.
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
				// checkType on a deleted id must throw. Any CacheException is accepted, whatever
				// type code is passed.
				try {
					cache.checkType(trid, conceptId, (byte) 4);
					TestCase.fail("Это понятие должно было быть удалено!");
				} catch (CacheException e) {
				}
				// If getConceptType returned 1, the assertion would pass and fail() would end the
				// test. Any other return value fails the assertion. Only an exception lets the
				// test continue.
				try {
					TestCase.assertEquals((byte) 1,
							cache.getConceptType(trid, conceptId));
					TestCase.fail("Это понятие должно было быть удалено!");
				} catch (CacheException e) {
				}
				// Both relations made in create() must be gone along with conceptId, so checking
				// their type fails too.
				try {
					cache.checkType(trid, relationIdIn, (byte) 5);
					TestCase.fail("Это отношение должно было быть удалено вместе с понятием!");
				} catch (CacheException e) {
				}
				try {
					cache.checkType(trid, relationIdOut, (byte) 5);
					TestCase.fail("Это отношение должно было быть удалено вместе с понятием!");
				} catch (CacheException e) {
				}
			}

		});
	}

	/**
	 * deleteConcept variant with identical setup and checks.
	 */
	public void testDeleteConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long conceptId2;
			long relationIdIn;
			long relationIdOut;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				conceptId2 = cache.createConcept(trid, irid, (byte) 1);
				relationIdIn = cache.createRelation(trid, rootid, conceptId,
						irid, 0, (byte) 0, false);
				relationIdOut = cache.createRelation(trid, conceptId,
						conceptId2, irid, 0, (byte) 0, false);
				cache.deleteConcept(trid, conceptId);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, conceptId));
				TestCase.assertFalse(cache.existsConcept(trid, conceptId));
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0,
						cache.getIncomingRelationsIds(trid, conceptId2).length);
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
				try {
					cache.checkType(trid, conceptId, (byte) 4);
					TestCase.fail("Это понятие должно было быть удалено!");
				} catch (CacheException e) {
				}
				try {
					TestCase.assertEquals((byte) 1,
							cache.getConceptType(trid, conceptId));
					TestCase.fail("Это понятие должно было быть удалено!");
				} catch (CacheException e) {
				}
				try {
					cache.checkType(trid, relationIdIn, (byte) 5);
					TestCase.fail("Это отношение должно было быть удалено вместе с понятием!");
				} catch (CacheException e) {
				}
				try {
					cache.checkType(trid, relationIdOut, (byte) 5);
					TestCase.fail("Это отношение должно было быть удалено вместе с понятием!");
				} catch (CacheException e) {
				}
			}

		});
	}

	/**
	 * Deleting one relation must leave all concepts in place. create() makes the root plus two
	 * concepts (the second is never linked), then a single relation root → conceptId, which is
	 * deleted.
	 */
	public void testDeleteObjectRelation() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				cache.createConcept(trid, irid, (byte) 1);
				relationId = cache.createRelation(trid, rootid, conceptId,
						irid, 0, (byte) 0, false);
				cache.deleteObject(trid, relationId);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				// Three concepts remain: the root, conceptId and the unlinked one. The relation
				// list is empty because its only entry was deleted.
				TestCase.assertEquals(3,
						cache.getInforesourceConceptsIds(trid, irid).length);
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
				// For a deleted relation, checkType must throw WrongObjectTypeException
				// specifically. Any other CacheException subtype escapes this catch and fails the
				// test.
				try {
					cache.checkType(trid, relationId, (byte) 5);
					TestCase.fail("Это отношение должно быть удалено!");
				} catch (WrongObjectTypeException e) {
				}
			}

		});
	}

	/**
	 * deleteRelation variant of single-relation deletion.
	 */
	public void testDeleteRelation() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				cache.createConcept(trid, irid, (byte) 1);
				relationId = cache.createRelation(trid, rootid, conceptId,
						irid, 0, (byte) 0, false);
				cache.deleteRelation(trid, relationId);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(3,
						cache.getInforesourceConceptsIds(trid, irid).length);
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, irid));
				try {
					cache.checkType(trid, relationId, (byte) 5);
					TestCase.fail("Это отношение должно быть удалено!");
				} catch (WrongObjectTypeException e) {
				}
			}

		});
	}

	/**
	 * A self-loop on a concept is listed both as incoming and as outgoing. Deleting it must clear
	 * both lists without touching the root → conceptId relation.
	 */
	public void testDeleteObjectRelationLoopForNonterminal()
			throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				// The id of root → conceptId is not kept. This relation gives the counts below a
				// baseline of two relations and one incoming relation on conceptId.
				cache.createRelation(trid, rootid, conceptId, irid, 0,
						(byte) 0, false);
				relationId = cache.createRelation(trid, conceptId, conceptId,
						irid, 0, (byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(2,
						cache.getInforesourceRelationsIds(trid, irid).length);
				// The deletion runs inside check(), after the before-counts are asserted, so the
				// state before and after is verified in one pass.
				cache.deleteObject(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				// Relations go 2 → 1, leaving only root → conceptId. conceptId keeps that one
				// incoming relation and has no outgoing one, which shows the loop left both lists.
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getIncomingRelationsIds(trid, conceptId).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, conceptId).length);
			}
		});
	}

	/**
	 * deleteRelation variant of the self-loop scenario.
	 */
	public void testDeleteRelationLoopForNonterminal()
			throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid, (byte) 1);
				cache.createRelation(trid, rootid, conceptId, irid, 0,
						(byte) 0, false);
				relationId = cache.createRelation(trid, conceptId, conceptId,
						irid, 0, (byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(2,
						cache.getInforesourceRelationsIds(trid, irid).length);
				cache.deleteRelation(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getIncomingRelationsIds(trid, conceptId).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, conceptId).length);
			}
		});
	}

	/**
	 * Self-loop on the root itself. The inforesource holds only the root and this relation, so the
	 * counts go from 1 concept and 1 relation to 1 and 0, with no incoming or outgoing relation
	 * left on the root.
	 */
	public void testDeleteObjectRelationLoopForRoot() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				relationId = cache.createRelation(trid, rootid, rootid, irid, 0,
						(byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(1,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				cache.deleteObject(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(1,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(0,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(0,
						cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, rootid).length);
			}

		});
	}

	/**
	 * deleteRelation variant of the root self-loop scenario.
	 */
	public void testDeleteRelationLoopForRoot() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				relationId = cache.createRelation(trid, rootid, rootid, irid, 0,
						(byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(1,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				cache.deleteRelation(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(1,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(0,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(0,
						cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, rootid).length);
			}

		});
	}

	/**
	 * Same loop scenario as the one above, but the concept is created with type code 3 instead of
	 * 1. The expected counts do not change: 2 concepts, and relations go 2 → 1.
	 */
	public void testDeleteObjectRelationLoopForTerminal()
			throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid,
						(byte) 3);
				cache.createRelation(trid, rootid, conceptId, irid, 0,
						(byte) 0, false);
				relationId = cache.createRelation(trid, conceptId, conceptId,
						irid, 0, (byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(2,
						cache.getInforesourceRelationsIds(trid, irid).length);
				cache.deleteObject(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getIncomingRelationsIds(trid, conceptId).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, conceptId).length);
			}

		});
	}

	/**
	 * deleteRelation variant of the loop on the concept created with code 3.
	 */
	public void testDeleteRelationLoopForTerminal()
			throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long conceptId;
			long relationId;

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				conceptId = cache.createConcept(trid, irid,
						(byte) 3);
				cache.createRelation(trid, rootid, conceptId, irid, 0,
						(byte) 0, false);
				relationId = cache.createRelation(trid, conceptId, conceptId,
						irid, 0, (byte) 2, false);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(2,
						cache.getInforesourceRelationsIds(trid, irid).length);
				cache.deleteRelation(trid, relationId);
				TestCase.assertFalse(cache.exists(trid, relationId));
				TestCase.assertFalse(cache.existsRelation(trid, relationId));
				TestCase.assertEquals(2,
						cache.getInforesourceConceptsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getInforesourceRelationsIds(trid, irid).length);
				TestCase.assertEquals(1,
						cache.getIncomingRelationsIds(trid, conceptId).length);
				TestCase.assertEquals(0,
						cache.getOutcomingRelationsIds(trid, conceptId).length);
			}
			
		});
	}

	/**
	 * Deleting an id that was never allocated must throw NoObjectWithThisIdException.
	 */
	public void testDeleteObjectNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() {
			}

			@Override
			protected void check() throws CacheException {
				try {
					// The assertFalse checks sit inside the try, but only
					// NoObjectWithThisIdException is caught, so a failure there still surfaces.
					// They confirm the id is unused before the delete is attempted.
					long id = getFreeInforesourceId();
					TestCase.assertFalse(cache.exists(trid, id));
					TestCase.assertFalse(cache.existsInforesource(trid, id));
					cache.deleteObject(trid, id);
					TestCase.fail("Нельзя удалить несуществующий объект!");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * deleteInforesource variant of deleting an unused id.
	 */
	public void testDeleteIforesourceNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() {
			}

			@Override
			protected void check() throws CacheException {
				try {
					long id = getFreeInforesourceId();
					TestCase.assertFalse(cache.exists(trid, id));
					TestCase.assertFalse(cache.existsInforesource(trid, id));
					cache.deleteInforesource(trid, id);
					TestCase.fail("Нельзя удалить несуществующий объект!");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * A second delete of anything that is already deleted must report an unknown id.
	 */
	public void testDeleteObjectDeleted() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws CacheException {
				// Order matters here. relid is deleted before the root, because deleting the root
				// removes relid as well, and the first delete of relid would then throw.
				cache.deleteObject(trid, relid);
				TestCase.assertFalse(cache.exists(trid, relid));
				TestCase.assertFalse(cache.existsRelation(trid, relid));
				try {
					cache.deleteObject(trid, relid);
					TestCase.fail("Нельзя удалить уже удаленное отношение!");
				} catch (NoObjectWithThisIdException e) {
				}
				cache.deleteObject(trid, rootid);
				TestCase.assertFalse(cache.exists(trid, rootid));
				TestCase.assertFalse(cache.existsConcept(trid, rootid));
				try {
					cache.deleteObject(trid, rootid);
					TestCase.fail("Нельзя удалить уже удаленное начальное понятие!");
				} catch (NoObjectWithThisIdException e) {
				}
				// cid can still be deleted after the root is gone, so deleting the root does not
				// cascade to cid; only relations attached to the root go with it.
				cache.deleteObject(trid, cid);
				TestCase.assertFalse(cache.exists(trid, cid));
				TestCase.assertFalse(cache.existsConcept(trid, cid));
				try {
					cache.deleteObject(trid, cid);
					TestCase.fail("Нельзя удалить уже удаленное понятие!");
				} catch (NoObjectWithThisIdException e) {
				}
				// The inforesource goes last, after its root and concept are gone. Its first
				// delete still succeeds and the repeat throws.
				cache.deleteObject(trid, irid);
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				try {
					cache.deleteObject(trid, irid);
					TestCase.fail("Нельзя удалить уже удаленный инфоресурс!");
				} catch (NoObjectWithThisIdException e) {
				}
			}

		});

	}

	/**
	 * Same sequence through deleteRelation, deleteConcept and deleteInforesource, in the same
	 * order and for the same reason.
	 */
	public void testDeleteDeleted() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}

			@Override
			protected void check() throws CacheException {
				cache.deleteRelation(trid, relid);
				TestCase.assertFalse(cache.exists(trid, relid));
				TestCase.assertFalse(cache.existsRelation(trid, relid));
				try {
					cache.deleteRelation(trid, relid);
					TestCase.fail("Нельзя удалить уже удаленное отношение!");
				} catch (NoObjectWithThisIdException e) {
				}
				cache.deleteConcept(trid, rootid);
				TestCase.assertFalse(cache.exists(trid, rootid));
				TestCase.assertFalse(cache.existsConcept(trid, rootid));
				try {
					cache.deleteConcept(trid, rootid);
					TestCase.fail("Нельзя удалить уже удаленное начальное понятие!");
				} catch (NoObjectWithThisIdException e) {
				}
				cache.deleteConcept(trid, cid);
				TestCase.assertFalse(cache.exists(trid, cid));
				TestCase.assertFalse(cache.existsConcept(trid, cid));
				try {
					cache.deleteConcept(trid, cid);
					TestCase.fail("Нельзя удалить уже удаленное понятие!");
				} catch (NoObjectWithThisIdException e) {
				}
				cache.deleteInforesource(trid, irid);
				TestCase.assertFalse(cache.exists(trid, irid));
				TestCase.assertFalse(cache.existsInforesource(trid, irid));
				try {
					cache.deleteInforesource(trid, irid);
					TestCase.fail("Нельзя удалить уже удаленный инфоресурс!");
				} catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}

	/**
	 * Deleting a second inforesource also removes relations stored in irid that point into it.
	 */
	public void testDeleteObjectRelatedPersistentIr() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				requireSecondInforesource(true);
				// rootid2 is a local here and shadows any inherited field of that name. It is only
				// needed inside create().
				long rootid2 = cache.createConcept(trid, irid2,
						(byte) 0);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				// rootid has no outgoing relations yet, so the later count of 1 comes only from
				// the relation created next.
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
				// This relation is stored in irid but ends at rootid2 in irid2.
				cache.createRelation(trid, rootid, rootid2, irid, 0,
						(byte) 2, false);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				cache.deleteObject(trid, irid2);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, irid2));
				TestCase.assertFalse(cache.existsInforesource(trid, irid2));
				// Inforesources go 3 → 2. rootid's outgoing count drops 1 → 0 even though irid
				// itself was not deleted.
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
			}
		});
	}

	/**
	 * deleteInforesource variant of the cross-inforesource scenario.
	 */
	public void testDeleteRelatedPersistentIr() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				requireSecondInforesource(true);
				long rootid2 = cache.createConcept(trid, irid2,
						(byte) 0);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
				cache.createRelation(trid, rootid, rootid2, irid, 0,
						(byte) 2, false);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				cache.deleteInforesource(trid, irid2);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, irid2));
				TestCase.assertFalse(cache.existsInforesource(trid, irid2));
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
			}
		});
	}

	/**
	 * Garbage collection must keep a second inforesource that is still referenced from irid.
	 * Unlike the tests above, irid2 is set up with requireSecondInforesource(false).
	 */
	public void testNotDeleteRelatedIrByGC() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				requireSecondInforesource(false);
				long rootid2 = cache.createConcept(trid, irid2,
						(byte) 0);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
				cache.createRelation(trid, rootid, rootid2, irid, 0,
						(byte) 2, false);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				// collectGarbage runs only after the relation rootid → rootid2 exists, so irid2 is
				// referenced at that moment.
				cache.collectGarbage(trid, true);
			}

			@Override
			protected void check() throws CacheException {
				// There are still 3 inforesources and still one outgoing relation from rootid.
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				// Index 0 is valid only because the previous assertion required exactly one
				// outgoing relation.
				long c = cache.getRelationEndId(trid, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				// The end concept must report type code 0, the code rootid2 was created with, so
				// the target concept survived collection.
				TestCase.assertEquals((byte) 0, cache.getConceptType(trid, c));
			}
		});
	}

	/**
	 * Deletes a concept linked across two inforesources. Before deletion, cid has two outgoing
	 * relations (to rootid and to rootid2) and two incoming ones (relid from rootid, and one from
	 * rootid2 stored in irid2), as the counts assert.
	 */
	public void testDeleteObjectRelatedConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.createRelation(trid, cid, rootid, irid, 0,
						(byte) 2, false);
				requireSecondInforesource(true);
				// rootid2 is assigned to the inherited field, not a local, because check() reads
				// it afterwards.
				rootid2 = cache.createConcept(trid, irid2,
						(byte) 0);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				// This relation is stored in irid2 while the others are in irid, so the cascade
				// must also reach relations held by another inforesource.
				cache.createRelation(trid, rootid2, cid, irid2, 0,
						(byte) 2, false);
				cache.createRelation(trid, cid, rootid2, irid, 0,
						(byte) 2, false);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(2, cache.getOutcomingRelationsIds(trid, cid).length);
				TestCase.assertEquals(2, cache.getIncomingRelationsIds(trid, cid).length);
				cache.deleteObject(trid, cid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, cid));
				TestCase.assertFalse(cache.existsConcept(trid, cid));
				// The inforesource count stays 3. All four relations touching cid are gone,
				// leaving rootid and rootid2 with no incoming and no outgoing relations.
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid2).length);
			}

		});
	}

	/**
	 * deleteConcept variant of the cross-inforesource concept deletion.
	 */
	public void testDeleteRelatedConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				cache.createRelation(trid, cid, rootid, irid, 0,
						(byte) 2, false);
				requireSecondInforesource(true);
				rootid2 = cache.createConcept(trid, irid2,
						(byte) 0);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				cache.createRelation(trid, rootid2, cid, irid2, 0,
						(byte) 2, false);
				cache.createRelation(trid, cid, rootid2, irid, 0,
						(byte) 2, false);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(1, cache.getOutcomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(2, cache.getOutcomingRelationsIds(trid, cid).length);
				TestCase.assertEquals(2, cache.getIncomingRelationsIds(trid, cid).length);
				cache.deleteConcept(trid, cid);
			}

			@Override
			protected void check() throws CacheException {
				TestCase.assertFalse(cache.exists(trid, cid));
				TestCase.assertFalse(cache.existsConcept(trid, cid));
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid).length);
				TestCase.assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid2).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid2).length);
			}

		});
	}

	/**
	 * After an inforesource is deleted, the next one created gets the same id again. This version
	 * recreates it in check(); the next test does it inside create() and leaves check() empty.
	 */
	public void testDeleteAndRecreateIrWithRepeatedId_withReload() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long irIdInitial;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// The id is saved before the shared irid is cleared, so it can be compared with
				// the id of the inforesource made later.
				irIdInitial = irid;
				cache.deleteObject(trid, irid);
				irid = 0;
			}

			@Override
			protected void check() throws CacheException {
				// requireInforesourceWithNonterminal must leave irid equal to the saved id. A
				// cache that never reuses ids fails here.
				requireInforesourceWithNonterminal();
				TestCase.assertEquals(irIdInitial, irid);
			}

		});
	}
	
	/**
	 * Same id-reuse check, with the delete and the recreation both inside create(); check() has
	 * nothing to assert.
	 */
	public void testDeleteAndRecreateIrWithRepeatedId_withoutReload() throws StorageException {
		createAndCheck(new CreateAndCheck() {

			long irIdInitial;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				irIdInitial = irid;
				cache.deleteObject(trid, irid);
				irid = 0;
				requireInforesourceWithNonterminal();
				TestCase.assertEquals(irIdInitial, irid);
			}

			@Override
			protected void check() throws CacheException {
			}

		});
	}

}
