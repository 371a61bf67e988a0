package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Random;

/**
 * A domain from which values can be drawn at random.
 */
public interface SampleableDomain<T> {

	/**
	 * @throws IllegalStateException if the domain is unbounded
	 */
	public T getSample(Random r);
}
