package ca.ubc.cs.beta.hal.algorithms.parameters;

import ca.ubc.cs.beta.hal.utils.AliasedMap;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * An immutable assignment of values to parameters, built by {@link ParameterSettingBuilder}. Values
 * can also be read under the semantic names of their parameters. Two settings are equal when they
 * hold the same values.
 */
public class ParameterSetting extends AliasedMap<String, Object> implements ImmutableJsonSerializable {

	private String description = null;

	ParameterSetting(Map<String, Object> values, Map<String, String> semantics) {
		super(values, semantics);
	}

	/**
	 * @return semantic name to parameter name
	 */
	public Map<String, String> getSemantics() {
		return getAliases();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ParameterSetting>(this).getStubSpec();
		o.put("settings", JsonHelper.keySortedObject(this));
		o.put("semantics", JsonHelper.keySortedObject(getSemantics()));
		return o;
	}

	@Override
	public String toFullSpec() {
		JSONObject o = buildSpec();
		if(description != null) o.put("description", description);
		return o.toString();
	}

	public static ParameterSetting fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(ParameterSetting.class, spec);
		ParameterSettingBuilder b = new ParameterSettingBuilder();
		JSONObject settings = o.getJSONObject("settings");
		for(Object k : settings.keySet()) {
			b.put((String) k, readValue(settings.get(k)));
		}
		if(o.has("semantics")) b.addAliases(toStringMap(o.getJSONObject("semantics")));
		ParameterSetting out = b.build();
		if(o.has("description")) out.setDescription(o.getString("description"));
		return out;
	}

	/**
	 * @return a value as written by JsonHelper.serializeValue, rebuilt
	 */
	static Object readValue(Object v) {
		if(v instanceof JSONNull) return null;
		if(v instanceof JSONObject && ((JSONObject) v).has(JsonSerializable.CLASSNAME)) return Misc.fromSpec(v.toString());
		return v;
	}

	static Map<String, String> toStringMap(JSONObject o) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for(Object k : o.keySet()) {
			out.put((String) k, o.getString((String) k));
		}
		return out;
	}
}
