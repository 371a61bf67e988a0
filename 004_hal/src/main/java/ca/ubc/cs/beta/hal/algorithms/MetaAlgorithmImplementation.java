package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * An algorithm that solves meta-problems, such as analysing or configuring target algorithms, by
 * running them. Besides its own spaces it declares the options a meta-instance may set for it.
 * Each subclass is fully defined by its class, so its spec holds only its class name.
 */
public abstract class MetaAlgorithmImplementation extends AlgorithmImplementation {

	private final ParameterSpace supportedInstanceOptionSpace;

	protected MetaAlgorithmImplementation(String name, String version, Map<String, Object> properties, ParameterSpace configurationSpace,
			ParameterSpace scenarioSpace, ParameterSpace outputSpace, ParameterSpace supportedInstanceOptionSpace) {
		super(name, version, properties, new HashSet<Set<String>>(), configurationSpace, scenarioSpace, outputSpace);
		this.supportedInstanceOptionSpace = supportedInstanceOptionSpace;
	}

	/**
	 * @return the options a meta-instance may set for runs of this implementation
	 */
	public ParameterSpace getSupportedInstanceOptionSpace() {
		return supportedInstanceOptionSpace;
	}

	/**
	 * @return a new algorithm of this implementation, named after it, with default settings
	 */
	public ParameterizedAlgorithm getDefaultParameterizedAlgorithm() {
		return new ParameterizedAlgorithm(this);
	}

	@Override
	public JSONObject buildSpec() {
		return new JsonHelper<MetaAlgorithmImplementation>(this).getStubSpec();
	}
}
