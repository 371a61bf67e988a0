package ca.ubc.cs.beta.hal.utils;

/**
 * A target program for the tests: prints its arguments, separated by spaces, on one line.
 */
public final class Echo {

	public static void main(String[] args) {
		System.out.println(String.join(" ", args));
	}
}
