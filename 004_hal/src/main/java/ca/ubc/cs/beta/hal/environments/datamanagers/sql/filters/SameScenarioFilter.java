/*
 * Restricts run queries to runs stored with exactly the given scenario's hash, with none of
 * ScenarioCompatibleFilter's cutoff leeway.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs with the same scenario.
 */
public class SameScenarioFilter extends AbstractSQLDataManager.SQLRunFilter {

	public SameScenarioFilter(ParameterSetting scenario) {
		super("R.scenarioHash = ?", scenario.getHash());
	}
}
