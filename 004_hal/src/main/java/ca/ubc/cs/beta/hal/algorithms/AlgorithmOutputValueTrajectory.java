package ca.ubc.cs.beta.hal.algorithms;

import java.util.ArrayList;

/**
 * The values produced for one output, in the order they were produced.
 */
public class AlgorithmOutputValueTrajectory extends ArrayList<AlgorithmOutputValue> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the latest value, or null if none was produced
	 */
	public AlgorithmOutputValue getLast() {
		return isEmpty() ? null : get(size() - 1);
	}
}
