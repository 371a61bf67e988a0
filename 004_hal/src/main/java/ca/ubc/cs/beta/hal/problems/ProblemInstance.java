package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;

import java.util.Collection;
import java.util.Set;

/**
 * An instance algorithms are run on. Its tags say which algorithms it suits, and its features are
 * named values describing it. Instances are equal when their hashes are.
 */
public interface ProblemInstance extends ImmutableJsonSerializable {

	public String getName();

	public void addTags(String... tags);

	public void addTags(Collection<String> tags);

	public Set<String> getTags();

	/**
	 * @return the value of the named feature, or null if the instance has none
	 */
	public Object getFeatureValue(String name);

	/**
	 * Sets a feature's value, cast to the feature's domain.
	 *
	 * @throws IllegalArgumentException if the value is not in that domain
	 */
	public void addFeatureValue(Feature feature, Object value);
}
