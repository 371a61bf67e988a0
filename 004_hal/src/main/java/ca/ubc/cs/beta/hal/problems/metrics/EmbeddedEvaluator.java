package ca.ubc.cs.beta.hal.problems.metrics;

/**
 * An evaluator built around another one, its core, whose costs it changes.
 */
public interface EmbeddedEvaluator<T> extends Evaluator<T> {

	public Evaluator<T> getCore();
}
