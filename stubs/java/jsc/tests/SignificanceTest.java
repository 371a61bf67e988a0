/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.tests;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * A test's statistic and its significance probability (p-value), with the rank helpers the rank
 * tests share.
 */
public abstract class SignificanceTest {

	private static final NormalDistribution NORMAL = new NormalDistribution();

	protected double statistic;
	protected double sp;

	public double getSP() {
		return sp;
	}

	public double getTestStatistic() {
		return statistic;
	}

	/**
	 * @return the ranks of the values from 1, tied values sharing the mean of their ranks
	 */
	protected static double[] ranks(double[] v) {
		Integer[] order = new Integer[v.length];
		for(int i = 0; i < v.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Double.compare(v[a], v[b]));
		double[] out = new double[v.length];
		for(int i = 0; i < v.length;) {
			int j = i;
			while(j + 1 < v.length && v[order[j + 1]] == v[order[i]]) {
				j++;
			}
			for(int k = i; k <= j; k++) {
				out[order[k]] = (i + j) / 2.0 + 1;
			}
			i = j + 1;
		}
		return out;
	}

	/**
	 * @return the sum of t^3 - t over the groups of t tied values
	 */
	protected static double ties(double[] v) {
		double[] s = v.clone();
		Arrays.sort(s);
		double out = 0;
		for(int i = 0; i < s.length;) {
			int j = i;
			while(j + 1 < s.length && s[j + 1] == s[i]) {
				j++;
			}
			double t = j - i + 1;
			out += t * t * t - t;
			i = j + 1;
		}
		return out;
	}

	/**
	 * @param correct whether to correct for continuity by half a unit toward the mean
	 * @return the p-value of a statistic with the given mean and standard deviation under the
	 *         normal approximation
	 */
	protected static double normalP(double stat, double mean, double sd, H1 alt, boolean correct) {
		double d = stat - mean;
		double c = !correct ? 0 : alt == H1.GREATER_THAN ? 0.5 : alt == H1.LESS_THAN ? -0.5 : Math.signum(d) * 0.5;
		double z = (d - c) / sd;
		if(alt == H1.GREATER_THAN) return 1 - NORMAL.cumulativeProbability(z);
		if(alt == H1.LESS_THAN) return NORMAL.cumulativeProbability(z);
		return 2 * Math.min(NORMAL.cumulativeProbability(z), 1 - NORMAL.cumulativeProbability(z));
	}

	/**
	 * @param counts counts[s] ways for the statistic to be s, under the null hypothesis
	 * @return the exact p-value of the observed statistic
	 */
	protected static double exactP(double[] counts, double stat, H1 alt) {
		double total = 0, lower = 0, upper = 0;
		for(int s = 0; s < counts.length; s++) {
			total += counts[s];
			if(s <= stat + 1e-9) lower += counts[s];
			if(s >= stat - 1e-9) upper += counts[s];
		}
		if(alt == H1.GREATER_THAN) return upper / total;
		if(alt == H1.LESS_THAN) return lower / total;
		return Math.min(1, 2 * Math.min(lower, upper) / total);
	}
}
