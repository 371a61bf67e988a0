/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.relatedsamples;

import jsc.datastructures.MatchedData;
import jsc.tests.SignificanceTest;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Friedman's test that the treatments (columns) of matched blocks (rows) do not differ. Values are
 * ranked within each block; the statistic, corrected for ties, is referred to the chi-squared
 * distribution on k-1 degrees of freedom.
 */
public class FriedmanTest extends SignificanceTest {

	private final double[][] ranks;

	public FriedmanTest(MatchedData data) {
		this(data, 0, false);
	}

	/**
	 * @param tolerance unused: tied values are equal ones (JscStatistics passes 0)
	 * @param exact unused: only the chi-squared approximation is computed
	 */
	public FriedmanTest(MatchedData data, double tolerance, boolean exact) {
		double[][] d = data.getData();
		int b = d.length, k = d[0].length;
		ranks = new double[b][];
		double[] sums = new double[k];
		double tieSum = 0;
		for(int i = 0; i < b; i++) {
			ranks[i] = ranks(d[i]);
			tieSum += ties(d[i]);
			for(int j = 0; j < k; j++) {
				sums[j] += ranks[i][j];
			}
		}
		double ss = 0;
		for(double s : sums) {
			ss += s * s;
		}
		double q = 12 * ss / (b * k * (k + 1.0)) - 3 * b * (k + 1.0);
		double denominator = 1 - tieSum / (b * (k * k * (double) k - k));
		statistic = denominator > 0 ? q / denominator : 0;
		sp = 1 - new ChiSquaredDistribution(k - 1).cumulativeProbability(statistic);
	}

	/**
	 * @return the ranks of the values within their blocks
	 */
	public MatchedData getRanks() {
		return new MatchedData(ranks);
	}
}
