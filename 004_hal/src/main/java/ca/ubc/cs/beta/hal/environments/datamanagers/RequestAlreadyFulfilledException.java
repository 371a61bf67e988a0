package ca.ubc.cs.beta.hal.environments.datamanagers;

/**
 * Thrown when a queued request is fetched that is no longer waiting: it was run already, or never
 * registered.
 */
public class RequestAlreadyFulfilledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RequestAlreadyFulfilledException(String message) {
		super(message);
	}
}
