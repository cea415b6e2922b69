/*
 * JUnit assertion helpers that check object ids in tests. Each public assert method reduces its
 * inputs to a boolean check and passes it to assertTrue. Id arrays are compared as sets, so order
 * does not matter.
 */
package ru.taldelin.iacp.is.iacpaas;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.IFundObjectInt;

public class IacpaasTestHelper extends TestCase {

    /**
     * Null and empty arrays count as equal. Otherwise the lengths must match and so must the
     * distinct values: {1,1,2} equals {1,2,2}, but {1,2} does not equal {1,2,2}.
     */
    private static boolean isIdsArraysEqual(long[] arr1, long[] arr2) {
        if ((arr1 == null || arr1.length == 0) && (arr2 == null || arr2.length == 0)) {
            return true;
        }
        if (arr1 == null || arr2 == null || arr1.length != arr2.length) {
            return false;
        }
        Set<Long> s1 = new HashSet<Long>(arr1.length);
        Set<Long> s2 = new HashSet<Long>(arr2.length);
        for (long x : arr1) {
            s1.add(x);
        }
        for (long x : arr2) {
            s2.add(x);
        }
        return s1.equals(s2);
    }
    
    public static void assertArrayIdsEquals(long[] arr1, long[] arr2) {
        assertTrue(isIdsArraysEqual(arr1, arr2));
    }
    
    public static void assertArrayIdsEquals(long[] arr1, Collection<Long> arr2) {
        // The elements are unboxed into a long array, so a null element throws
        // NullPointerException.
        Long[] larr2 = arr2.toArray(new Long[arr2.size()]);
        long[] xarr2 = new long[larr2.length];
        for (int i = 0; i < larr2.length; ++i) {
            xarr2[i] = larr2[i];
        }
        assertTrue(isIdsArraysEqual(arr1, xarr2));
    }
    
    public static void assertEmptyArray(Object arr) {
        // Reflection lets this take any array type; a non-array argument makes getLength throw
        // IllegalArgumentException.
        assertTrue(arr == null || Array.getLength(arr) == 0);
    }
    
    private static boolean isIdInArray(long id, Object[] objects) {
        if (objects == null) {
            return false;
        }
        for (Object bObj : objects) {
            // This type check runs only when Java assertions are enabled; otherwise a wrong
            // element type fails at the cast.
            assert bObj instanceof IFundObjectInt;
            if (id == ((IFundObjectInt)bObj).getId()) {
                return true;
            }
        }
        return false;
    }
    
    public static void assertIsIdInArray(long id, Object[] objects) {
        assertTrue(isIdInArray(id, objects));
    }
    
    private static boolean isIdInArray(long id, long[] ids) {
        // A null array holds no ids, so the id is never found.
        if (ids == null) {
            return false;
        }
        for (long iId : ids) {
            if (id == iId) {
                return true;
            }
        }
        return false;
    }
    
    public static void assertIsIdInArray(long id, long[] ids) {
        assertTrue(isIdInArray(id, ids));
    }
}
