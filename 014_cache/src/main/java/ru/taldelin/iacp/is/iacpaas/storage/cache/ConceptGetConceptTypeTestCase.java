/*
 * Checks which type byte cache.getConceptType reports for a concept, and which exceptions it
 * raises. Each test hands createAndCheck an anonymous CreateAndCheck. Its create() builds objects
 * through cache with helper setups such as requireInforesourceWithRoot, and its check() asserts
 * against the ids kept from that step. One test reads back types 1 to 3 after creating concepts
 * with them. The other tests expect NoObjectWithThisIdException for deleted, never-created or
 * non-concept ids, and TransactionException for a transaction id other than trid.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.TransactionException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptGetConceptTypeTestCase extends CacheTestHelper {

    /**
     * smoke-тест
     */
    public void testGetConcType5Types() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            // The ids returned by createConcept are kept as fields of the anonymous class so that
            // check() can look up the same concepts.
            private long cid_nt, cid_tso, cid_tva;

            protected void create() throws CacheException {
                requireInforesourceWithRoot();

                // The last argument is the type byte, and check() expects getConceptType to return
                // exactly the byte passed here: 1 for cid_nt, 2 for cid_tso, 3 for cid_tva.
                cid_nt = cache.createConcept(trid, irid, (byte) 1);
                cid_tso = cache.createConcept(trid, irid, (byte) 2);
                cid_tva = cache.createConcept(trid, irid, (byte) 3);
            }

            protected void check() throws CacheException {
                // The root made by requireInforesourceWithRoot is expected to report type 0, which
                // differs from all three types created above.
                TestCase.assertEquals((byte) 0, cache.getConceptType(trid, rootid));
                TestCase.assertEquals((byte) 1, cache.getConceptType(trid, cid_nt));
                TestCase.assertEquals((byte) 2, cache.getConceptType(trid, cid_tso));
                TestCase.assertEquals((byte) 3, cache.getConceptType(trid, cid_tva));
            }
        });
    }

    /**
     * Удаляли ли удаленное понятие?
     */
    public void testGetConcTypeForDelObjectConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();

                // This test deletes with deleteObject and the next one with deleteConcept, so both
                // deletion routes must leave the root unreadable in the same way.
                cache.deleteObject(trid, rootid);
            }

            protected void check() throws CacheException {
                try {
                    // The exists checks run before the type lookup, so a deletion that did not
                    // take effect fails here first. Only NoObjectWithThisIdException is caught, so
                    // an assertion failure or any other cache error still fails the test.
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getConceptType(trid, rootid);
                    TestCase.fail("Нельзя получить тип удаленного понятия!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }

    /**
     * Удаляли ли удаленное понятие?
     */
    public void testGetConcTypeForDelConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();

                cache.deleteConcept(trid, rootid);
            }

            protected void check() throws CacheException {
                try {
                    TestCase.assertFalse(cache.exists(trid, rootid));
                    TestCase.assertFalse(cache.existsConcept(trid, rootid));
                    cache.getConceptType(trid, rootid);
                    TestCase.fail("Нельзя получить тип удаленного понятия!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }

    /**
     * Несуществующих не удаленных понятий тоже не бывает.
     */
    public void testGetConcTypeForNonExistConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() {
                // nothing.
            }

            protected void check() throws CacheException {
                try {
                    // getFreeInforesourceId supplies an id, and the next two asserts confirm that
                    // no object holds it.
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));

                    // If getConceptType returns instead of throwing, the test fails either on this
                    // assertEquals or on the fail below.
                    TestCase.assertEquals((byte) 0, cache.getConceptType(trid, id));
                    TestCase.fail("Нельзя получить тип у несуществующего понятия!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }

    /**
     * Smoke кривой транзакции
     */
    public void testGetConcTypeErrorTrans() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithRoot();
            }

            protected void check() throws CacheException {
                try {
                    // rootid exists here, so the only thing wrong with this call is that trid + 1
                    // is expected to differ from the open transaction; it must be rejected with
                    // TransactionException.
                    cache.getConceptType(trid + 1, rootid);
                    TestCase.fail("А транзакция не та!");
                } catch (TransactionException e) {}
            }
        });
    }

    /**
     * Не-понятия кидают ошибку
     */
    public void testGetConcTypeForNonConcept() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireFullInforesourceWithRel();
            }

            protected void check() throws CacheException {
                // irid and relid both exist after requireFullInforesourceWithRel, so an existing
                // id of another kind must be reported as NoObjectWithThisIdException, the same as
                // a missing one. Each call has its own try, so the expected exception from the
                // first does not skip the second.
                try {
                    cache.getConceptType(trid, irid);
                    TestCase.fail("Нельзя получить тип понятия у инфоресурса!");
                } catch (NoObjectWithThisIdException e) {}

                try {
                    cache.getConceptType(trid, relid);
                    TestCase.fail("Нельзя получить тип понятия у отношения!");
                } catch (NoObjectWithThisIdException e) {}
            }
        });
    }
}
