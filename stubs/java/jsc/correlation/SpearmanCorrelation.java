/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.correlation;

import jsc.datastructures.PairedData;
import jsc.tests.H1;
import jsc.tests.SignificanceTest;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * Spearman's rank correlation rho, tied values sharing their mean rank, with the p-value of
 * t = rho sqrt((n-2)/(1-rho^2)) on n-2 degrees of freedom.
 */
public class SpearmanCorrelation extends SignificanceTest {

	public SpearmanCorrelation(PairedData data, H1 alternative) {
		double[] x = data.getX();
		int n = x.length;
		if(n < 3) throw new IllegalArgumentException("Need at least 3 pairs");
		statistic = new PearsonsCorrelation().correlation(ranks(x), ranks(data.getY()));
		double t = statistic * Math.sqrt((n - 2) / Math.max(1e-300, 1 - statistic * statistic));
		TDistribution dist = new TDistribution(n - 2);
		double lower = dist.cumulativeProbability(t);
		sp = alternative == H1.GREATER_THAN ? 1 - lower : alternative == H1.LESS_THAN ? lower : 2 * Math.min(lower, 1 - lower);
	}
}
