/*
 * Tests concept creation in the cache. Each test hands createAndCheck an anonymous CreateAndCheck
 * whose create step builds state through cache and whose check step asserts on that state. The
 * inherited fields trid, irid, rootid and cid carry the transaction, inforesource and concept ids
 * from create to check. Concept types 0 to 3 are passed as bytes, and the tests expect at most one
 * type 0 concept per inforesource, a concept count matching what was created, and each concept
 * reading back the type it was created with. The error tests call createConcept with a bad
 * argument inside try and pass only if it throws.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.InforesourceHasRootCacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptCreateConceptTestCase extends CacheTestHelper
{
	
	/**
	 * Relies on requireInforesourceWithRoot leaving rootid set to a root concept that is the only
	 * concept in irid.
	 */
	public void testCreateConceptSingleRoot() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesourceWithRoot();
			}

			@Override
			protected void check() throws CacheException
			{
				assertEquals(
					1, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				// checkType is given 4 for every concept in these tests, whatever its concept
				// type, while getConceptType must return the type passed to createConcept.
				cache.checkType(trid, rootid, (byte)4);
				assertEquals(
					(byte)0, 
					cache.getConceptType(trid, rootid));
			}
		});
	}

	public void testCreateConceptDoubleRoot() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				// The first type 0 concept succeeds and sets rootid. The second must throw
				// InforesourceHasRootCacheException, so cid stays unassigned, and fail is reached
				// only if the cache accepts a second root.
				rootid = cache.createConcept(trid, irid, (byte)0 );
				
				try
				{
					cid = cache.createConcept(trid, irid, (byte)0 );
					fail("Нельзя создать два начальных понятия в одном инфоресурсе!");
				}
				catch(InforesourceHasRootCacheException isinforootexception)
				{
				}
			}

			@Override
			protected void check() throws CacheException
			{
				// A count of exactly 1 shows that the rejected second call left nothing behind in
				// irid.
				assertEquals(
					1, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				cache.checkType(trid, rootid, (byte)4);
				assertEquals(
					(byte)0, 
					cache.getConceptType(trid, rootid));
				// A freshly created concept's name must read back as empty text.
				assertEquals(
					"", 
					String.valueOf( cache.getConceptName(trid, rootid) )
					);
			}
		});
	}

	public void testCreateConceptNonterm() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				// Type 1 is created without any root first, so this type does not need a root to
				// exist in the inforesource.
				cid = cache.createConcept(trid, irid, (byte)1 );
			}

			@Override
			protected void check() throws CacheException
			{
				assertEquals(
					1, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				cache.checkType(trid, cid, (byte)4);
				assertEquals(
					(byte)1, 
					cache.getConceptType(trid, cid));
				assertEquals(
					"", 
					String.valueOf( cache.getConceptName(trid, cid) )
					);
			}
		});
	}

	public void testCreateConceptTerminalSort() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				cid = cache.createConcept(trid, irid, (byte)2 );
			}

			@Override
			protected void check() throws CacheException
			{
				assertEquals(
					1, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				cache.checkType(trid, cid, (byte)4);
				assertEquals(
					(byte)2, 
					cache.getConceptType(trid, cid));
				assertEquals(
					"", 
					String.valueOf( cache.getConceptName(trid, cid) )
					);
			}
		});
	}

	public void testCreateConceptTerminalValue() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				cid = cache.createConcept(trid, irid, (byte)3 );
			}

			@Override
			protected void check() throws CacheException
			{
				assertEquals(
					1, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				cache.checkType(trid, cid, (byte)4);
				assertEquals(
					(byte)3, 
					cache.getConceptType(trid, cid));
				// A type 3 concept is checked through its terminal value, which must start as
				// null, rather than through its name.
				assertNull( cache.getConceptTerminalValueValue(trid, cid) );
			}
		});
	}

	public void testCreateConceptDoubleCreation() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				rootid = cache.createConcept(trid, irid, (byte)0 );
				cid = cache.createConcept(trid, irid, (byte)1 );
			}

			@Override
			protected void check() throws CacheException
			{
				// One root plus one type 1 concept gives 2.
				assertEquals(
					2, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				
				cache.checkType(trid, rootid, (byte)4);
				assertEquals(
					(byte)0, 
					cache.getConceptType(trid, rootid));

				cache.checkType(trid, cid, (byte)4);
				assertEquals(
					(byte)1, 
					cache.getConceptType(trid, cid));
			}
		});
	}

	public void testCreateConceptMultiCreation() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			// These ids are kept in fields of the anonymous class because the helper supplies only
			// rootid and cid, and both create and check need all of them.
			long
				n_cid1,
				n_cid2,
				tso_cid1,
				tso_cid2,
				tva_cid1,
				tva_cid2;
			
			@Override
			protected void create() throws CacheException
			{
				requireInforesource();
				rootid = cache.createConcept(trid, irid, (byte)0 );
				n_cid1 = cache.createConcept(trid, irid, (byte)1 );
				n_cid2 = cache.createConcept(trid, irid, (byte)1 );
				tso_cid1 = cache.createConcept(trid, irid, (byte)2 );
				tso_cid2 = cache.createConcept(trid, irid, (byte)2 );
				tva_cid1 = cache.createConcept(trid, irid, (byte)3 );
				tva_cid2 = cache.createConcept(trid, irid, (byte)3 );
			}

			@Override
			protected void check() throws CacheException
			{
				// One root plus two concepts each of types 1, 2 and 3 gives 1 + 2 + 2 + 2 = 7.
				assertEquals(
					7, 
					cache.getInforesourceConceptsIds(trid, irid).length);
				
				assertEquals(
					(byte)0, 
					cache.getConceptType(trid, rootid));

				assertEquals(
					(byte)1, 
					cache.getConceptType(trid, n_cid1));
				assertEquals(
					(byte)1, 
					cache.getConceptType(trid, n_cid2));
				assertEquals(
					(byte)2, 
					cache.getConceptType(trid, tso_cid1));
				assertEquals(
					(byte)2, 
					cache.getConceptType(trid, tso_cid2));
				assertEquals(
					(byte)3, 
					cache.getConceptType(trid, tva_cid1));
				assertEquals(
					(byte)3, 
					cache.getConceptType(trid, tva_cid2));
			}
		});
	}
	
	public void testCreateConceptErrorTransaction() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create()
			{
				try
				{
					requireInforesource();
					// trid + 1 is used as a transaction id the cache should reject, and any
					// StorageException ends the step as passed.
					rootid = cache.createConcept(trid + 1, irid, (byte)0 );
					fail("Нельзя использовать неправильую транзакцию");
				}
				catch(StorageException vize)
				{
				}
			}

			@Override
			protected void check()
			{
			}
		});
	}

	public void testCreateConceptErrorInforesource() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
					@Override
					protected void create()
					{
				try
				{
					// The two assertFalse calls confirm that the id names nothing in the cache, so
					// the expected exception comes from the missing inforesource.
					long id = getFreeInforesourceId();
					assertFalse( cache.exists(trid, id) );
					assertFalse( cache.existsInforesource(trid, id) );
					rootid = cache.createConcept(trid, id, (byte)0 );
					fail("Нельзя создать понятие в несуществующем инфоресурсе");
				}
				catch(StorageException vize)
				{
				}
					}
			
			
			@Override
			protected void check()
			{
			}
		});
	}

	public void testCreateConceptErrorParentId() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				// Sets rootid and relid, a concept and a relation, which are then passed where
				// createConcept expects an inforesource id.
				requireFullInforesourceWithRel();
				try
				{
					cache.createConcept(trid, rootid, (byte)1 );
					fail("Нельзя создать понятие в другом понятии");
				}
				catch(StorageException vize)
				{
				}
				// A separate try block, so the exception expected from the first call does not
				// skip this one.
				try
				{
					cache.createConcept(trid, relid, (byte)1 );
					fail("Нельзя создать в отношении");
				}
				catch(StorageException vize)
				{
				}
			}
			@Override
			protected void check()
			{
			}
		});
	}

	public void testCreateConceptWrongType() throws StorageException
	{
			createAndCheck(new CreateAndCheck()
			{
				@Override
				protected void create() throws CacheException
				{
					requireInforesource();
				}
				@Override
				protected void check()
				{
					// Byte.MAX_VALUE is 127, far outside the 0 to 3 used by the other tests. This
					// runs in check, after create has made the inforesource.
					byte wrongConceptType = Byte.MAX_VALUE;
					try
					{
						cache.createConcept(trid, irid, wrongConceptType );
						fail("Нельзя использовать несуществующий тип понятия!");
					}
					catch(CacheException vize)
					{
					}
				}
		});
	}
	
}
