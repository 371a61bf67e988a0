package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.Random;
import java.util.Set;

/**
 * A named source of problem instances, finite or not.
 */
public interface InstanceDistribution extends Iterable<ProblemInstance>, JsonSerializable {

	public String getName();

	/**
	 * @return the number of instances, or a negative number for infinitely many
	 */
	public int size();

	public ProblemInstance sampleInstance(Random r);

	/**
	 * @throws IllegalArgumentException if n instances cannot be drawn without replacement
	 */
	public InstanceDistribution sampleInstances(int n, boolean withReplacement, Random r);

	/**
	 * @return the tags all instances share
	 */
	public Set<String> getCommonTags();
}
