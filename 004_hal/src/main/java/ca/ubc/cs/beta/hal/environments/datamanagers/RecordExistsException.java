package ca.ubc.cs.beta.hal.environments.datamanagers;

/**
 * Thrown when a record to add clashes with a stored one. The message ends in "(column &lt;name&gt; is not unique)", naming the column that clashed.
 */
public class RecordExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public RecordExistsException(String message) {
		super(message);
	}

	public RecordExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
