package ca.ubc.cs.beta.hal.environments;

/**
 * Thrown when a run is to be updated in the data store after its completion was stored.
 */
public class RunCompletedException extends Exception {

	private static final long serialVersionUID = 1L;

	public RunCompletedException(String message) {
		super(message);
	}
}
