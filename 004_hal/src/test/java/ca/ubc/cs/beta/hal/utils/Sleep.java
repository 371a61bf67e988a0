package ca.ubc.cs.beta.hal.utils;

/**
 * A target program for the tests: "Sleep &lt;seconds&gt;" waits that long.
 */
public final class Sleep {

	public static void main(String[] args) throws InterruptedException {
		Thread.sleep((long) (Double.parseDouble(args[0]) * 1000));
	}
}
