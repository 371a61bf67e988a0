package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * How runs are judged: an evaluator gives each run its cost, and an aggregator combines the costs
 * of many runs into one.
 */
public class PerformanceMetric<T> implements JsonSerializable {

	/**
	 * Combines costs into one.
	 */
	public enum Aggregator {
		MEAN, MEDIAN;

		/**
		 * @return the aggregate of the costs, or null when there are none
		 */
		public Double aggregate(Collection<? extends Number> costs) {
			if(costs.isEmpty()) return null;
			List<Double> v = new ArrayList<Double>();
			for(Number n : costs) {
				v.add(n.doubleValue());
			}
			if(this == MEAN) {
				double sum = 0;
				for(double d : v) {
					sum += d;
				}
				return sum / v.size();
			}
			Collections.sort(v);
			int n = v.size();
			return (n % 2 == 1) ? v.get(n / 2) : (v.get(n / 2 - 1) + v.get(n / 2)) / 2;
		}
	}

	/**
	 * Mean CPU time, where runs that are cut off at their MAX_CPUTIME, or fail, cost that cutoff.
	 */
	public static final PerformanceMetric<AlgorithmRun> PAR1 = new PerformanceMetric<AlgorithmRun>(
			new MaxTimeAlgorithmRunEvaluator(1, RuntimeEvaluator.JUST_MEASURED, RuntimeEvaluator.JUST_MEASURED), Aggregator.MEAN);

	/**
	 * As PAR1, but cut-off and failed runs cost ten times the cutoff.
	 */
	public static final PerformanceMetric<AlgorithmRun> PAR10 = new PerformanceMetric<AlgorithmRun>(
			new MaxTimeAlgorithmRunEvaluator(10, RuntimeEvaluator.JUST_MEASURED, RuntimeEvaluator.JUST_MEASURED), Aggregator.MEAN);

	/**
	 * As PAR1 and PAR10, with the cost the CPUTIME the run reported.
	 */
	public static final PerformanceMetric<AlgorithmRun> ReportedPAR1 = new PerformanceMetric<AlgorithmRun>(new PenalizedSemanticAlgorithmRunEvaluator(
			"CPUTIME", PenalizedSemanticAlgorithmRunEvaluator.ThresholdSource.SCENARIO, "MAX_CPUTIME", 1, RuntimeEvaluator.JUST_MEASURED, RuntimeEvaluator.JUST_MEASURED), Aggregator.MEAN);
	public static final PerformanceMetric<AlgorithmRun> ReportedPAR10 = new PerformanceMetric<AlgorithmRun>(new PenalizedSemanticAlgorithmRunEvaluator(
			"CPUTIME", PenalizedSemanticAlgorithmRunEvaluator.ThresholdSource.SCENARIO, "MAX_CPUTIME", 10, RuntimeEvaluator.JUST_MEASURED, RuntimeEvaluator.JUST_MEASURED), Aggregator.MEAN);

	/**
	 * As PAR1 and PAR10, with terminated and unfinished runs costing the larger of their measured
	 * and reported CPU time.
	 */
	public static final PerformanceMetric<AlgorithmRun> MAXPAR1 = new PerformanceMetric<AlgorithmRun>(
			new MaxTimeAlgorithmRunEvaluator(1, RuntimeEvaluator.JUST_MAX, RuntimeEvaluator.JUST_MAX), Aggregator.MEAN);
	public static final PerformanceMetric<AlgorithmRun> MAXPAR10 = new PerformanceMetric<AlgorithmRun>(
			new MaxTimeAlgorithmRunEvaluator(10, RuntimeEvaluator.JUST_MAX, RuntimeEvaluator.JUST_MAX), Aggregator.MEAN);

	/**
	 * Median CPU time, with cut-off and failed runs costing their cutoff.
	 */
	public static final PerformanceMetric<AlgorithmRun> MEDR = new PerformanceMetric<AlgorithmRun>(PAR1.getEvaluator(), Aggregator.MEDIAN);

	/**
	 * Mean of the last SOLUTION_QUALITY each run reported.
	 */
	public static final PerformanceMetric<AlgorithmRun> ASQ = new PerformanceMetric<AlgorithmRun>(new SemanticAlgorithmRunEvaluator("SOLUTION_QUALITY",
			new LastOutputEvaluator("SOLUTION_QUALITY", null), new LastOutputEvaluator("SOLUTION_QUALITY", null),
			new LastOutputEvaluator("SOLUTION_QUALITY", null), ConstantEvaluator.RETURN_NULL), Aggregator.MEAN);

	/**
	 * The larger of a run's measured CPU time and the CPUTIME it reported.
	 */
	public static final Evaluator<AlgorithmRun> maxCpu = RuntimeEvaluator.JUST_MAX;

	private final Evaluator<T> evaluator;
	private final Aggregator aggregator;

	public PerformanceMetric(Evaluator<T> evaluator, Aggregator aggregator) {
		this.evaluator = evaluator;
		this.aggregator = aggregator;
	}

	public Evaluator<T> getEvaluator() {
		return evaluator;
	}

	public Aggregator getAggregator() {
		return aggregator;
	}

	/**
	 * @return the cost of one object
	 */
	public Double evaluate(T t) {
		return evaluator.evaluate(t);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<PerformanceMetric<T>>(this).getStubSpec();
		o.put("evaluator", evaluator.toSpec());
		o.put("aggregator", aggregator.name());
		return o;
	}

	public static PerformanceMetric<?> fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(PerformanceMetric.class, spec);
		return new PerformanceMetric<Object>(Misc.<Evaluator<Object>>fromSpec(o.getString("evaluator")), Aggregator.valueOf(o.getString("aggregator")));
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<PerformanceMetric<T>>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}
}
