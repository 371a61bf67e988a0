package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;

import java.util.Collections;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * A named property of problem instances, with the domain of its values. The tag sets say which
 * instances it applies to: those holding all tags of one of the sets.
 */
public class Feature extends ImmutableJsonSerializable.AbstractSerializable {

	private final String name;
	private final Set<Set<String>> tagSets;
	private final Domain domain;

	public Feature(String name, Set<Set<String>> tagSets, Domain domain) {
		this.name = name;
		this.tagSets = Collections.unmodifiableSet(tagSets);
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public Domain getDomain() {
		return domain;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<Feature>(this).getStubSpec();
		o.put("name", name);
		o.put("tags", JsonHelper.tagSetsToJson(tagSets));
		o.put("domain", JSONObject.fromObject(domain.toFullSpec()));
		return o;
	}

	public static Feature fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(Feature.class, spec);
		return new Feature(o.getString("name"), JsonHelper.tagSetsFromJson(o.getJSONArray("tags")), Domain.fromSpec(o.getJSONObject("domain")));
	}
}
