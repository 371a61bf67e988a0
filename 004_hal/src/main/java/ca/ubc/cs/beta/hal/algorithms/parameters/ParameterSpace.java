package ca.ubc.cs.beta.hal.algorithms.parameters;

import ca.ubc.cs.beta.hal.utils.AliasedMap;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * The domains of a set of parameters, built by {@link ParameterSpaceBuilder}, with their semantic
 * names, the conditions under which parameters are active and the combinations of values that are
 * prohibited. A parameter with conditions is active when the values of all parameters in one of
 * its conditions lie in the domains the condition gives.
 */
public class ParameterSpace extends AliasedMap<String, Domain> implements ImmutableJsonSerializable {

	private final Map<String, List<Map<String, Domain>>> conditionals;
	private final List<Map<String, Domain>> prohibited;
	private String description = null;

	ParameterSpace(Map<String, Domain> domains, Map<String, String> semantics, Map<String, List<Map<String, Domain>>> conditionals,
			List<Map<String, Domain>> prohibited) {
		super(domains, semantics);
		this.conditionals = Collections.unmodifiableMap(conditionals);
		this.prohibited = Collections.unmodifiableList(prohibited);
	}

	/**
	 * @return semantic name to parameter name
	 */
	public Map<String, String> getSemantics() {
		return getAliases();
	}

	public Object getDefaultValue(String key) {
		Domain d = get(key);
		return d == null ? null : d.getDefaultValue();
	}

	/**
	 * @return the defaults of all parameters that have one
	 */
	public ParameterSetting getDefaults() {
		ParameterSettingBuilder b = new ParameterSettingBuilder();
		for(Map.Entry<String, Domain> e : entrySet()) {
			if(e.getValue() != null && e.getValue().getDefaultValue() != null) b.put(e.getKey(), e.getValue().getDefaultValue());
		}
		b.addAliases(getSemantics());
		return b.build();
	}

	/**
	 * @return for each parameter with conditions, the alternative conditions, each a map from
	 *         parameter to the domain its value must lie in
	 */
	public Map<String, List<Map<String, Domain>>> getConditionalConfigs() {
		return conditionals;
	}

	/**
	 * @return the prohibited combinations, each a map from parameter to a domain of values
	 */
	public List<Map<String, Domain>> getProhibitedConfigs() {
		return prohibited;
	}

	/**
	 * @return whether the parameter is active under the given values
	 */
	public boolean isActive(String key, Map<String, ?> setting) {
		return isActive(resolve(key), setting, new HashSet<String>());
	}

	private boolean isActive(String key, Map<String, ?> setting, Set<String> seen) {
		List<Map<String, Domain>> alternatives = conditionals.get(key);
		if(alternatives == null || alternatives.isEmpty() || !seen.add(key)) return true;
		try {
			for(Map<String, Domain> condition : alternatives) {
				if(matches(condition, setting, key, seen)) return true;
			}
			return false;
		} finally {
			seen.remove(key);
		}
	}

	private boolean matches(Map<String, Domain> condition, Map<String, ?> setting, String self, Set<String> seen) {
		for(Map.Entry<String, Domain> c : condition.entrySet()) {
			Object v = setting.get(c.getKey());
			if(!c.getValue().contains(v) || (!c.getKey().equals(self) && !isActive(c.getKey(), setting, seen))) return false;
		}
		return true;
	}

	public boolean isProhibited(Map<String, ?> setting) {
		for(Map<String, Domain> p : prohibited) {
			if(matches(p, setting, null, new HashSet<String>())) return true;
		}
		return false;
	}

	/**
	 * @param removeInactive whether parameters inactive under the setting are left out too
	 * @return a builder holding the setting's values of this space's parameters only
	 */
	public ParameterSettingBuilder reduceSetting(ParameterSettingBuilder setting, boolean removeInactive) {
		ParameterSettingBuilder out = new ParameterSettingBuilder();
		out.addAliases(setting.aliases);
		for(Map.Entry<String, Object> e : setting.values.entrySet()) {
			if(containsKey(e.getKey()) && (!removeInactive || isActive(e.getKey(), setting.values))) out.put(e.getKey(), e.getValue());
		}
		return out;
	}

	/**
	 * @return the product of the numbers of values of the parameters, all discrete and finite
	 * @throws IllegalStateException for a parameter with infinitely many values
	 */
	public BigInteger numDiscreteConfigurations() {
		BigInteger out = BigInteger.ONE;
		for(Map.Entry<String, Domain> e : entrySet()) {
			long n = (e.getValue() instanceof DiscreteDomain) ? ((DiscreteDomain<?>) e.getValue()).size() : -1;
			if(n < 0) throw new IllegalStateException(e.getKey() + " has infinitely many values");
			out = out.multiply(BigInteger.valueOf(n));
		}
		return out;
	}

	/**
	 * A setting is valid when it names only parameters of this space, gives every active one a
	 * value in its domain, and is not prohibited.
	 */
	public boolean isValidSetting(ParameterSetting setting) {
		for(String k : setting.keySet()) {
			if(!containsKey(k)) return false;
		}
		for(Map.Entry<String, Domain> e : entrySet()) {
			if(isActive(e.getKey(), setting) && !e.getValue().contains(setting.get(e.getKey()))) return false;
		}
		return !isProhibited(setting);
	}

	/**
	 * @return a builder holding the values cast to the domains of their parameters, e.g. text from a
	 *         form read as numbers
	 */
	public ParameterSettingBuilder cast(ParameterSettingBuilder setting) {
		ParameterSettingBuilder out = new ParameterSettingBuilder();
		out.addAliases(getSemantics());
		out.addAliases(setting.aliases);
		for(Map.Entry<String, Object> e : setting.values.entrySet()) {
			Domain d = get(e.getKey());
			out.put(e.getKey(), d == null || e.getValue() == null ? e.getValue() : d.cast(e.getValue()));
		}
		return out;
	}

	public ParameterSettingBuilder cast(ParameterSetting setting) {
		return cast(new ParameterSettingBuilder(setting));
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ParameterSpace>(this).getStubSpec();
		o.put("parameters", domains(this));
		o.put("semantics", JsonHelper.keySortedObject(getSemantics()));
		JSONObject c = new JSONObject();
		for(Map.Entry<String, List<Map<String, Domain>>> e : new TreeMap<String, List<Map<String, Domain>>>(conditionals).entrySet()) {
			c.put(e.getKey(), domains(e.getValue()));
		}
		o.put("conditionals", c);
		o.put("prohibited", domains(prohibited));
		return o;
	}

	private static JSONObject domains(Map<String, Domain> m) {
		JSONObject o = new JSONObject();
		for(Map.Entry<String, Domain> e : new TreeMap<String, Domain>(m).entrySet()) {
			o.put(e.getKey(), e.getValue() == null ? JSONNull.getInstance() : JSONObject.fromObject(e.getValue().toFullSpec()));
		}
		return o;
	}

	private static JSONArray domains(List<Map<String, Domain>> l) {
		JSONArray a = new JSONArray();
		for(Map<String, Domain> m : l) {
			a.add(domains(m));
		}
		return a;
	}

	@Override
	public String toFullSpec() {
		JSONObject o = buildSpec();
		if(description != null) o.put("description", description);
		return o.toString();
	}

	public static ParameterSpace fromSpec(String spec) {
		return ParameterSpaceBuilder.fromSpec(spec).build();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParameterSpace && ((ParameterSpace) o).toSpec().equals(toSpec());
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}
}
