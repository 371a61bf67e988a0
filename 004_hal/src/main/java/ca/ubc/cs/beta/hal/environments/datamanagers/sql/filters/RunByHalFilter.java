/*
 * Restricts run queries to runs whose id does not appear in the NonHALRun table.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts the runs whose process the lab ran itself.
 */
public class RunByHalFilter extends AbstractSQLDataManager.SQLRunFilter {

	/**
	 * One shared instance serves all callers, as the condition takes no parameters.
	 */
	private static final RunByHalFilter INSTANCE = new RunByHalFilter();

	private RunByHalFilter() {
		super("R.id NOT IN (SELECT runId FROM NonHALRun)");
	}

	public static RunByHalFilter getInstance() {
		return INSTANCE;
	}
}
