package ca.ubc.cs.beta.hal.environments;

/**
 * Full access to the data store of the lab.
 */
public interface FullAccessDataManager extends ReadUpdateDataManager {

	/**
	 * Deletes every stored record.
	 */
	public void clear();
}
