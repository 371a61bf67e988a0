package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

/**
 * An instance of a problem about algorithms, solved by meta-algorithms: it holds the target
 * algorithms and options for the meta-algorithm's run.
 */
public interface MetaProblemInstance extends ProblemInstance {

	/**
	 * @return the target algorithms: a ParameterizedAlgorithm to configure, or a
	 *         ParameterlessAlgorithmList to analyse
	 */
	public JsonSerializable getAlgorithms();

	public ParameterSetting getOptions();

	public void setOptions(ParameterSetting options);

	public void setOption(String name, Object value);
}
