package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * An instance held outside the lab, identified by a hash of its content. Tags and feature values
 * are part of its spec but not of its identity.
 */
public abstract class AbstractExternalProblemInstance extends ImmutableJsonSerializable.AbstractSerializable implements ProblemInstance {

	/**
	 * The instance of runs that need none: the empty file /dev/null.
	 */
	public static final ProblemInstance NULL_INSTANCE = FileProblemInstance.fromSpec(
			"{'file':'/dev/null','hash':'" + JsonHelper.sha1("") + "','tags':[],'features':[]}");


	private final Set<String> tags = new TreeSet<String>();
	private final Map<String, Feature> features = new TreeMap<String, Feature>();
	private final Map<String, Object> values = new TreeMap<String, Object>();

	@Override
	public void addTags(String... tags) {
		addTags(Arrays.asList(tags));
	}

	@Override
	public synchronized void addTags(Collection<String> tags) {
		this.tags.addAll(tags);
		clearCachedSerialization();
	}

	@Override
	public synchronized Set<String> getTags() {
		return Collections.unmodifiableSet(new TreeSet<String>(tags));
	}

	@Override
	public synchronized Object getFeatureValue(String name) {
		return values.get(name);
	}

	@Override
	public synchronized void addFeatureValue(Feature feature, Object value) {
		Object v = feature.getDomain().cast(value);
		if(!feature.getDomain().contains(v)) {
			throw new IllegalArgumentException(value + " is not in the domain of feature " + feature.getName());
		}
		features.put(feature.getName(), feature);
		values.put(feature.getName(), v);
		clearCachedSerialization();
	}

	/**
	 * @return the stub spec with the tags and features; subclasses add what identifies them
	 */
	@Override
	public synchronized JSONObject buildSpec() {
		JSONObject o = new JsonHelper<AbstractExternalProblemInstance>(this).getStubSpec();
		o.put("tags", JSONArray.fromObject(tags));
		JSONArray f = new JSONArray();
		for(Map.Entry<String, Feature> e : features.entrySet()) {
			JSONObject fv = new JSONObject();
			fv.put("feature", JSONObject.fromObject(e.getValue().toSpec()));
			fv.put("value", JsonHelper.serializeValue(values.get(e.getKey())));
			f.add(fv);
		}
		o.put("features", f);
		return o;
	}

	/**
	 * Restores the tags and features written by buildSpec.
	 */
	protected void readTagsAndFeatures(JSONObject o) {
		for(Object t : o.getJSONArray("tags")) {
			addTags(t.toString());
		}
		for(Object f : o.getJSONArray("features")) {
			JSONObject fv = (JSONObject) f;
			addFeatureValue(Misc.<Feature>fromSpec(fv.getJSONObject("feature").toString()), fv.get("value"));
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProblemInstance && o.getClass().equals(getClass()) && ((ProblemInstance) o).getHash().equals(getHash());
	}

	@Override
	public int hashCode() {
		return getHash().hashCode();
	}
}
