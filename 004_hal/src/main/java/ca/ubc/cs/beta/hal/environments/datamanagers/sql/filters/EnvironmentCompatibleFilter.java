/*
 * Restricts run queries to runs stored with the given environment's hash.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs made in the environment.
 */
public class EnvironmentCompatibleFilter extends AbstractSQLDataManager.SQLRunFilter {

	public EnvironmentCompatibleFilter(Environment environment) {
		// The hash is read once here, so later changes to the environment leave the filter
		// unchanged.
		super("R.environmentHash = ?", environment.getHash());
	}
}
