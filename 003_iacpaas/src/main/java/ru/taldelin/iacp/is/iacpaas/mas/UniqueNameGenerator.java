/*
 * Returns "0", "1", "2" and onward; synchronized so callers never share a value.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

public class UniqueNameGenerator {
	static long n;
	public static synchronized String generateName(){
		return Long.toString(n++);
	}
}
