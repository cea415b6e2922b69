/*
 * Exercises the cache's garbage collection of inforesources: each test builds a graph of
 * inforesources, concepts and relations, cuts or deletes part of it, then calls collectGarbage and
 * checks how many inforesource ids remain. Every test passes createAndCheckWithoutReopen an
 * anonymous CreateAndCheckWithSecondInforesource: create builds the data and check runs the
 * collection and asserts, and fields on the anonymous class carry ids from create into check. Most
 * scenarios come in pairs that differ only in removing data through the generic deleteObject
 * versus the type-specific deleteRelation or deleteInforesource, and both variants expect
 * identical counts. The assertions in create show that requireInforesourceWithRoot leaves 2
 * inforesources and requireSecondInforesource raises that to 3. The tests that pass true to
 * collectGarbage show that the false mode keeps cyclic groups cut off from the root, while the
 * true mode reclaims them.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Random;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheckWithSecondInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class GarbageCollectorTestCase extends CacheTestHelper
{
	/**
	 * Links the root concept to the second inforesource's root concept (rtid2), then removes that
	 * only link. Collection must then reclaim the second inforesource, so the count drops from 3
	 * to 2.
	 */
	public void testDeleteLastLink() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				// This baseline of 3 ids is taken before any link exists. Comparing it with the 2
				// in check shows that exactly one inforesource was reclaimed.
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);

				long xrel = cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				// Removal goes through the generic deleteObject, and existsRelation must already
				// report false here, before any collection runs.
				cache.deleteObject(trid, xrel);
				TestCase.assertFalse(cache.existsRelation(trid, xrel));
			}

			@Override
			protected void check() throws StorageException
			{
				// The false mode is expected to be enough here because, once the root relation is
				// gone, no other relation points into the second inforesource.
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Runs the same scenario as testDeleteLastLink, but removes the link with deleteRelation and
	 * also checks it through the generic exists.
	 */
	public void testDeleteLastLink2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);

				long xrel = cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				cache.deleteRelation(trid, xrel);
				// Checking exists as well as existsRelation confirms that the id is gone from the
				// generic lookup, not only from the relation-specific one.
				TestCase.assertFalse(cache.exists(trid, xrel));
				TestCase.assertFalse(cache.existsRelation(trid, xrel));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Builds the chain root → rtid2 → rootid3, with one relation inside the third inforesource,
	 * then cuts only the first link. Collection must reclaim both the second and the third
	 * inforesource, because the third is reachable only through the second: 4 ids (base 3 plus
	 * irid3) fall to 2.
	 */
	public void testMiddleUnlink() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				// New inforesources are created with the initial inforesource id and its root id
				// as the second and third arguments, as everywhere in this file.
				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());

				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				long cid3 = cache.createConcept(trid, irid3, (byte) 1);
				// This relation stays inside the third inforesource, so once rel12 is cut no
				// surviving inforesource points into it.
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				long rel12    = cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2, rootid3, irid3, 0, (byte) 0, false);

				// Only rel12 is removed, and rtid2 → rootid3 still exists. So irid3 still has an
				// incoming relation when collection starts, and the expected count of 2 requires
				// removing it as well as irid2.
				cache.deleteObject(trid, rel12);
				TestCase.assertFalse(cache.exists(trid, rel12));
				TestCase.assertFalse(cache.existsRelation(trid, rel12));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false); // <- Ищет 1 => удаляет irid3

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Runs the same chain as testMiddleUnlink, but cuts rel12 with deleteRelation.
	 */
	public void testMiddle2Unlink() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());

				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				long cid3 = cache.createConcept(trid, irid3, (byte) 1);
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				long rel12    = cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2, rootid3, irid3, 0, (byte) 0, false);

				cache.deleteRelation(trid, rel12);
				TestCase.assertFalse(cache.exists(trid, rel12));
				TestCase.assertFalse(cache.existsRelation(trid, rel12));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false); // <- Ищет 1 => удаляет irid3

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Uses the same chain, but deletes the middle inforesource irid2 itself instead of the link
	 * into it. irid3 was reachable only through rtid2, so collection must reclaim it too, leaving
	 * the 2 base ids.
	 */
	public void testMiddleDelete() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());

				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				long cid3 = cache.createConcept(trid, irid3, (byte) 1);
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2, rootid3, irid3, 0, (byte) 0, false);

				// Deletes the inforesource through the generic deleteObject. Both exists and
				// existsInforesource must report it gone before collection.
				cache.deleteObject(trid, irid2);
				TestCase.assertFalse(cache.exists(trid, irid2));
				TestCase.assertFalse(cache.existsInforesource(trid, irid2));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testMiddleDelete that removes irid2 with deleteInforesource.
	 */
	public void testMiddleDelete2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());

				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				long cid3 = cache.createConcept(trid, irid3, (byte) 1);
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				cache.createRelation(trid, rootid, rtid2, irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2, rootid3, irid3, 0, (byte) 0, false);

				cache.deleteInforesource(trid, irid2);
				TestCase.assertFalse(cache.exists(trid, irid2));
				TestCase.assertFalse(cache.existsInforesource(trid, irid2));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Builds a diamond. The root links to irid2 and irid3, and each of those links to both irid4
	 * and irid5, giving 6 ids. Both root links are then cut and a direct root → rootid5 link is
	 * added. Collection keeps the 2 base ids plus irid5: 6 − 3 (irid2, irid3, irid4) = 3.
	 */
	public void testSomeDeletion() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				long irid4 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid4 = cache.createConcept(trid, irid4, (byte) 0);

				long irid5 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid5 = cache.createConcept(trid, irid5, (byte) 0);

				long rel2 = cache.createRelation(trid, rootid   , rtid2,    irid2, 0, (byte) 0, false);
				long rel3 = cache.createRelation(trid, rootid   , rootid3, irid3, 0, (byte) 0, false);

				cache.createRelation(trid, rtid2,     rootid4, irid4, 0, (byte) 0, false);
				cache.createRelation(trid, rootid3,    rootid4, irid4, 0, (byte) 0, false);

				cache.createRelation(trid, rtid2,     rootid5, irid5, 0, (byte) 0, false);
				cache.createRelation(trid, rootid3,    rootid5, irid5, 0, (byte) 0, false);

				// 3 base ids plus irid3, irid4 and irid5 give 6.
				TestCase.assertEquals(6, cache.getInforesourcesIds(trid).length);

				// Deleting rel2 must leave rel3 in place. The paired true/false assertions check
				// that the delete touches only the given relation.
				cache.deleteObject(trid, rel2);
				TestCase.assertFalse(cache.exists(trid, rel2));
				TestCase.assertTrue (cache.exists(trid, rel3));
				TestCase.assertFalse(cache.existsRelation(trid, rel2));
				TestCase.assertTrue (cache.existsRelation(trid, rel3));
				cache.deleteObject(trid, rel3);
				TestCase.assertFalse(cache.exists(trid, rel3));
				TestCase.assertFalse(cache.existsRelation(trid, rel3));

				// This direct link is added after the cuts, and it is what keeps irid5 alive even
				// though both of its earlier holders, rtid2 and rootid3, become garbage.
				cache.createRelation(trid, rootid,     rootid5, irid5, 0, (byte) 0, false);
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testSomeDeletion that cuts rel2 and rel3 with deleteRelation.
	 */
	public void testSomeDeletion2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				long irid4 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid4 = cache.createConcept(trid, irid4, (byte) 0);

				long irid5 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid5 = cache.createConcept(trid, irid5, (byte) 0);

				long rel2 = cache.createRelation(trid, rootid   , rtid2,    irid2, 0, (byte) 0, false);
				long rel3 = cache.createRelation(trid, rootid   , rootid3, irid3, 0, (byte) 0, false);

				cache.createRelation(trid, rtid2,     rootid4, irid4, 0, (byte) 0, false);
				cache.createRelation(trid, rootid3,    rootid4, irid4, 0, (byte) 0, false);

				cache.createRelation(trid, rtid2,     rootid5, irid5, 0, (byte) 0, false);
				cache.createRelation(trid, rootid3,    rootid5, irid5, 0, (byte) 0, false);

				TestCase.assertEquals(6, cache.getInforesourcesIds(trid).length);

				cache.deleteRelation(trid, rel2);
				TestCase.assertFalse(cache.exists(trid, rel2));
				TestCase.assertTrue (cache.exists(trid, rel3));
				TestCase.assertFalse(cache.existsRelation(trid, rel2));
				TestCase.assertTrue (cache.existsRelation(trid, rel3));
				cache.deleteRelation(trid, rel3);
				TestCase.assertFalse(cache.exists(trid, rel3));
				TestCase.assertFalse(cache.existsRelation(trid, rel3));

				cache.createRelation(trid, rootid,     rootid5, irid5, 0, (byte) 0, false);
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Builds no second inforesource, so the base is 2 and A, B and C bring the count to 5. The
	 * relations are root → A (later cut), A → B, A → C, B → C and root → C. Collection must drop A
	 * and B but keep C because of its direct root link, giving 3. C must not be removed just
	 * because its other holders, A and B, are.
	 */
	public void testOverkill() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long irA = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axA = cache.createConcept(trid, irA, (byte) 0);

				long irB = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axB = cache.createConcept(trid, irB, (byte) 0);

				long irC = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axC = cache.createConcept(trid, irC, (byte) 0);

				// Unlike the earlier tests, these relations pass irid as the fourth argument
				// rather than the inforesource of the target concept.
				long relRA = cache.createRelation(trid, rootid   , axA, irid, 0, (byte) 0, false);

				cache.createRelation(trid, axA,   axB, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axA,   axC, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axB,   axC, irid, 0, (byte) 0, false);
				cache.createRelation(trid, rootid,   axC, irid, 0, (byte) 0, false);

				TestCase.assertEquals(5, cache.getInforesourcesIds(trid).length);

				cache.deleteObject(trid, relRA);
				TestCase.assertFalse(cache.exists(trid, relRA));
				TestCase.assertFalse(cache.existsRelation(trid, relRA));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testOverkill that cuts relRA with deleteRelation.
	 */
	public void testOverkill2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long irA = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axA = cache.createConcept(trid, irA, (byte) 0);

				long irB = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axB = cache.createConcept(trid, irB, (byte) 0);

				long irC = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axC = cache.createConcept(trid, irC, (byte) 0);

				long relRA = cache.createRelation(trid, rootid   , axA, irid, 0, (byte) 0, false);

				cache.createRelation(trid, axA,   axB, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axA,   axC, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axB,   axC, irid, 0, (byte) 0, false);
				cache.createRelation(trid, rootid,   axC, irid, 0, (byte) 0, false);

				TestCase.assertEquals(5, cache.getInforesourcesIds(trid).length);

				cache.deleteRelation(trid, relRA);
				TestCase.assertFalse(cache.exists(trid, relRA));
				TestCase.assertFalse(cache.existsRelation(trid, relRA));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);

				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Creates 100 inforesources, each with one root concept, and links them forward for every pair
	 * i < j: 100·99/2 = 4950 relations, with no cycle. While root → roots[0] exists, a collection
	 * keeps all 102 ids. After that link is removed, all 100 become unreachable and check expects
	 * 2.
	 */
	public void testManyItems() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}
				for (int i = 0; i < roots.length - 1; i++)
					for (int j = i + 1; j < roots.length; j++)
						cache.createRelation(trid, roots[i], roots[j], irid, 0, (byte) 0, false);

				// This is the only link from the root into the group of 100, and deleting it later
				// is what strands the whole group.
				long r = cache.createRelation(trid, rootid, roots[0], irid, 0, (byte) 0, false);

				// A collection while roots[0] is still linked must remove nothing. roots[0] links
				// directly to every other root, so all of them stay reachable.
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(roots.length + 2, cache.getInforesourcesIds(trid).length);

				cache.deleteObject(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				// Forward links never lead back into the group from the root side, so the false
				// mode is expected to reclaim every one of the 100.
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testManyItems that removes the root link with deleteRelation.
	 */
	public void testManyItems2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}
				for (int i = 0; i < roots.length - 1; i++)
					for (int j = i + 1; j < roots.length; j++)
						cache.createRelation(trid, roots[i], roots[j], irid, 0, (byte) 0, false);

				long r = cache.createRelation(trid, rootid, roots[0], irid, 0, (byte) 0, false);

				cache.collectGarbage(trid, false);
				TestCase.assertEquals(roots.length + 2, cache.getInforesourcesIds(trid).length);

				cache.deleteRelation(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Each of the first 99 roots gets 20 (100 / 5) random forward links, 1980 relations in all,
	 * possibly with repeated pairs. After root → roots[0] is removed, a single non-full collection
	 * is expected to leave only the 2 base ids.
	 */
	public void testManyItemsWithRandLinks() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}

				// The generator is unseeded, so each run builds a different graph; the expected
				// result of 2 does not depend on which links are drawn.
				Random rnd = new Random();
				// The target index is nextInt(100 − i − 1) + 1 + i, which lies between i + 1 and
				// 99. For i = 98, nextInt(1) is 0 and the target is 99. Links only point to higher
				// indices, so the graph has no cycle, which is why the false mode in check is
				// expected to reclaim all 100.
				for (int i = 0; i < roots.length - 1; i++)
					for (int j = 0; j < roots.length / 5; j++)
						cache.createRelation(trid, roots[i], roots[rnd.nextInt(roots.length - i - 1) + 1 + i], irid, 0, (byte) 0, false);

				long r = cache.createRelation(trid, rootid, roots[0], irid, 0, (byte) 0, false);

				cache.deleteObject(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testManyItemsWithRandLinks that removes the root link with deleteRelation.
	 */
	public void testManyItemsWithRandLinks2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}

				Random rnd = new Random();
				for (int i = 0; i < roots.length - 1; i++)
					for (int j = 0; j < roots.length / 5; j++)
						cache.createRelation(trid, roots[i], roots[rnd.nextInt(roots.length - i - 1) + 1 + i], irid, 0, (byte) 0, false);

				long r = cache.createRelation(trid, rootid, roots[0], irid, 0, (byte) 0, false);

				cache.deleteRelation(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}






	/**
	 * A and B link to each other, forming a cycle that is cut off from the root once root → A is
	 * removed. check shows that the false mode keeps all 4 ids, while the true mode reduces them
	 * to 2. So only the full mode reclaims this cycle.
	 */
	public void testSimpleFull() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long irA = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axA = cache.createConcept(trid, irA, (byte) 0);

				long irB = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axB = cache.createConcept(trid, irB, (byte) 0);

				long relRA = cache.createRelation(trid, rootid   , axA, irid, 0, (byte) 0, false);

				cache.createRelation(trid, axA,   axB, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axB,   axA, irid, 0, (byte) 0, false);

				TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);

				cache.deleteObject(trid, relRA);
				TestCase.assertFalse(cache.exists(trid, relRA));
				TestCase.assertFalse(cache.existsRelation(trid, relRA));
			}

			@Override
			protected void check() throws StorageException
			{
				// The first, non-full pass is asserted to change nothing, so the drop to 2 can be
				// attributed to the true pass alone.
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);

				cache.collectGarbage(trid, true);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testSimpleFull that cuts relRA with deleteRelation.
	 */
	public void testSimpleFull2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long irA = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axA = cache.createConcept(trid, irA, (byte) 0);

				long irB = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long axB = cache.createConcept(trid, irB, (byte) 0);

				long relRA = cache.createRelation(trid, rootid   , axA, irid, 0, (byte) 0, false);

				cache.createRelation(trid, axA,   axB, irid, 0, (byte) 0, false);
				cache.createRelation(trid, axB,   axA, irid, 0, (byte) 0, false);

				TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);

				cache.deleteRelation(trid, relRA);
				TestCase.assertFalse(cache.exists(trid, relRA));
				TestCase.assertFalse(cache.existsRelation(trid, relRA));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(4, cache.getInforesourcesIds(trid).length);

				cache.collectGarbage(trid, true);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Every root links to every root, including itself: 100 × 100 = 10000 relations, so every
	 * inforesource sits in a cycle. After root → roots[0] is removed, the non-full pass keeps all
	 * 102 ids and only the full pass brings the count down to 2.
	 */
	public void testManyCrosslinkedInforesources() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}

				// The self-links, where axFrom equals axTo, are included, so even a single
				// inforesource of the group forms a cycle on its own.
				for (long axFrom : roots)
					for (long axTo : roots)
						cache.createRelation(trid, axFrom, axTo, irid, 0, (byte) 0, false);

				long r = cache.createRelation(trid, rootid   , roots[0], irid, 0, (byte) 0, false);

				TestCase.assertEquals(roots.length + 2, cache.getInforesourcesIds(trid).length);

				cache.deleteObject(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				// len is read at the start of check rather than hard-coded, so the assertion
				// compares the counts right before and after this collection. create asserted 102.
				int len = cache.getInforesourcesIds(trid).length;
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(len, cache.getInforesourcesIds(trid).length);
				cache.collectGarbage(trid, true);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}

	/**
	 * Variant of testManyCrosslinkedInforesources that removes the root link with deleteRelation.
	 */
	public void testManyCrosslinkedInforesources2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();

				long[] roots = new long[100];
				for (int i = 0; i < roots.length; i++)
				{
					long ir = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
					roots[i] = cache.createConcept(trid, ir, (byte) 0);
				}

				for (long rootFrom : roots)
					for (long rootTo : roots)
						cache.createRelation(trid, rootFrom, rootTo, irid, 0, (byte) 0, false);

				long r = cache.createRelation(trid, rootid   , roots[0], irid, 0, (byte) 0, false);

				TestCase.assertEquals(roots.length + 2, cache.getInforesourcesIds(trid).length);

				cache.deleteRelation(trid, r);
				TestCase.assertFalse(cache.exists(trid, r));
				TestCase.assertFalse(cache.existsRelation(trid, r));
			}

			@Override
			protected void check() throws StorageException
			{
				int len = cache.getInforesourcesIds(trid).length;
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(len, cache.getInforesourcesIds(trid).length);
				cache.collectGarbage(trid, true);
				TestCase.assertEquals(2, cache.getInforesourcesIds(trid).length);
			}
		});
	}






	/**
	 * Collection must also drop relations whose source concept belonged to a reclaimed
	 * inforesource. rtid2 has incoming relations from rootid (relR2) and rootid3 (rel32). Once
	 * root → rootid3 is cut, irid3 is collected (count len − 1) and rel32 must disappear from
	 * rtid2's incoming list, leaving only relR2. irid2 survives because relR2 still reaches it.
	 */
	public void testCleanRelations() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			// relR2 is a field rather than a local because check, a separate method, reads it
			// after create has set it.
			long relR2;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				relR2 = cache.createRelation(trid, rootid   , rtid2,    irid, 0, (byte) 0, false);
				long relR3     = cache.createRelation(trid, rootid   , rootid3, irid, 0, (byte) 0, false);
				long rel32      = cache.createRelation(trid, rootid3, rtid2,    irid, 0, (byte) 0, false);

				// Both relations are present before the cut, so the shorter list in check has to
				// come from the collection.
				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2, rel32}, cache.getIncomingRelationsIds(trid, rtid2));

				cache.deleteObject(trid, relR3);
				TestCase.assertFalse(cache.exists(trid, relR3));
				TestCase.assertFalse(cache.existsRelation(trid, relR3));
			}

			@Override
			protected void check() throws StorageException
			{
				int len = cache.getInforesourcesIds(trid).length;
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(len - 1, cache.getInforesourcesIds(trid).length);

				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2}, cache.getIncomingRelationsIds(trid, rtid2));
			}
		});
	}

	/**
	 * Variant of testCleanRelations that cuts relR3 with deleteRelation.
	 */
	public void testCleanRelations2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			long relR2;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				relR2 = cache.createRelation(trid, rootid   , rtid2,    irid, 0, (byte) 0, false);
				long relR3     = cache.createRelation(trid, rootid   , rootid3, irid, 0, (byte) 0, false);
				long rel32      = cache.createRelation(trid, rootid3, rtid2,    irid, 0, (byte) 0, false);

				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2, rel32}, cache.getIncomingRelationsIds(trid, rtid2));

				cache.deleteRelation(trid, relR3);
				TestCase.assertFalse(cache.exists(trid, relR3));
				TestCase.assertFalse(cache.existsRelation(trid, relR3));
			}

			@Override
			protected void check() throws StorageException
			{
				int len = cache.getInforesourcesIds(trid).length;
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(len - 1, cache.getInforesourcesIds(trid).length);

				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2}, cache.getIncomingRelationsIds(trid, rtid2));
			}
		});
	}

	/**
	 * Deletes irid3 outright instead of unlinking it. check calls no collectGarbage, yet it
	 * expects rel32, which starts in irid3, to have already left rtid2's incoming list.
	 */
	public void testCleanRelationsAfterDirect() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			long relR2;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				relR2 = cache.createRelation(trid, rootid   , rtid2,    irid, 0, (byte) 0, false);
				cache.createRelation(trid, rootid   , rootid3, irid, 0, (byte) 0, false);
				long rel32      = cache.createRelation(trid, rootid3, rtid2,    irid, 0, (byte) 0, false);

				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2, rel32}, cache.getIncomingRelationsIds(trid, rtid2));

				// The generic deleteObject is given an inforesource id here, and
				// existsInforesource must report false right away.
				cache.deleteObject(trid, irid3);
				TestCase.assertFalse(cache.exists(trid, irid3));
				TestCase.assertFalse(cache.existsInforesource(trid, irid3));
			}

			@Override
			protected void check() throws StorageException
			{
				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2}, cache.getIncomingRelationsIds(trid, rtid2));
			}
		});
	}

	/**
	 * Variant of testCleanRelationsAfterDirect that removes irid3 with deleteInforesource.
	 */
	public void testCleanRelationsAfterDirect2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			long relR2;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				long rootid3 = cache.createConcept(trid, irid3, (byte) 0);

				relR2 = cache.createRelation(trid, rootid   , rtid2,    irid, 0, (byte) 0, false);
				cache.createRelation(trid, rootid   , rootid3, irid, 0, (byte) 0, false);
				long rel32      = cache.createRelation(trid, rootid3, rtid2,    irid, 0, (byte) 0, false);

				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2, rel32}, cache.getIncomingRelationsIds(trid, rtid2));

				cache.deleteInforesource(trid, irid3);
				TestCase.assertFalse(cache.exists(trid, irid3));
				TestCase.assertFalse(cache.existsInforesource(trid, irid3));
			}

			@Override
			protected void check() throws StorageException
			{
				IacpaasTestHelper.assertArrayIdsEquals(new long[] {relR2}, cache.getIncomingRelationsIds(trid, rtid2));
			}
		});
	}

	/**
	 * irid3 is marked persistent and, apart from its own internal relation, is reached only from
	 * rtid2. Cutting root → rtid2 makes irid2 garbage, but collection must keep irid3, giving 3
	 * ids. The relations from rtid2 to rootid3 and cid3 go away with irid2, so rootid3 ends with 0
	 * incoming relations and cid3 with 1, the internal rootid3 → cid3 relation.
	 */
	public void testMiddleUnlink2() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			// These are fields so that check can count their incoming relations after create has
			// filled them in.
			long rootid3;
			long cid3;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				// The expected count of 3 in check rests on this mark keeping irid3 through
				// collection.
				cache.markPersistent(trid, irid3);
				rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				cid3 = cache.createConcept(trid, irid3, (byte) 1);
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				long rel12    = cache.createRelation(trid, rootid  , rtid2  , irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2  , rootid3, irid3, 0, (byte) 0, false);
				// This second link from rtid2 into irid3 makes the final counts show that
				// relations are removed per target: cid3 loses this one but keeps its internal
				// incoming relation.
				cache.createRelation(trid, rtid2  , cid3   , irid3, 0, (byte) 0, false);

				cache.deleteObject(trid, rel12); // irid3 должен НЕ удалиться
				TestCase.assertFalse(cache.exists(trid, rel12));
				TestCase.assertFalse(cache.existsRelation(trid, rel12));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid3).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, cid3).length);
			}
		});
	}

	/**
	 * Variant of testMiddleUnlink2 that cuts rel12 with deleteRelation.
	 */
	public void testMiddleUnlink22() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			long rootid3;
			long cid3;
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				requireSecondInforesource();

				long irid3 = cache.createInforesource(trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId());
				cache.markPersistent(trid, irid3);
				rootid3 = cache.createConcept(trid, irid3, (byte) 0);
				cid3 = cache.createConcept(trid, irid3, (byte) 1);
				cache.createRelation(trid, rootid3, cid3, cache.getInitialInforesourceId(), 0, (byte) 0, false);

				long rel12    = cache.createRelation(trid, rootid  , rtid2  , irid2, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2  , rootid3, irid3, 0, (byte) 0, false);
				cache.createRelation(trid, rtid2  , cid3   , irid3, 0, (byte) 0, false);

				cache.deleteRelation(trid, rel12); // irid3 должен НЕ удалиться
				TestCase.assertFalse(cache.exists(trid, rel12));
				TestCase.assertFalse(cache.existsRelation(trid, rel12));
			}

			@Override
			protected void check() throws StorageException
			{
				cache.collectGarbage(trid, false);
				TestCase.assertEquals(3, cache.getInforesourcesIds(trid).length);
				TestCase.assertEquals(0, cache.getIncomingRelationsIds(trid, rootid3).length);
				TestCase.assertEquals(1, cache.getIncomingRelationsIds(trid, cid3).length);
			}
		});
	}

	/**
	 * Measures preparation time and collection time and prints both to standard output. No count
	 * is asserted, so the test fails only if an exception is thrown.
	 */
	public void testLargeIrGcTime() throws StorageException
	{
		createAndCheckWithoutReopen(new CreateAndCheckWithSecondInforesource()
		{
			@Override
			protected void create() throws StorageException
			{
				requireInforesourceWithRoot();
				long metaSort;
				// Creates a concept in irid with byte 2 and a relation to it from rootid with byte
				// 4. The relation's id, metaRel, is then passed as the fifth argument of the
				// relations built below.
				long metaRel = cache.createRelation(1,
						rootid, metaSort = cache.createConcept(1, irid, (byte) 2),
						cache.getInitialInforesourceRootId(), 0, (byte) 4, false);
				cache.setConceptTerminalSortType(1, metaSort, (byte) 1);

				requireSecondInforesource();

				long startTime = System.currentTimeMillis();
				for (int i = 0; i < 1; i++)
				{
					long targCid;
					// Each relation from rtid2 carries metaRel and a true flag, unlike the 0 and
					// false used everywhere else in this file. targCid is assigned inside the call
					// so the next statement can set its value.
					cache.createRelation(1, rtid2, targCid = cache.createConcept(1, irid2, (byte) 3), irid, metaRel, (byte) 1, true);
					// The stored value begins with the current time in milliseconds, so its text
					// varies between runs.
					cache.setConceptTerminalValueValue(1, targCid, (System.currentTimeMillis() + "1234567890abcdefghijklmnopqrstuvwxyz09876543211234567890abcdefghijklmnopqrstuvwxyz0987654321"));
				}
				System.out.println("Prep time = " + (System.currentTimeMillis() - startTime));
			}

			@Override
			protected void check() throws StorageException
			{
				// The timing covers only this one non-full collection, measured with millisecond
				// resolution; the work done in create is timed separately above.
				long startTime = System.currentTimeMillis();
				cache.collectGarbage(trid, false);
				System.out.println("GC time = " + (System.currentTimeMillis() - startTime));
			}
		});
	}
}
