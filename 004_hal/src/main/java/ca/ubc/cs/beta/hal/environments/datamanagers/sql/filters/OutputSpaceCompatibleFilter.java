/*
 * Restricts run queries to runs whose stored output space hash equals the given space's hash.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs with the same output space.
 */
public class OutputSpaceCompatibleFilter extends AbstractSQLDataManager.SQLRunFilter {

	public OutputSpaceCompatibleFilter(ParameterSpace outputSpace) {
		// A null space throws here, before any query runs.
		super("R.outputSpaceHash = ?", outputSpace.getHash());
	}
}
