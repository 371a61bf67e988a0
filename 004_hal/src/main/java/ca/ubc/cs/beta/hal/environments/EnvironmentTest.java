package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.utils.Misc;

import org.junit.Test;

/**
 * Unit tests for {@link Environment}
 *
 */
public class EnvironmentTest 
{

	/**
	 * Prints the hash before and after a spec round-trip. There is no assertion, so this test
	 * fails only on an exception, and the two values have to be compared by eye.
	 */
	@Test
	public void testQueueing()
	{
		Environment env = new Environment("test");
		System.out.println(env.getHash());
		System.out.println(Misc.fromSpec(env.toSpec()).getHash());
	}
}
