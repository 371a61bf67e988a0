/*
 * Holds an algorithm whose configuration is fixed when it is built. Reading one from a spec builds
 * a ParameterizedAlgorithm, applies the spec's configuration and scenario to it, then freezes it
 * under the spec's name.
 */
package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * An algorithm with a fixed configuration, such as a design found by a configurator.
 */
public class ParameterlessAlgorithm extends Algorithm {

	private final ParameterSetting configuration;

	public ParameterlessAlgorithm(String name, AlgorithmImplementation implementation, ParameterSetting configuration, Map<String, ?> scenario) {
		super(name, implementation, scenario);
		this.configuration = configuration;
	}

	@Override
	public ParameterSetting getConfiguration() {
		return configuration;
	}

	public static ParameterlessAlgorithm fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(ParameterlessAlgorithm.class, spec);
		AlgorithmImplementation impl = Misc.fromSpec(o.getString("implementation"));
		// The values pass through a ParameterizedAlgorithm, which casts them to their domains and
		// throws IllegalArgumentException on an unknown parameter, a refused value or a prohibited
		// configuration, before they are frozen.
		ParameterizedAlgorithm a = new ParameterizedAlgorithm(o.getString("name"), impl);
		a.updateConfiguration(new ParameterSettingBuilder(o.getJSONObject("configuration")).build(), false);
		a.updateScenario(new ParameterSettingBuilder(o.getJSONObject("scenario")).build(), false);
		return a.getParameterlessAlgorithm(o.getString("name"));
	}
}
