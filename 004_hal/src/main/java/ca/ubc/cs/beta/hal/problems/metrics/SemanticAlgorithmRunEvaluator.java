package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun.RunStatus;
import ca.ubc.cs.beta.hal.utils.Misc;

import net.sf.json.JSONObject;

/**
 * Cost is the last value of the output with the given semantic. Runs that did not finish normally
 * go to the case evaluators: unfinished runs, terminated runs, and runs that ended in an error or
 * a timeout; a finished run without a value goes to the missing case. Such runs are censored:
 * their cost is not their own value.
 */
public class SemanticAlgorithmRunEvaluator implements CensoringEvaluator<AlgorithmRun> {

	private final String semantic;
	private final Evaluator<AlgorithmRun> errorCase;
	private final Evaluator<AlgorithmRun> terminatedCase;
	private final Evaluator<AlgorithmRun> unfinishedCase;
	private final Evaluator<AlgorithmRun> missingCase;

	public SemanticAlgorithmRunEvaluator(String semantic, Evaluator<AlgorithmRun> errorCase, Evaluator<AlgorithmRun> terminatedCase,
			Evaluator<AlgorithmRun> unfinishedCase, Evaluator<AlgorithmRun> missingCase) {
		this.semantic = semantic;
		this.errorCase = errorCase;
		this.terminatedCase = terminatedCase;
		this.unfinishedCase = unfinishedCase;
		this.missingCase = missingCase;
	}

	@Override
	public Double evaluate(AlgorithmRun t) {
		double status = t.getStatus();
		if(!RunStatus.isFinished(status)) return unfinishedCase.evaluate(t);
		if(RunStatus.isTerminated(status)) return terminatedCase.evaluate(t);
		if(!RunStatus.finishedWithoutError(status)) return errorCase.evaluate(t);
		Object v = getCoreEvaluation(t);
		return v instanceof Number ? ((Number) v).doubleValue() : missingCase.evaluate(t);
	}

	/**
	 * @return the run's own value for this cost, before any case applies
	 */
	public Object getCoreEvaluation(AlgorithmRun t) {
		return t.hasOutputVariable(semantic) ? t.getLastOutputValueOnly(semantic) : null;
	}

	@Override
	public boolean isCensored(AlgorithmRun t) {
		return !RunStatus.finishedWithoutError(t.getStatus()) || !(getCoreEvaluation(t) instanceof Number);
	}

	/**
	 * @return the domain of the run's output with this semantic, else the semantic's own domain,
	 *         else all reals
	 */
	@Override
	public NumericalDomain<?> getDomain(AlgorithmRun t) {
		Domain d = t.getAlgorithmRunRequest().getOutputSpace().get(semantic);
		if(!(d instanceof NumericalDomain)) d = Semantics.getDomain(semantic);
		return d instanceof NumericalDomain ? (NumericalDomain<?>) d : new RealDomain(null, null);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<SemanticAlgorithmRunEvaluator>(this).getStubSpec();
		o.put("semantic", semantic);
		o.put("errorCase", errorCase.toSpec());
		o.put("terminatedCase", terminatedCase.toSpec());
		o.put("unfinishedCase", unfinishedCase.toSpec());
		o.put("missingCase", missingCase.toSpec());
		return o;
	}

	@SuppressWarnings("unchecked")
	public static SemanticAlgorithmRunEvaluator fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(SemanticAlgorithmRunEvaluator.class, spec);
		return new SemanticAlgorithmRunEvaluator(o.getString("semantic"), (Evaluator<AlgorithmRun>) Misc.fromSpec(o.getString("errorCase")),
				(Evaluator<AlgorithmRun>) Misc.fromSpec(o.getString("terminatedCase")), (Evaluator<AlgorithmRun>) Misc.fromSpec(o.getString("unfinishedCase")),
				(Evaluator<AlgorithmRun>) Misc.fromSpec(o.getString("missingCase")));
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<SemanticAlgorithmRunEvaluator>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + semantic + ")";
	}
}
