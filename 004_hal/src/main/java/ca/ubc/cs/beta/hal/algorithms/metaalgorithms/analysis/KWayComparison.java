/*
 * Builds a k-way analysis meta-algorithm. The constructor registers the shared scenario space and
 * an output space holding an SCD plot, a winning algorithm and a P-value. getRun returns an
 * AnalysisRun whose getOutputs turns the cost matrix (one row per target) into those outputs. Each
 * row is cut down to the columns that complete() lists and passed to Friedman's test. The
 * resulting per-instance ranks are summed to pick the winner, and both Friedman outputs are set
 * only when at least two columns remain.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.hal.utils.Pair;
import ca.ubc.cs.beta.racing.statistics.Statistics;
import ca.ubc.cs.beta.racing.statistics.TestResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multiple algorithm analysis of two or more targets on the same instances: their SCDs, and
 * Friedman's test of the costs on the instances where every target has one, with its winner, the
 * target of the smallest mean rank.
 */
public class KWayComparison extends AnalysisImplementation {

	public static final String NAME = "KWayComparison", VERSION = "1.0.0";

	public KWayComparison() {
		super(NAME, VERSION, scenario().build(), outputSpace());
	}

	private static ParameterSpace outputSpace() {
		ParameterSpaceBuilder b = outputs();
		b.put("SCD", plotDomain());
		b.put("Friedman winner", algorithmDomain());
		b.put("Friedman P-value", new RealDomain(0.0, 1.0));
		return b.build();
	}

	@Override
	public MetaAlgorithmRun getRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager dataManager, Statistics stats) {
		return new AnalysisRun(request, runner, stats, false) {
			@Override
			protected Map<String, Object> getOutputs(Double[][] costs) {
				// This check runs before any output is built, so a run with fewer than two targets
				// throws instead of returning an SCD alone.
				if(algorithms.size() < 2) throw new IllegalArgumentException("A k-way comparison needs two or more algorithms");
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				out.put("SCD", getSCD(costs));
				List<List<Double>> samples = new ArrayList<List<Double>>();
				for(Double[] c : costs) {
					List<Double> l = new ArrayList<Double>();
					// Each row keeps the columns listed by complete(costs), in that order, so
					// position j in every list refers to the same column of costs.
					for(int i : complete(costs)) {
						l.add(c[i]);
					}
					samples.add(l);
				}
				// With fewer than two kept columns, Friedman's test is skipped, and the winner and
				// P-value are left out of the map, which then holds only the SCD.
				if(samples.get(0).size() > 1) {
					Pair<TestResult, double[][]> f = stats.friedmanTestWithRanks(samples);
					out.put("Friedman P-value", f.first().getP());
					// f.second() is read as one rank array per block, indexed by target. Summing
					// across blocks gives each target's rank sum; e.g. blocks {1,2} and {1,2} give
					// sums 2 and 4.
					double[] rankSums = new double[costs.length];
					for(double[] block : f.second()) {
						for(int a = 0; a < costs.length; a++) {
							rankSums[a] += block[a];
						}
					}
					// The smallest rank sum wins. Because every target is ranked in every block,
					// this is also the smallest mean rank. Ties go to the lowest index, since only
					// a strictly smaller sum replaces best.
					int best = 0;
					for(int a = 1; a < costs.length; a++) {
						if(rankSums[a] < rankSums[best]) best = a;
					}
					out.put("Friedman winner", algorithms.get(best));
				}
				return out;
			}
		};
	}

	public static KWayComparison fromSpec(String spec) {
		JsonHelper.readSpecStub(KWayComparison.class, spec);
		return new KWayComparison();
	}
}
