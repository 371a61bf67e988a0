package ca.ubc.cs.beta.hal.frontend;

/**
 * A problem with what a user entered in a form; its message is shown to the user.
 */
public class HalUIException extends Exception {

	private static final long serialVersionUID = 1L;

	public HalUIException(String message) {
		super(message);
	}
}
