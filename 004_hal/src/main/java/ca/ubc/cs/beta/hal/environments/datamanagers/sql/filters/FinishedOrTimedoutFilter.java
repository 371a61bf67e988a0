package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs that timed out or finished normally (status 0.3); with errors allowed, also runs
 * that finished normally with another exit code.
 */
public class FinishedOrTimedoutFilter extends AbstractSQLDataManager.SQLRunFilter {

	private static final String TIMED_OUT = "(R.status - ROUND(R.status - 0.5)) BETWEEN 0.35 AND 0.45";
	private static final FinishedOrTimedoutFilter STRICT = new FinishedOrTimedoutFilter("R.status = 0.3 OR " + TIMED_OUT);
	private static final FinishedOrTimedoutFilter ERRORS = new FinishedOrTimedoutFilter("(R.status - ROUND(R.status - 0.5)) BETWEEN 0.25 AND 0.35 OR " + TIMED_OUT);

	private FinishedOrTimedoutFilter(String where) {
		super(where);
	}

	public static FinishedOrTimedoutFilter getInstance(boolean errorsAllowed) {
		return errorsAllowed ? ERRORS : STRICT;
	}
}
