package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;

import java.util.Collections;

import net.sf.json.JSONObject;

/**
 * Gives a run its CPU time: the time the lab measured (JUST_MEASURED), or the larger of that and
 * the run's reported CPUTIME output (JUST_MAX).
 */
public enum RuntimeEvaluator implements Evaluator<AlgorithmRun> {
	JUST_MEASURED, JUST_MAX;

	@Override
	public Double evaluate(AlgorithmRun r) {
		double t = r.getMeasuredCpuTime();
		if(this == JUST_MAX && r.hasOutputVariable("CPUTIME")) {
			Object reported = r.getLastOutputValueOnly("CPUTIME");
			if(reported instanceof Number) t = Math.max(t, ((Number) reported).doubleValue());
		}
		return t;
	}

	/**
	 * @return the CPU time, with the run's MAX_CPUTIME as its cap when it has one
	 */
	@Override
	public Evaluation getEvaluation(AlgorithmRun r) {
		Object max = r.getAlgorithmRunRequest().getScenarioValue("MAX_CPUTIME");
		return new Evaluation(evaluate(r), Evaluation.Certainty.CERTAIN,
				max instanceof Number ? Collections.singletonMap("MAX_CPUTIME", (Number) max) : Collections.<String, Number>emptyMap());
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JSONObject();
		o.put(CLASSNAME, RuntimeEvaluator.class.getName());
		o.put("name", name());
		return o;
	}

	public static RuntimeEvaluator fromSpec(String spec) {
		return valueOf(JsonHelper.readSpecStub(RuntimeEvaluator.class, spec).getString("name"));
	}
}
