/*
 * Returns one fixed cost for every input, possibly null. The spec writes a null cost as JSON null
 * so the key is always present. fromSpec turns any numeric value into a new evaluator and anything
 * else into the shared RETURN_NULL.
 */
package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Gives every object the same cost.
 */
public class ConstantEvaluator<T> implements Evaluator<T> {

	/**
	 * An evaluator whose evaluate always returns null, for runs that are to have no cost.
	 */
	public static final ConstantEvaluator<AlgorithmRun> RETURN_NULL = new ConstantEvaluator<AlgorithmRun>(null);

	private final Double value;

	public ConstantEvaluator(Double value) {
		this.value = value;
	}

	@Override
	public Double evaluate(T t) {
		return value;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ConstantEvaluator<T>>(this).getStubSpec();
		// JSON null keeps the value key in the spec; the cast lets both branches of the
		// conditional have type Object.
		o.put("value", value == null ? JSONNull.getInstance() : (Object) value);
		return o;
	}

	public static ConstantEvaluator<AlgorithmRun> fromSpec(String spec) {
		Object v = JsonHelper.readSpecStub(ConstantEvaluator.class, spec).get("value");
		// A spec value of 3 gives a new evaluator returning 3.0; a JSON null, or any other
		// non-number, gives RETURN_NULL.
		return v instanceof Number ? new ConstantEvaluator<AlgorithmRun>(((Number) v).doubleValue()) : RETURN_NULL;
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<ConstantEvaluator<T>>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}
}
