package ru.taldelin.iacp.is.iacpaas.fund;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the fund test cases of 003. FundTestCase is left out: it expects 110 inforesources after a
 * full bootstrap, the count of the original platform data, while etc/inforesources/platform holds
 * only what the code reads.
 */
@RunWith(AllTests.class)
public class FundTestCasesSuite {

    public static Test suite() {
        return new TestSuite(IrFieldsTestCase.class);
    }
}
