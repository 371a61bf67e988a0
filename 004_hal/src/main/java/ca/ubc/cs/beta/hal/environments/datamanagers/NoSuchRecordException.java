package ca.ubc.cs.beta.hal.environments.datamanagers;

/**
 * Thrown when a record asked for by name, hash or id is not in the data store.
 */
public class NoSuchRecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchRecordException(String message) {
		super(message);
	}

	public NoSuchRecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
