package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A runnable piece of software with a name and version: its configuration space (the parameters
 * one tunes), its scenario space (limits and settings of a run, such as MAX_CPUTIME), its output
 * space, the instance tags it requires and properties such as "deterministic". Property names are
 * not case sensitive.
 */
public abstract class AlgorithmImplementation extends ImmutableJsonSerializable.AbstractSerializable {

	private final String name;
	private final String version;
	private final Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final Set<Set<String>> requiredTags;
	private final ParameterSpace configurationSpace;
	private final ParameterSpace scenarioSpace;
	private final ParameterSpace outputSpace;

	protected AlgorithmImplementation(String name, String version, Map<String, Object> properties, Set<Set<String>> requiredTags,
			ParameterSpace configurationSpace, ParameterSpace scenarioSpace, ParameterSpace outputSpace) {
		this.name = name;
		this.version = version;
		this.properties.putAll(properties);
		this.requiredTags = requiredTags;
		this.configurationSpace = configurationSpace;
		this.scenarioSpace = scenarioSpace;
		this.outputSpace = outputSpace;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	protected Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * @return the alternative sets of tags an instance must hold one of, all its tags, to be run
	 *         on; a new set the caller may change
	 */
	public Set<Set<String>> getRequiredTags() {
		Set<Set<String>> out = new LinkedHashSet<Set<String>>();
		for(Set<String> s : requiredTags) {
			out.add(new LinkedHashSet<String>(s));
		}
		return out;
	}

	public ParameterSpace getConfigurationSpace() {
		return configurationSpace;
	}

	public ParameterSpace getScenarioSpace() {
		return scenarioSpace;
	}

	public ParameterSpace getOutputSpace() {
		return outputSpace;
	}

	/**
	 * @return a readable name for a parameter or output: the description of its semantic, or the
	 *         name itself
	 */
	public String describeSemantics(String key) {
		for(ParameterSpace space : new ParameterSpace[] { configurationSpace, scenarioSpace, outputSpace }) {
			for(Map.Entry<String, String> e : space.getSemantics().entrySet()) {
				if(e.getValue().equals(key)) return Semantics.describe(e.getKey());
			}
		}
		return Semantics.describe(key);
	}

	@Override
	public String toString() {
		return name + (version == null || version.length() == 0 ? "" : " " + version);
	}
}
