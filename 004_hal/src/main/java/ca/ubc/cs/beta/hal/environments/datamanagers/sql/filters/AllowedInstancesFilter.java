/*
 * Restricts run queries to runs whose stored instance hash equals the given instance's hash.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs on the instance.
 */
public class AllowedInstancesFilter extends AbstractSQLDataManager.SQLRunFilter {

	public AllowedInstancesFilter(ProblemInstance instance) {
		// Only the hash reaches the filter, not the instance itself.
		super("R.instanceHash = ?", instance.getHash());
	}
}
