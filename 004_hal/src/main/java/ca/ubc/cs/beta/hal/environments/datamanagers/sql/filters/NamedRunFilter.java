package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.datamanagers.DatabaseAlgorithmRun;
import ca.ubc.cs.beta.hal.utils.Filter;

/**
 * Accepts the runs of requests that were given a name.
 */
public class NamedRunFilter implements Filter<DatabaseAlgorithmRun> {

	private static final NamedRunFilter INSTANCE = new NamedRunFilter();

	public static NamedRunFilter getInstance() {
		return INSTANCE;
	}
}
