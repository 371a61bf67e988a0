package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.utils.Misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Unit tests for {@link Environment}
 *
 */
public class EnvironmentTest 
{

	/**
	 * The hash is the same before and after a spec round-trip.
	 */
	@Test
	public void testSpecRoundTrip()
	{
		Environment env = new Environment("test");
		assertEquals(env.getHash(), Misc.<Environment>fromSpec(env.toSpec()).getHash());
	}
}
