/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.tests;

/** The alternative hypothesis of a test. */
public enum H1 {
	NOT_EQUAL, LESS_THAN, GREATER_THAN
}
