package ca.ubc.cs.beta.hal.algorithms.parameters;

import ca.ubc.cs.beta.hal.utils.AliasedMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects values for a {@link ParameterSetting}. A value put under a semantic name known to the
 * builder is stored under the parameter that name stands for.
 */
public class ParameterSettingBuilder {

	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	final Map<String, String> aliases = new LinkedHashMap<String, String>();

	public ParameterSettingBuilder() {
	}

	/**
	 * Starts from the values, and the semantic names if any, of a setting or map.
	 */
	public ParameterSettingBuilder(Map<String, ?> setting) {
		values.putAll(setting);
		if(setting instanceof AliasedMap) {
			for(Map.Entry<?, ?> e : ((AliasedMap<?, ?>) setting).getAliases().entrySet()) {
				aliases.put((String) e.getKey(), (String) e.getValue());
			}
		}
	}

	/**
	 * Sets a value, replacing any earlier one.
	 */
	public ParameterSettingBuilder put(String key, Object value) {
		values.put(!values.containsKey(key) && aliases.containsKey(key) ? aliases.get(key) : key, value);
		return this;
	}

	/**
	 * @param semantics semantic name to parameter name
	 */
	public void addAliases(Map<String, String> semantics) {
		aliases.putAll(semantics);
	}

	public void addSemantics(Map<String, String> semantics) {
		addAliases(semantics);
	}

	public ParameterSetting build() {
		return new ParameterSetting(values, aliases);
	}
}
