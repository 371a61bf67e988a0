package ca.ubc.cs.beta.hal.environments.datamanagers;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;

/**
 * A run read from a data store rather than executed here.
 */
public interface DatabaseAlgorithmRun extends AlgorithmRun {
}
