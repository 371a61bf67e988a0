package ca.ubc.cs.beta.hal.algorithms;

import java.util.LinkedHashMap;

/**
 * One value for each output of a run at some point of the run, by output name.
 */
public class AlgorithmOutputCrossSection extends LinkedHashMap<String, AlgorithmOutputValue> {

	private static final long serialVersionUID = 1L;
}
