package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * An algorithm whose configuration can be changed within its configuration space. Parameters
 * start at their defaults.
 */
public class ParameterizedAlgorithm extends Algorithm {

	private Map<String, Object> configuration;

	public ParameterizedAlgorithm(AlgorithmImplementation implementation) {
		this(implementation.getName(), implementation);
	}

	public ParameterizedAlgorithm(String name, AlgorithmImplementation implementation) {
		super(name, implementation, Collections.<String, Object>emptyMap());
		configuration = new LinkedHashMap<String, Object>(getConfigurationSpace().getDefaults());
	}

	public ParameterSpace getConfigurationSpace() {
		return getImplementation().getConfigurationSpace();
	}

	@Override
	public synchronized ParameterSetting getConfiguration() {
		return setting(getConfigurationSpace(), configuration);
	}

	public synchronized Object getConfigurationValue(String key) {
		return configuration.get(getConfigurationSpace().resolve(key));
	}

	/**
	 * @throws IllegalArgumentException if there is no such parameter or the value is not in its
	 *         domain
	 */
	public synchronized void setConfigurationValue(String key, Object value) {
		configuration = update(getConfigurationSpace(), configuration, Collections.singletonMap(key, value), false);
	}

	public Domain getConfigurationDomain(String key) {
		return getConfigurationSpace().get(key);
	}

	public Object getDefaultConfigurationValue(String key) {
		return getConfigurationSpace().getDefaultValue(key);
	}

	public synchronized boolean isActiveInConfiguration(String key) {
		return getConfigurationSpace().isActive(key, configuration);
	}

	/**
	 * @throws IllegalArgumentException if a value is refused, a parameter unknown or the resulting
	 *         configuration prohibited; the configuration is then left as it was
	 */
	public void updateConfiguration(ParameterSetting setting) {
		updateConfiguration(setting, false);
	}

	/**
	 * Sets the values the setting holds, cast to their domains; others keep theirs.
	 *
	 * @param ignoreUnknown whether parameters the space lacks are skipped rather than refused
	 * @throws IllegalArgumentException if a value is refused or the resulting configuration
	 *         prohibited; the configuration is then left as it was
	 */
	public synchronized void updateConfiguration(ParameterSetting setting, boolean ignoreUnknown) {
		Map<String, Object> next = update(getConfigurationSpace(), configuration, setting, ignoreUnknown);
		if(getConfigurationSpace().isProhibited(next)) throw new IllegalArgumentException("Prohibited configuration " + next);
		configuration = next;
	}

	/**
	 * @return the algorithm fixed at its current configuration and scenario
	 */
	public ParameterlessAlgorithm getParameterlessAlgorithm() {
		return getParameterlessAlgorithm(getName());
	}

	public ParameterlessAlgorithm getParameterlessAlgorithm(String name) {
		return new ParameterlessAlgorithm(name, getImplementation(), getConfiguration(), getScenario());
	}

	/**
	 * Reads an algorithm from its spec, or from the user's format for external programs (see
	 * {@link ExternalAlgorithmImplementation}), which may also set "configuration" and "scenario"
	 * values.
	 */
	public static ParameterizedAlgorithm fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(ParameterizedAlgorithm.class, spec);
		AlgorithmImplementation impl = o.has("implementation") ? Misc.<AlgorithmImplementation>fromSpec(o.getString("implementation"))
				: ExternalAlgorithmImplementation.fromSpec(spec);
		ParameterizedAlgorithm out = new ParameterizedAlgorithm(o.optString("name", impl.getName()), impl);
		if(o.has("configuration")) out.updateConfiguration(new ParameterSettingBuilder(o.getJSONObject("configuration")).build(), false);
		if(o.has("scenario")) out.updateScenario(new ParameterSettingBuilder(o.getJSONObject("scenario")).build(), false);
		return out;
	}
}
