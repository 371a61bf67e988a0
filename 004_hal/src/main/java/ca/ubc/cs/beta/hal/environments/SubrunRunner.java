package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;

/**
 * Fetches the subruns of a meta-algorithm's run, in the environment it runs in, and keeps them
 * so they can be terminated together.
 */
public interface SubrunRunner {

	/**
	 * @return a subrun of the request, not yet started
	 */
	public AlgorithmRun fetchRun(AlgorithmRunRequest request);

	/**
	 * Terminates every subrun fetched so far with the given status.
	 */
	public void terminate(double status);

	public long getNumRequestedRuns();
}
