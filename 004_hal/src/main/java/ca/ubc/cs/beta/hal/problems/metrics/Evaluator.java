package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

/**
 * Gives an object, usually a run, its cost. Evaluators are equal when their specs are.
 */
public interface Evaluator<T> extends JsonSerializable {

	/**
	 * @return the cost, or null if there is none
	 */
	public Double evaluate(T t);
}
