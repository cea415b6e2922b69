/*
 * Exercises concept deletion in the cache after names and terminal values of several types have
 * been stored. testFolderSize is the only test with an assertion. The others run create and delete
 * paths and print to standard output, with check() either empty or doing only the delete. Ids
 * travel from create() to check() in fields of the anonymous CreateAndCheck.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptsCreateAndDeleteTestCase extends CacheTestHelper {
	public void testFolderSize() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			long[] cids;
			long[] rids;
			// Every one of the 20000 concepts gets the same name, then all are deleted in check().
			int N = 20000;

			@Override
			protected void create() throws CacheException {
				this.requireInforesourceWithRoot();
				this.cids = new long[N];
				for (int i = 0; i < N; i++) {
					cids[i] = cache.createConcept(trid, irid, (byte) 1);
					cache.setConceptName(trid, cids[i], "some long name 11111111111111");
				}
			}

			@Override
			protected void check() throws CacheException {
				long size1 = cache.getInforesourceByteSize(trid, irid);
				System.out.println(size1);
				for (int i = 0; i < N; i++) {
					cache.deleteConcept(trid, cids[i]);
				}
				long size2 = cache.getInforesourceByteSize(trid, irid);
				System.out.println(size2);
				// Deleting every concept must not make the inforesource larger. Equal sizes also
				// pass, so the test does not require freed space to be reclaimed.
				assertTrue(size1 >= size2);
			}
		});
	}
	public void testDeleteFNinfo() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			long[] cids;
			long[] rids;
			int N = 20000;

			@Override
			protected void create() throws CacheException {
				this.requireInforesourceWithRoot();
				this.cids = new long[N];
				// The concept is created, named and deleted within create() alone, so check() has
				// nothing left to verify.
				cids[0] = cache.createConcept(trid, irid, (byte) 1);
				cache.setConceptName(trid, cids[0], "some long name 11111111111111");
				cache.deleteConcept(trid, cids[0]);
				System.out.println("1st del");
			}

			@Override
			protected void check() throws CacheException {}
		});
	}
	public void testDeleteTerStr() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				this.requireInforesourceWithRoot();
				this.cid = cache.createConcept(trid, irid, (byte) 3);
				// The same concept's terminal value is overwritten in turn by a string, int,
				// double, boolean, Date and a string again. The deletion in check() therefore
				// meets a value whose type has changed several times.
				cache.setConceptTerminalValueValue(trid, cid, "some long name 11111111111111");
				cache.setConceptTerminalValueValue(trid, cid, 13);
				cache.setConceptTerminalValueValue(trid, cid, 13.9);
				cache.setConceptTerminalValueValue(trid, cid, false);
				cache.setConceptTerminalValueValue(trid, cid, new Date());
				cache.setConceptTerminalValueValue(trid, cid, "some long name 11111111111111");
			}

			@Override
			protected void check() throws CacheException {
				cache.deleteConcept(trid, cid);
				// No assertion follows; the outcome is checked by reading the storage file by
				// hand.
				System.out.println("end - go check the file contents");
			}
		});
	}
	public void testDeleteTerBlb() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				this.requireInforesourceWithRoot();
				this.cid = cache.createConcept(trid, irid, (byte) 3);
				// A freshly constructed Blob is stored as the terminal value, and check() then
				// deletes the concept holding it.
				cache.setConceptTerminalValueValue(trid, cid, new Blob());
			}

			@Override
			protected void check() throws CacheException {
				cache.deleteConcept(trid, cid);
				System.out.println("end - go check the file contents");
			}
		});
	}
}
