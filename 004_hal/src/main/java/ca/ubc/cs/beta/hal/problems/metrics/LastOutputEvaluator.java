package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.utils.Misc;

import net.sf.json.JSONObject;

/**
 * Gives a run the last numeric value of an output, read by semantic name. A run without one is
 * given to the fallback evaluator, or costs null when there is none.
 */
public class LastOutputEvaluator implements Evaluator<AlgorithmRun> {

	private final String semantic;
	private final Evaluator<AlgorithmRun> fallback;

	public LastOutputEvaluator(String semantic, Evaluator<AlgorithmRun> fallback) {
		this.semantic = semantic;
		this.fallback = fallback;
	}

	@Override
	public Double evaluate(AlgorithmRun r) {
		Object v = r.hasOutputVariable(semantic) ? r.getLastOutputValueOnly(semantic) : null;
		if(v instanceof Number) return ((Number) v).doubleValue();
		return fallback == null ? null : fallback.evaluate(r);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<LastOutputEvaluator>(this).getStubSpec();
		o.put("semantic", semantic);
		if(fallback != null) o.put("fallback", fallback.toSpec());
		return o;
	}

	@SuppressWarnings("unchecked")
	public static LastOutputEvaluator fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(LastOutputEvaluator.class, spec);
		return new LastOutputEvaluator(o.getString("semantic"), o.has("fallback") ? (Evaluator<AlgorithmRun>) Misc.fromSpec(o.getString("fallback")) : null);
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<LastOutputEvaluator>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}
}
