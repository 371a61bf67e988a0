package ca.ubc.cs.beta.hal.environments;

import java.util.Map;

/**
 * A run whose process is started by someone else: it is told the process id when the process
 * starts, and its raw output and exit code when it ends. Its measured CPU time comes from the
 * "user" and "sys" lines of {@link AbstractExternalAlgorithmRun#TIME_CMD} in the error output.
 * While the process runs its CPU time is watched, and it is stopped at the request's cutoff.
 */
public interface NonHALAlgorithmRun extends AlgorithmRun {

	/**
	 * @param pid the process id, or -1 when there is no process to watch
	 */
	public void reportStarted(int pid);

	/**
	 * @return the process id reported
	 */
	public long getTruePID();

	public void reportFinalOutput(Map<String, String> rawOutput, int exitCode);

	/**
	 * @param halStatus the final status of the run, or null to take it from the exit code
	 */
	public void reportFinalOutput(Map<String, String> rawOutput, int exitCode, Double halStatus);

	/**
	 * @return the command line the outside caller should run, as words
	 */
	public String[] getCommandString();
}
