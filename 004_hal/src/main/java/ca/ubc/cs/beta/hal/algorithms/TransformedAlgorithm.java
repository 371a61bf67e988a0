package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A core algorithm seen through a transformation of its configuration space: its parameters take
 * values in the transformed domains, and every configuration set is mapped, parameter by
 * parameter, to the core's domains and set on the core. Scenario, problem instance and run
 * requests are the core's, so a request runs the core with the mapped values. Transforming a
 * transformed algorithm composes the maps over the same core.
 */
public class TransformedAlgorithm extends ParameterizedAlgorithm {

	private final ParameterizedAlgorithm core;
	private final ParameterSpace space;
	private final Map<String, UnaryOperator<Object>> toCore = new HashMap<String, UnaryOperator<Object>>();
	private final Map<String, UnaryOperator<Object>> fromCore = new HashMap<String, UnaryOperator<Object>>();

	/**
	 * @param space the transformed configuration space, with the core's parameter names
	 * @param toCore maps a transformed value into the core's domain, by parameter; a parameter
	 *        without a map keeps its value
	 * @param fromCore maps a core value into the transformed domain, by parameter
	 */
	public TransformedAlgorithm(ParameterizedAlgorithm core, ParameterSpace space, Map<String, UnaryOperator<Object>> toCore,
			Map<String, UnaryOperator<Object>> fromCore) {
		super(core.getName(), core.getImplementation());
		this.space = space;
		this.toCore.putAll(toCore);
		this.fromCore.putAll(fromCore);
		if(core instanceof TransformedAlgorithm) {
			TransformedAlgorithm inner = (TransformedAlgorithm) core;
			for(String k : space.keySet()) {
				this.toCore.put(k, compose(this.toCore.get(k), inner.toCore.get(k)));
				this.fromCore.put(k, compose(inner.fromCore.get(k), this.fromCore.get(k)));
			}
			core = inner.core;
		}
		this.core = core;
		super.updateConfiguration(map(core.getConfiguration(), this.fromCore), true);
	}

	private static UnaryOperator<Object> compose(UnaryOperator<Object> first, UnaryOperator<Object> then) {
		if(first == null) return then;
		if(then == null) return first;
		return v -> then.apply(first.apply(v));
	}

	private static ParameterSetting map(ParameterSetting setting, Map<String, UnaryOperator<Object>> maps) {
		ParameterSettingBuilder b = new ParameterSettingBuilder();
		for(Map.Entry<String, Object> e : setting.entrySet()) {
			UnaryOperator<Object> f = maps.get(e.getKey());
			b.put(e.getKey(), f == null || e.getValue() == null ? e.getValue() : f.apply(e.getValue()));
		}
		return b.build();
	}

	/**
	 * @return the algorithm the transformation was applied to
	 */
	public ParameterizedAlgorithm getCore() {
		return core;
	}

	@Override
	public ParameterSpace getConfigurationSpace() {
		// null only while the superclass is being built
		return space == null ? super.getConfigurationSpace() : space;
	}

	@Override
	public void setConfigurationValue(String key, Object value) {
		updateConfiguration(new ParameterSettingBuilder().put(key, value).build(), false);
	}

	/**
	 * Sets the values here and their images on the core; if the core refuses them, neither
	 * changes.
	 */
	@Override
	public synchronized void updateConfiguration(ParameterSetting setting, boolean ignoreUnknown) {
		ParameterSetting old = getConfiguration();
		super.updateConfiguration(setting, ignoreUnknown);
		try {
			core.updateConfiguration(map(getConfiguration(), toCore), false);
		} catch(IllegalArgumentException e) {
			super.updateConfiguration(old, false);
			throw e;
		}
	}

	@Override
	public ParameterSetting getScenario() {
		return core.getScenario();
	}

	@Override
	public Object getScenarioValue(String key) {
		return core.getScenarioValue(key);
	}

	@Override
	public void setScenarioValue(String key, Object value) {
		core.setScenarioValue(key, value);
	}

	@Override
	public void updateScenario(ParameterSetting setting, boolean ignoreUnknown) {
		core.updateScenario(setting, ignoreUnknown);
	}

	@Override
	public void setProblemInstance(ProblemInstance instance) {
		core.setProblemInstance(instance);
	}

	@Override
	public ProblemInstance getProblemInstance() {
		return core.getProblemInstance();
	}

	@Override
	public AlgorithmRunRequest getAlgorithmRunRequest() {
		return core.getAlgorithmRunRequest();
	}
}
