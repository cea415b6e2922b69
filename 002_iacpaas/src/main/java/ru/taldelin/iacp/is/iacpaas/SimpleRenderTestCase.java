/*
 * JUnit 3 test case whose only test method has an empty body, so it passes whenever setup
 * succeeds.
 */
package ru.taldelin.iacp.is.iacpaas;

import junit.framework.TestCase;

public class SimpleRenderTestCase extends TestCase {

	public void testName() throws Exception {
	}
}
