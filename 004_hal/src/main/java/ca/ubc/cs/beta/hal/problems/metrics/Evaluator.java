package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.Collections;

/**
 * Gives an object, usually a run, its cost. Evaluators are equal when their specs are.
 */
public interface Evaluator<T> extends JsonSerializable {

	/**
	 * @return the cost, or null if there is none
	 */
	public Double evaluate(T t);

	/**
	 * @return the cost with its certainty: here always certain, with no caps
	 */
	public default Evaluation getEvaluation(T t) {
		return new Evaluation(evaluate(t), Evaluation.Certainty.CERTAIN, Collections.<String, Number>emptyMap());
	}
}
