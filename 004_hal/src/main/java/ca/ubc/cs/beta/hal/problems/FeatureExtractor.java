/*
 * Declares feature extraction as something serialisable to a spec that reports which features it
 * supports.
 */
package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.Collection;

/**
 * Computes features of problem instances.
 */
public interface FeatureExtractor extends JsonSerializable {

	public Collection<Feature> getSupportedFeatures();
}
