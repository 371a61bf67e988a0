/*
 * Restricts run queries to runs whose stored configuration hash equals the given setting's hash.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs with the configuration.
 */
public class AllowedConfigurationsFilter extends AbstractSQLDataManager.SQLRunFilter {

	public AllowedConfigurationsFilter(ParameterSetting configuration) {
		// The hash goes in as the bound value of the ? placeholder.
		super("R.configurationHash = ?", configuration.getHash());
	}
}
