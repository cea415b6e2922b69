package ru.taldelin.iacp.is.iacpaas;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the UI test cases of 002_iacpaas. UiBenchmarkerTestCase is a benchmark (a time limit on
 * building the elements): it is compiled but not run; UiBenchmarker.main is run by UiRenderTest.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({SimpleRenderTestCase.class, SimpleUiAgentTest.class})
public class UiTestCasesSuite {
}
