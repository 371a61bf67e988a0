/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.independentsamples;

import jsc.tests.H1;
import jsc.tests.SignificanceTest;

/**
 * The Mann-Whitney (Wilcoxon rank-sum) test that x and y come from the same distribution. The
 * statistic is W, the rank sum of x less n(n+1)/2. Its p-value is exact unless the normal
 * approximation is asked for or values are tied; the approximation corrects for ties and
 * continuity.
 */
public class MannWhitneyTest extends SignificanceTest {

	/**
	 * @param tolerance unused: tied values are equal ones (JscStatistics passes 0)
	 */
	public MannWhitneyTest(double[] x, double[] y, H1 alternative, double tolerance, boolean normal) {
		int m = x.length, n = y.length, size = m + n;
		double[] all = new double[size];
		System.arraycopy(x, 0, all, 0, m);
		System.arraycopy(y, 0, all, m, n);
		double[] r = ranks(all);
		double rankSum = 0;
		for(int i = 0; i < m; i++) {
			rankSum += r[i];
		}
		statistic = rankSum - m * (m + 1) / 2.0;
		double t = ties(all);
		if(!normal && t == 0) {
			// counts[k][s]: ways to draw k of the ranks seen so far with sum s
			int max = size * (size + 1) / 2;
			double[][] counts = new double[m + 1][max + 1];
			counts[0][0] = 1;
			for(int rank = 1; rank <= size; rank++) {
				for(int k = Math.min(rank, m); k >= 1; k--) {
					for(int s = max; s >= rank; s--) {
						counts[k][s] += counts[k - 1][s - rank];
					}
				}
			}
			sp = exactP(counts[m], rankSum, alternative);
		} else {
			double sd = Math.sqrt(m * (double) n / 12 * ((size + 1) - t / (size * (size - 1.0))));
			sp = normalP(statistic, m * (double) n / 2, sd, alternative, true);
		}
	}
}
