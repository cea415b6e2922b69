/*
 * Round-trips values of many kinds through a terminal-value concept: each test sets a value in
 * create() and reads it back in check(). Most go through testValue, which compares with equals, so
 * the value must come back with the same type. Tests with their own CreateAndCheck cover the other
 * cases: a byte read back as Long, a float read back as Double, a refused null, no value set, and
 * a value overwritten by one of another kind.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongValueTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;

public class ConceptTeminalValueTestCase extends CacheTestHelper {

    /**
     * value is final so that the anonymous class can capture it. assertEquals(Object, Object) uses
     * equals, so a Double stored must come back as a Double.
     */
    private void testValue(final Object value) throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                cache.setConceptTerminalValueValue(trid, tvcid, value);
            }

            protected void check() throws CacheException {
                TestCase.assertEquals(value, cache.getConceptTerminalValueValue(trid, tvcid));
            }
        });
    }

    public void testInteger() throws Exception {
        testValue((long)1311768467284833366L);
    }

    public void testByte() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                cache.setConceptTerminalValueValue(trid, tvcid, (byte)-1);
            }

            protected void check() throws CacheException {
                // The stored byte comes back as a Long, and byteValue() narrows it before the
                // comparison with -1.
                TestCase.assertEquals((byte)-1, ((Long)cache.getConceptTerminalValueValue(trid, tvcid)).byteValue());
            }
        });
    }

    public void testReal() throws Exception {
        testValue(1234.56789);
    }

    public void testFloat() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                cache.setConceptTerminalValueValue(trid, tvcid, 56789.12f);
            }

            protected void check() throws CacheException {
                // The float comes back as a Double. 56789.12f is the nearest float, whose spacing
                // near 56789 is 2^-8 (about 0.0039), so it can differ from 56789.12 by up to about
                // 0.002, within the 0.01 tolerance.
                TestCase.assertEquals(56789.12, ((Double)cache.getConceptTerminalValueValue(trid, tvcid)).doubleValue(), 0.01);
            }
        });
    }

    public void testBoolean() throws Exception {
        testValue(true);
    }

    public void testDate() throws Exception {
        testValue(new GregorianCalendar(2011, Calendar.JUNE, 27, 13, 14, 15).getTime());
    }

    public void testShortStrings() throws Exception {
        testValue("abc");
    }

    public void testEmptyStrings() throws Exception {
        testValue("");
    }

    public void testLongStrings() throws Exception {
        testValue("qwertasdfgzxcvbyuiophjklnmqwertasdfgzxcvbyuiophjklnmqwertasdfgzxcvbyuiophjklnm");
    }

    public void testNull() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                try {
                    // Setting null must raise WrongValueTypeException. Reaching fail() means no
                    // exception was thrown.
                    cache.setConceptTerminalValueValue(trid, tvcid, null);
                    TestCase.fail("Нельзя устанавливать значение null у терминала-значения");
                } catch (WrongValueTypeException e) {
                    // expected
                }
            }

            // Nothing is stored, so there is nothing to read back.
            protected void check() {
            }
        });
    }

    public void testBlob() throws Exception {
        testValue(new Blob("blob.dat", getRandomData()));
    }

    public void testEmptyBlob() throws Exception {
        testValue(new Blob("blob.dat", new byte[0]));
    }

    public void testEmpty() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
            }

            protected void check() throws CacheException {
                // A terminal-value concept that was never given a value reads back as null.
                TestCase.assertNull(cache.getConceptTerminalValueValue(trid, tvcid));
            }
        });
    }

    public void testEmptyBlobValueReset() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                // An extra concept of kind 0 is created into the rootid field and named before the
                // empty Blob is set. check() then overwrites the empty blob with three bytes and
                // passes as long as that call does not throw.
                rootid = cache.createConcept(trid, irid, (byte) 0);
                cache.setConceptName(trid, rootid, "1ksdhfkjsdhfkjsdhf");
                cache.setConceptTerminalValueValue(trid, tvcid, new Blob());
            }

            protected void check() throws CacheException {
                cache.setConceptTerminalValueValue(trid, tvcid, new Blob("blob.dat", new byte[] { 1, 2, 3 }));
            }
        });
    }

    public void testReuse() throws Exception {
        createAndCheck(new CreateAndCheck() {
            protected void create() throws CacheException {
                requireInforesourceWithTerminalValueConcept();
                cache.setConceptTerminalValueValue(trid, tvcid, new Blob("blob.dat", getRandomData()));
                // A long overwrites a random blob on the same concept.
                cache.setConceptTerminalValueValue(trid, tvcid, 123456L);
            }

            protected void check() throws CacheException {
                // Long equality means the read must return the newer long value, not the earlier
                // blob.
                TestCase.assertEquals(Long.valueOf(123456L), cache.getConceptTerminalValueValue(trid, tvcid));
            }
        });
    }

    /**
     * One generator per test instance, shared by every getRandomData() call in it.
     */
    private Random rnd = new Random();
    private byte[] getRandomData() {
        // The length ranges from 0 to 9999, so an empty array can also occur.
        byte[] result = new byte[rnd.nextInt(10000)];
        rnd.nextBytes(result);
        return result;
    }
}
