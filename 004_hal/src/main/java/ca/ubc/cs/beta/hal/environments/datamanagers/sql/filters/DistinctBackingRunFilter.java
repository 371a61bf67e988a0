package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts each stored run once, through the first request it answered.
 */
public class DistinctBackingRunFilter extends AbstractSQLDataManager.SQLRunFilter {

	private static final DistinctBackingRunFilter INSTANCE = new DistinctBackingRunFilter();

	private DistinctBackingRunFilter() {
		super("Q.id = (SELECT MIN(Q2.id) FROM Request Q2 WHERE Q2.runId = R.id)");
	}

	public static DistinctBackingRunFilter getInstance() {
		return INSTANCE;
	}
}
