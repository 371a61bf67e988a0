package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.Map;

/**
 * Makes runs for requests and executes them somewhere: on this machine, over ssh, on a cluster.
 * Its spec holds what it was made with; its name is given by the user and stored beside it.
 */
public interface ExecutionManager extends JsonSerializable {

	/**
	 * What is done with the raw output of a run: written through to this process's stream,
	 * retained with the run, or dropped. Outputs are parsed in every case.
	 */
	public enum OutputHandlingOption { ECHO, RETAIN, DISCARD }

	/**
	 * @return the commands runs are made with, by name, such as "time" or
	 *         {@link AbstractTransformSupportingExecutionManager#JAVA_CMD}
	 */
	public Map<String, String> getNativeCommands();

	public OutputHandlingOption getOptStdout();

	public OutputHandlingOption getOptStderr();

	/**
	 * @return a run of the request, not yet started; run it to execute it
	 */
	public AlgorithmRun fetchRun(AlgorithmRunRequest request, Environment environment);

	/**
	 * @param newproc whether a meta-algorithm's run should get its own process
	 */
	public AlgorithmRun fetchRun(AlgorithmRunRequest request, Environment environment, boolean newproc);

	public String getName();

	public void setName(String name);
}
