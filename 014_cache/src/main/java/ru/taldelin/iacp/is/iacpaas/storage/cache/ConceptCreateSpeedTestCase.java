/*
 * Times bulk concept operations on the cache and prints the elapsed milliseconds instead of
 * asserting results. Each test's create step makes THREAD_COUNT inforesources in transaction trid
 * and stores their ids in the shared irids array. All but the first test also fill each
 * inforesource with COUNT type 1 concepts named with a 20-character string. The check step starts
 * one thread per inforesource, each working only on irids[ttt], and then joins them all, so the
 * threads run concurrently and check returns only after every thread ends. With THREAD_COUNT at 1
 * and COUNT at 4000, each run times 4000 creations, reads, renames or deletions on a single
 * thread.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Random;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptCreateSpeedTestCase extends CacheTestHelper
{
	
	/**
	 * Written in create and read by the threads started in check. Index thr belongs to thread thr.
	 */
	long irids[];
	/**
	 * Raising this runs more threads in parallel, each on its own inforesource but all in the same
	 * transaction trid.
	 */
	int THREAD_COUNT = 1;
	/**
	 * Number of concepts per inforesource in each test. It is also the size of the per-thread name
	 * array in the read test.
	 */
	int COUNT = 4000;
	
	public void testCreateConceptSomeThreads() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				irids = new long[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					irids[thr] = cache.createInforesource(
						trid, 
						cache.getInitialInforesourceId(),
						cache.getInitialInforesourceRootId()
						);
					// Unless option_createTemporary is set, the new inforesource is marked
					// persistent right after creation.
					if( !option_createTemporary )
						cache.markPersistent(trid, irids[thr]);
					// A Java assert, which is checked only when assertions are enabled with -ea.
					assert irids[thr] != 0L;
				}
			}

			@Override
			protected void check() throws CacheException
			{
				// The same 20-character name that the other tests use to fill their inforesources.
				String data = "12345678901234567890";
				Thread[] tttt = new Thread[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					// Copies of the loop values, since a lambda may capture only effectively final
					// locals.
					final int ttt = thr;
					final String dataInt = data;
					tttt[thr] = new Thread( () -> {
						long t = System.currentTimeMillis();
						for (int c = 0; c < COUNT; c++)
						{
							// The try sits inside the loop, so a failed create or rename skips to
							// the next iteration, and the time printed still covers all COUNT
							// tries.
							try
							{
								cache.setConceptName(
									trid,
									cache.createConcept(trid, irids[ttt], (byte)1 ),
									dataInt
								);
							}
							catch(StorageException vize) {}
						}
						System.out.println("WRITE time for "+COUNT+" concepts (ms) = " + (System.currentTimeMillis() - t));
					});
					tttt[thr].start();
				}
				// The joins come only after every thread has started, so the threads overlap. An
				// interrupted join is ignored and the loop moves on to the next thread.
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					try{ tttt[thr].join(); } catch(InterruptedException ie){}
				}
			}
		});
	}
	
	public void testReadConceptSomeThreads() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				irids = new long[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					irids[thr] = cache.createInforesource(
						trid, 
						cache.getInitialInforesourceId(),
						cache.getInitialInforesourceRootId()
						);
					if( !option_createTemporary )
						cache.markPersistent(trid, irids[thr]);
					assert irids[thr] != 0L;
					// Filling happens in create, so this setup time stays out of the figure
					// printed by check.
					for (int j = 0; j < COUNT; j++)
					{
						cache.setConceptName(
							trid,
							cache.createConcept(trid, irids[thr], (byte)1),
							"12345678901234567890"
						);
					}

				}
			}
			
			@Override
			protected void check() throws CacheException
			{
				Thread[] tttt = new Thread[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					final int ttt = thr;
					tttt[thr] = new Thread( () -> {
						long t = System.currentTimeMillis();
						String sss[] = new String[COUNT];
						try
						{
							int strIndex = 0;
							// The id array is fetched once, and the names land in sss from index 0
							// upward. Because the try wraps the whole loop, a StorageException
							// ends reading early, but the time is still printed.
							for( long cid : cache.getInforesourceConceptsIds(trid, irids[ttt]) )
							{
								sss[ strIndex++ ] = (String) cache.getConceptName(trid, cid);
							}
						} catch(StorageException vize) {}
						t = System.currentTimeMillis() - t;
						// Prints the entry of sss at a random index from 0 to COUNT-1. An entry
						// the loop never filled prints as null.
						System.out.println("READ time for "+COUNT+" concepts (ms) = " + t+" //random str="+sss[new Random().nextInt(COUNT)]);
					});
					tttt[thr].start();
				}
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					try{ tttt[thr].join(); } catch(InterruptedException ie){}
				}
			}
		});
	}
	
	public void testEditConceptSomeThreads() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				irids = new long[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					irids[thr] = cache.createInforesource(
						trid, 
						cache.getInitialInforesourceId(),
						cache.getInitialInforesourceRootId()
						);
					if( !option_createTemporary )
						cache.markPersistent(trid, irids[thr]);
					assert irids[thr] != 0L;
					for (int j = 0; j < COUNT; j++)
					{
						cache.setConceptName(
							trid,
							cache.createConcept(trid, irids[thr], (byte)1),
							"12345678901234567890"
						);
					}

				}
			}
			
			@Override
			protected void check() throws CacheException
			{
				Thread[] tttt = new Thread[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					final int ttt = thr;
					tttt[thr] = new Thread( () -> {
						long t = System.currentTimeMillis();
						String sss[] = new String[COUNT];
						try
						{
							int strIndex = 0;
							for( long cid : cache.getInforesourceConceptsIds(trid, irids[ttt]) )
							{
								// The new name has 40 characters, twice the 20 set in create,
								// which the "x2" in the printed label reflects.
								cache.setConceptName(trid, cid, "1234567890123456789012345678901234567890");
							}
						} catch(StorageException vize) {}
						t = System.currentTimeMillis() - t;
						System.out.println("EDIT x2 time for "+COUNT+" concepts (ms) = " + t);
					});
					tttt[thr].start();
				}
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					try{ tttt[thr].join(); } catch(InterruptedException ie){}
				}
			}
		});
	}
	
	public void testDeleteObjectConceptSomeThreads() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				irids = new long[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					irids[thr] = cache.createInforesource(
						trid, 
						cache.getInitialInforesourceId(),
						cache.getInitialInforesourceRootId()
						);
					if( !option_createTemporary )
						cache.markPersistent(trid, irids[thr]);
					assert irids[thr] != 0L;
					for (int j = 0; j < COUNT; j++)
					{
						cache.setConceptName(
							trid,
							cache.createConcept(trid, irids[thr], (byte)1),
							"12345678901234567890"
						);
					}

				}
			}
			
			@Override
			protected void check() throws CacheException
			{
				Thread[] tttt = new Thread[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					final int ttt = thr;
					tttt[thr] = new Thread( () -> {
						long t = System.currentTimeMillis();
						String sss[] = new String[COUNT];
						try
						{
							int strIndex = 0;
							// The for-each evaluates getInforesourceConceptsIds once, so deleting
							// during the loop does not change the ids it visits.
							for( long cid : cache.getInforesourceConceptsIds(trid, irids[ttt]) )
							{
								// Deletes through deleteObject, while the next test does the same
								// through deleteConcept. Both print the same DELETE label, so
								// their output lines look alike.
								cache.deleteObject(trid, cid);
							}
						} catch(StorageException vize) {}
						t = System.currentTimeMillis() - t;
						System.out.println("DELETE time for "+COUNT+" concepts (ms) = " + t);
					});
					tttt[thr].start();
				}
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					try{ tttt[thr].join(); } catch(InterruptedException ie){}
				}
			}
		});
	}
	
	public void testDeleteConceptSomeThreads() throws StorageException
	{
		createAndCheck(new CreateAndCheck()
		{
			@Override
			protected void create() throws CacheException
			{
				irids = new long[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					irids[thr] = cache.createInforesource(
						trid, 
						cache.getInitialInforesourceId(),
						cache.getInitialInforesourceRootId()
						);
					if( !option_createTemporary )
						cache.markPersistent(trid, irids[thr]);
					assert irids[thr] != 0L;
					for (int j = 0; j < COUNT; j++)
					{
						cache.setConceptName(
							trid,
							cache.createConcept(trid, irids[thr], (byte)1),
							"12345678901234567890"
						);
					}

				}
			}
			
			@Override
			protected void check() throws CacheException
			{
				Thread[] tttt = new Thread[THREAD_COUNT];
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					final int ttt = thr;
					tttt[thr] = new Thread( () -> {
						long t = System.currentTimeMillis();
						String sss[] = new String[COUNT];
						try
						{
							int strIndex = 0;
							for( long cid : cache.getInforesourceConceptsIds(trid, irids[ttt]) )
							{
								// Same loop as the deleteObject test, but each id listed before
								// the deletions began is removed through deleteConcept.
								cache.deleteConcept(trid, cid);
							}
						} catch(StorageException vize) {}
						t = System.currentTimeMillis() - t;
						System.out.println("DELETE time for "+COUNT+" concepts (ms) = " + t);
					});
					tttt[thr].start();
				}
				for( int thr = 0; thr < THREAD_COUNT; thr++ )
				{
					try{ tttt[thr].join(); } catch(InterruptedException ie){}
				}
			}
		});
	}
}
