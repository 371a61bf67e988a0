/*
 * Restricts run queries to runs whose stored implementation hash equals the given implementation's
 * hash.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

/**
 * Accepts runs of the implementation.
 */
public class AllowedImplementationsFilter extends AbstractSQLDataManager.SQLRunFilter {

	public AllowedImplementationsFilter(AlgorithmImplementation implementation) {
		// A null implementation fails here, before any query is built.
		super("R.implementationHash = ?", implementation.getHash());
	}
}
