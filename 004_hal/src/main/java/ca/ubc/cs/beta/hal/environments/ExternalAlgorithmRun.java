package ca.ubc.cs.beta.hal.environments;

import java.util.Map;

/**
 * A run of an outside program, whose outputs are parsed from what it writes.
 */
public interface ExternalAlgorithmRun extends AlgorithmRun {

	/**
	 * @param stream "stdout" or "stderr"
	 * @return what the program wrote there and was retained, or "" when nothing was
	 */
	public String getRawOutput(String stream);

	/**
	 * @return the retained raw output by stream name, "stdout" and "stderr"
	 */
	public Map<String, String> getRawOutput();
}
