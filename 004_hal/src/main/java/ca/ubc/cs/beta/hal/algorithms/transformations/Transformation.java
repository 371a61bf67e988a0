package ca.ubc.cs.beta.hal.algorithms.transformations;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;

/**
 * Changes the configuration space an algorithm is seen through, e.g. for a configurator that
 * needs linear or finite domains.
 */
public interface Transformation {

	/**
	 * @return a {@link ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm} over the algorithm,
	 *         which passes every configuration set on it to the algorithm
	 */
	public ParameterizedAlgorithm transform(ParameterizedAlgorithm algorithm);
}
