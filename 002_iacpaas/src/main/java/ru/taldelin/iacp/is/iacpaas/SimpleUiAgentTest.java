package ru.taldelin.iacp.is.iacpaas;

import ru.taldelin.iacp.is.iacpaas.mas.MasTestCaseUtils;

/**
 * The test body is empty, so any failure here can only come from code inherited from
 * MasTestCaseUtils.
 */
public class SimpleUiAgentTest extends MasTestCaseUtils {

	// todo - this test seems not to test anything???
	public void testName() throws Exception {
	}
}
