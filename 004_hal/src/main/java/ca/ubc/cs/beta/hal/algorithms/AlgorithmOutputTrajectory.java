package ca.ubc.cs.beta.hal.algorithms;

import java.util.LinkedHashMap;

/**
 * The values produced for each output of a run, by output name.
 */
public class AlgorithmOutputTrajectory extends LinkedHashMap<String, AlgorithmOutputValueTrajectory> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the latest value of the output, or null if none was produced
	 */
	public AlgorithmOutputValue getLast(String output) {
		AlgorithmOutputValueTrajectory t = get(output);
		return t == null ? null : t.getLast();
	}
}
