package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * A named use of an implementation: its current scenario values, the configuration it runs with
 * and the problem instance to run it on, from which it makes run requests. Variables can be
 * named by their semantic. Algorithms are equal when their specs are.
 */
public abstract class Algorithm implements JsonSerializable {

	/**
	 * The spaces a run's settings come from.
	 */
	public enum SpaceIndicator { CONFIGURATION, SCENARIO, OUTPUT }

	private final String name;
	private final AlgorithmImplementation implementation;
	private Map<String, Object> scenario;
	private volatile ProblemInstance problemInstance = null;

	/**
	 * Starts from the scenario defaults, then the given values.
	 */
	protected Algorithm(String name, AlgorithmImplementation implementation, Map<String, ?> scenario) {
		this.name = name;
		this.implementation = implementation;
		this.scenario = update(getScenarioSpace(), new LinkedHashMap<String, Object>(getScenarioSpace().getDefaults()), scenario, false);
	}

	public String getName() {
		return name;
	}

	public AlgorithmImplementation getImplementation() {
		return implementation;
	}

	public ParameterSpace getScenarioSpace() {
		return implementation.getScenarioSpace();
	}

	public ParameterSpace getOutputSpace() {
		return implementation.getOutputSpace();
	}

	/**
	 * @return the implementation's "deterministic" property, false when unset
	 */
	public boolean isDeterministic() {
		return Boolean.TRUE.equals(implementation.getProperty("deterministic"));
	}

	public abstract ParameterSetting getConfiguration();

	public synchronized ParameterSetting getScenario() {
		return setting(getScenarioSpace(), scenario);
	}

	public synchronized Object getScenarioValue(String key) {
		return scenario.get(getScenarioSpace().resolve(key));
	}

	/**
	 * @throws IllegalArgumentException if the scenario has no such variable or the value is not in
	 *         its domain
	 */
	public synchronized void setScenarioValue(String key, Object value) {
		scenario = update(getScenarioSpace(), scenario, Collections.singletonMap(key, value), false);
	}

	public Domain getScenarioDomain(String key) {
		return getScenarioSpace().get(key);
	}

	public boolean hasScenarioVariable(String key) {
		return getScenarioSpace().containsKey(key);
	}

	/**
	 * Sets the values the setting holds, cast to their domains; others keep theirs. Nothing is set
	 * if any value is refused.
	 *
	 * @param ignoreUnknown whether variables the scenario lacks are skipped rather than refused
	 * @throws IllegalArgumentException for a value outside its domain, or an unknown variable
	 */
	public synchronized void updateScenario(ParameterSetting setting, boolean ignoreUnknown) {
		scenario = update(getScenarioSpace(), scenario, setting, ignoreUnknown);
	}

	public void setProblemInstance(ProblemInstance instance) {
		this.problemInstance = instance;
	}

	public ProblemInstance getProblemInstance() {
		return problemInstance;
	}

	/**
	 * @return a request to run this algorithm, as now set, on its problem instance
	 */
	public AlgorithmRunRequest getAlgorithmRunRequest() {
		return new AlgorithmRunRequest(implementation, getConfiguration(), getScenario(), problemInstance);
	}

	/**
	 * @return the values of target with those of the setting cast and put in, by parameter name
	 */
	protected static Map<String, Object> update(ParameterSpace space, Map<String, Object> target, Map<String, ?> setting, boolean ignoreUnknown) {
		Map<String, Object> out = new LinkedHashMap<String, Object>(target);
		for(Map.Entry<String, ?> e : setting.entrySet()) {
			String key = space.resolve(e.getKey());
			Domain d = space.get(key);
			if(d == null) {
				if(ignoreUnknown) continue;
				throw new IllegalArgumentException("No variable " + e.getKey() + " in " + space.keySet());
			}
			if(e.getValue() == null) {
				out.remove(key);
			} else {
				Object v = d.cast(e.getValue());
				if(!d.contains(v)) throw new IllegalArgumentException("Value " + e.getValue() + " of " + key + " is not in " + d);
				out.put(key, v);
			}
		}
		return out;
	}

	protected static ParameterSetting setting(ParameterSpace space, Map<String, Object> values) {
		ParameterSettingBuilder b = new ParameterSettingBuilder(values);
		b.addAliases(space.getSemantics());
		return b.build();
	}

	/**
	 * @return the spec every algorithm shares: name, implementation, configuration and scenario
	 */
	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<Algorithm>(this).getStubSpec();
		o.put("name", name);
		o.put("implementation", JSONObject.fromObject(implementation.toSpec()));
		o.put("configuration", JsonHelper.keySortedObject(getConfiguration()));
		o.put("scenario", JsonHelper.keySortedObject(getScenario()));
		return o;
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<Algorithm>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + name + ", " + getConfiguration() + ")";
	}
}
