package ca.ubc.cs.beta.hal.algorithms.parameters;

import ca.ubc.cs.beta.hal.utils.JsonSerializable.JsonHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Collects domains, semantic names, conditions and prohibitions for a {@link ParameterSpace}. It
 * can be built more than once.
 */
public class ParameterSpaceBuilder {

	private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();
	private final Map<String, String> aliases = new LinkedHashMap<String, String>();
	private final Map<String, List<Map<String, Domain>>> conditionals = new LinkedHashMap<String, List<Map<String, Domain>>>();
	private final List<Map<String, Domain>> prohibited = new ArrayList<Map<String, Domain>>();
	private String description = null;

	public void put(String name, Domain domain) {
		domains.put(name, domain);
	}

	/**
	 * Adds a condition under which the parameter is active; several conditions are alternatives.
	 *
	 * @param condition parameter to the domain its value must lie in, for all parameters given
	 */
	public void setConditional(String name, Map<String, ? extends Domain> condition) {
		List<Map<String, Domain>> l = conditionals.get(name);
		if(l == null) {
			l = new ArrayList<Map<String, Domain>>();
			conditionals.put(name, l);
		}
		l.add(new LinkedHashMap<String, Domain>(condition));
	}

	/**
	 * Prohibits the combinations of values that lie in the given domains, for all parameters given.
	 */
	public void addProhibited(Map<String, ? extends Domain> combination) {
		prohibited.add(new LinkedHashMap<String, Domain>(combination));
	}

	/**
	 * @param semantics semantic name to parameter name
	 */
	public void addAliases(Map<String, String> semantics) {
		aliases.putAll(semantics);
	}

	public ParameterSpace build() {
		Map<String, List<Map<String, Domain>>> c = new LinkedHashMap<String, List<Map<String, Domain>>>();
		for(Map.Entry<String, List<Map<String, Domain>>> e : conditionals.entrySet()) {
			c.put(e.getKey(), new ArrayList<Map<String, Domain>>(e.getValue()));
		}
		ParameterSpace out = new ParameterSpace(domains, aliases, c, new ArrayList<Map<String, Domain>>(prohibited));
		out.setDescription(description);
		return out;
	}

	/**
	 * Reads the spec of a space: "parameters" maps names to domain specs, "semantics" semantic
	 * names to parameters, "conditionals" names to lists of conditions and "prohibited" is a list
	 * of combinations; conditions and combinations map names to domain specs.
	 */
	public static ParameterSpaceBuilder fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(ParameterSpace.class, spec);
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		JSONObject params = o.getJSONObject("parameters");
		for(Object k : params.keySet()) {
			b.put((String) k, Domain.fromSpec(params.get(k)));
		}
		if(o.has("semantics")) b.addAliases(ParameterSetting.toStringMap(o.getJSONObject("semantics")));
		if(o.has("conditionals")) {
			JSONObject c = o.getJSONObject("conditionals");
			for(Object k : c.keySet()) {
				for(Object condition : c.getJSONArray((String) k)) {
					b.setConditional((String) k, readDomains((JSONObject) condition));
				}
			}
		}
		if(o.has("prohibited")) {
			for(Object p : o.getJSONArray("prohibited")) {
				b.prohibited.add(readDomains((JSONObject) p));
			}
		}
		if(o.has("description")) b.description = o.getString("description");
		return b;
	}

	static Map<String, Domain> readDomains(JSONObject o) {
		Map<String, Domain> out = new LinkedHashMap<String, Domain>();
		for(Object k : o.keySet()) {
			out.put((String) k, Domain.fromSpec(o.get(k)));
		}
		return out;
	}
}
