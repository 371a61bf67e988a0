package ca.ubc.cs.beta.hal.algorithms.parameters;

/**
 * A domain whose values can be listed.
 */
public interface DiscreteDomain<T> extends Iterable<T> {

	/**
	 * @return the number of values, or -1 for infinitely many
	 */
	public long size();

	public Object getDefaultValue();
}
