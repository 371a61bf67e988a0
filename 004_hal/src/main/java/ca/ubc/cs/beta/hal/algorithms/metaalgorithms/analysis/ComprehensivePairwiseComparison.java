package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.analysis.Coord;
import ca.ubc.cs.beta.hal.analysis.Plot;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.racing.statistics.Statistics;
import ca.ubc.cs.beta.racing.statistics.TestResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Paired algorithm analysis of two targets on the same instances: the 10th, 25th, 50th, 75th and
 * 90th percentiles of each one's costs (q10_1 ... q90_2), their SCDs, a scatter plot of the pairs
 * of costs (first target on x), the two-sided Wilcoxon signed-rank test of the paired costs with
 * its winner, the target whose costs the signed ranks favour, and Spearman's rank correlation of
 * the costs with its two-sided p-value.
 */
public class ComprehensivePairwiseComparison extends AnalysisImplementation {

	public static final String NAME = "ComprehensivePairwiseComparison", VERSION = "1.0.0";
	private static final int[] QUANTILES = { 10, 25, 50, 75, 90 };

	public ComprehensivePairwiseComparison() {
		super(NAME, VERSION, scenario().build(), outputSpace());
	}

	private static ParameterSpace outputSpace() {
		ParameterSpaceBuilder b = outputs();
		for(int q : QUANTILES) {
			b.put("q" + q + "_1", new RealDomain());
			b.put("q" + q + "_2", new RealDomain());
		}
		b.put("SCD", plotDomain());
		b.put("scatter", plotDomain());
		b.put("Wilcoxon winner", algorithmDomain());
		b.put("Wilcoxon P-value", new RealDomain(0.0, 1.0));
		b.put("Spearman Rho-statistic", new RealDomain(-1.0, 1.0));
		b.put("Spearman P-value", new RealDomain(0.0, 1.0));
		return b.build();
	}

	@Override
	public MetaAlgorithmRun getRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager dataManager, Statistics stats) {
		return new AnalysisRun(request, runner, stats, false) {
			@Override
			protected Map<String, Object> getOutputs(Double[][] costs) {
				if(algorithms.size() != 2) throw new IllegalArgumentException("A pairwise comparison needs two algorithms, not " + algorithms.size());
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				for(int a = 0; a < 2; a++) {
					DescriptiveStatistics d = new DescriptiveStatistics();
					known(costs, a).forEach(d::addValue);
					for(int q : QUANTILES) {
						if(d.getN() > 0) out.put("q" + q + "_" + (a + 1), d.getPercentile(q));
					}
				}
				out.put("SCD", getSCD(costs));
				double[] x = new double[complete(costs).size()], y = new double[x.length];
				List<Coord> points = new ArrayList<Coord>();
				List<String> labels = new ArrayList<String>();
				int n = 0;
				for(int i : complete(costs)) {
					x[n] = costs[0][i];
					y[n] = costs[1][i];
					points.add(new Coord(x[n], y[n++]));
					labels.add(instances.get(i).getName());
				}
				Plot scatter = new Plot();
				scatter.addLayer(points, labels, algorithms.get(0).getName() + " vs. " + algorithms.get(1).getName());
				out.put("scatter", scatter);
				if(n > 0) {
					TestResult w = stats.wilcoxonTest(x, y, null, Statistics.Alternative.TWO_SIDED, true);
					out.put("Wilcoxon P-value", w.getP());
					// the statistic is the rank sum of the pairs where the first target costs more
					int differ = 0;
					for(int i = 0; i < n; i++) {
						if(x[i] != y[i]) differ++;
					}
					out.put("Wilcoxon winner", algorithms.get(w.getStatistic() <= differ * (differ + 1) / 4.0 ? 0 : 1));
				}
				if(n > 2) {
					TestResult s = stats.spearmanTest(x, y, Statistics.Alternative.TWO_SIDED);
					out.put("Spearman Rho-statistic", s.getStatistic());
					out.put("Spearman P-value", s.getP());
				}
				return out;
			}
		};
	}

	public static ComprehensivePairwiseComparison fromSpec(String spec) {
		JsonHelper.readSpecStub(ComprehensivePairwiseComparison.class, spec);
		return new ComprehensivePairwiseComparison();
	}
}
