/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.onesample;

import java.util.Arrays;

import jsc.datastructures.PairedData;
import jsc.tests.H1;
import jsc.tests.SignificanceTest;

/**
 * Wilcoxon's signed-rank test that the differences from mu (or between pairs) are symmetric about
 * zero. The statistic is the rank sum of the positive differences. Its p-value is exact unless the
 * normal approximation is asked for, or differences are zero or tied; the approximation corrects
 * for ties, and for continuity when asked.
 */
public class WilcoxonTest extends SignificanceTest {

	/**
	 * @param tolerance differences no larger than this count as zero and are dropped
	 * @param correct whether the normal approximation is corrected for continuity
	 */
	public WilcoxonTest(double[] x, double mu, H1 alternative, double tolerance, boolean correct, boolean normal) {
		double[] d = new double[x.length];
		for(int i = 0; i < x.length; i++) {
			d[i] = x[i] - mu;
		}
		test(d, alternative, tolerance, correct, normal);
	}

	public WilcoxonTest(PairedData data, H1 alternative, double tolerance, boolean correct, boolean normal) {
		double[] x = data.getX(), y = data.getY();
		double[] d = new double[x.length];
		for(int i = 0; i < x.length; i++) {
			d[i] = x[i] - y[i];
		}
		test(d, alternative, tolerance, correct, normal);
	}

	private void test(double[] diffs, H1 alt, double tolerance, boolean correct, boolean normal) {
		double[] d = Arrays.stream(diffs).filter(v -> Math.abs(v) > tolerance).toArray();
		int n = d.length;
		if(n == 0) {
			// no difference at all: nothing speaks against the null hypothesis
			statistic = 0;
			sp = 1;
			return;
		}
		double[] abs = Arrays.stream(d).map(Math::abs).toArray();
		double[] r = ranks(abs);
		statistic = 0;
		for(int i = 0; i < n; i++) {
			if(d[i] > 0) statistic += r[i];
		}
		double t = ties(abs);
		if(!normal && t == 0 && n == diffs.length) {
			double[] counts = new double[n * (n + 1) / 2 + 1];
			counts[0] = 1;
			for(int k = 1; k <= n; k++) {
				for(int s = counts.length - 1; s >= k; s--) {
					counts[s] += counts[s - k];
				}
			}
			sp = exactP(counts, statistic, alt);
		} else {
			sp = normalP(statistic, n * (n + 1) / 4.0, Math.sqrt(n * (n + 1) * (2 * n + 1) / 24.0 - t / 48), alt, correct);
		}
	}
}
