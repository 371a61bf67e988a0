/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.distributions;

import org.apache.commons.math3.distribution.TDistribution;

/** Student's t distribution. */
public class StudentsT {

	private final TDistribution t;

	public StudentsT(double df) {
		t = new TDistribution(df);
	}

	public double inverseCdf(double p) {
		return t.inverseCumulativeProbability(p);
	}
}
