package ca.ubc.cs.beta.hal.environments.datamanagers;

/**
 * Thrown when a data manager cannot be made for a URI.
 */
public class InvalidURIException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidURIException(String message) {
		super(message);
	}

	public InvalidURIException(String message, Throwable cause) {
		super(message, cause);
	}
}
