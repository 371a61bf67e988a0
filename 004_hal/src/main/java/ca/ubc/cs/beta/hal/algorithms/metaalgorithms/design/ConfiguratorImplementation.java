package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design;

import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;

import java.util.Map;

/**
 * A meta-algorithm that configures a target algorithm: it searches the target's configuration
 * space for the design that performs best on a meta-instance's instances by its metric, and
 * reports it as its DESIGN output.
 */
public abstract class ConfiguratorImplementation extends MetaAlgorithmImplementation {

	protected ConfiguratorImplementation(String name, String version, Map<String, Object> properties, ParameterSpace configurationSpace,
			ParameterSpace scenarioSpace, ParameterSpace outputSpace, ParameterSpace supportedInstanceOptionSpace) {
		super(name, version, properties, configurationSpace, scenarioSpace, outputSpace, supportedInstanceOptionSpace);
	}
}
