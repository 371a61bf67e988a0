package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;

/**
 * Base of the tests of penalizing evaluators: a subclass sets the evaluators it tests and runs its
 * targets on this machine.
 */
public abstract class PenalizedSemanticAlgorithmRunEvaluatorTest {

	/** terminated and unfinished runs evaluate to null */
	protected PenalizedSemanticAlgorithmRunEvaluator evNulls;
	/** the evaluator under test */
	protected PenalizedSemanticAlgorithmRunEvaluator evX;
	/** terminated and unfinished runs evaluate to the CPU time measured */
	protected PenalizedSemanticAlgorithmRunEvaluator evRLO;

	protected final ExecutionManager env = new LocalExecutionManager();
}
