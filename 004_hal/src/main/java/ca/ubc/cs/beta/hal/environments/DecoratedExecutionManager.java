package ca.ubc.cs.beta.hal.environments;

/**
 * An execution manager that adds behaviour to another, its core.
 */
public interface DecoratedExecutionManager extends ExecutionManager {

	public ExecutionManager getCore();
}
