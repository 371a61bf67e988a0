package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts the runs of requests that were given a name.
 */
public class NamedRunFilter extends AbstractSQLDataManager.SQLRunFilter {

	private static final NamedRunFilter INSTANCE = new NamedRunFilter();

	private NamedRunFilter() {
		super("Q.id IN (SELECT requestId FROM RequestHasName)");
	}

	public static NamedRunFilter getInstance() {
		return INSTANCE;
	}
}
