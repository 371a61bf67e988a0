/*
 * Bundles target algorithms, an instance distribution, a metric, a name and options for a
 * meta-algorithm's run. The constructor fixes the _meta tags; tags can later only be added, and
 * options can be replaced as a whole. Every change clears the cached serialization so the next
 * spec reflects it. fromSpec rebuilds each part from its nested spec and then restores the stored
 * tags through readTags, which subclasses reuse.
 */
package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Target algorithms, the instances to run them on and the metric to judge their runs by. It is
 * tagged _meta and _meta_instanceMetricMeta, and also _meta_configurableTarget when the target is
 * a ParameterizedAlgorithm, so meta-algorithms can require these tags.
 */
public class InstanceMetricMetaProblemInstance extends ImmutableJsonSerializable.AbstractSerializable implements MetaProblemInstance {

	private final JsonSerializable algorithms;
	private final InstanceDistribution distribution;
	private final PerformanceMetric<AlgorithmRun> metric;
	private final String name;
	/**
	 * Volatile because setOptions swaps the reference without a lock, and readers in other threads
	 * should see the new setting.
	 */
	private volatile ParameterSetting options;
	private final Set<String> tags = new TreeSet<String>();

	/**
	 * @param algorithms a ParameterizedAlgorithm or a ParameterlessAlgorithmList
	 */
	public InstanceMetricMetaProblemInstance(JsonSerializable algorithms, InstanceDistribution distribution,
			PerformanceMetric<AlgorithmRun> metric, String name) {
		// Passes a setting built with nothing put, so a meta-instance starts with no options.
		this(algorithms, distribution, metric, name, new ParameterSettingBuilder().build());
	}

	public InstanceMetricMetaProblemInstance(JsonSerializable algorithms, InstanceDistribution distribution,
			PerformanceMetric<AlgorithmRun> metric, String name, ParameterSetting options) {
		this.algorithms = algorithms;
		this.distribution = distribution;
		this.metric = metric;
		this.name = name;
		this.options = options;
		tags.addAll(Arrays.asList("_meta", "_meta_instanceMetricMeta"));
		// Only a ParameterizedAlgorithm earns this tag; a null argument or any other type leaves
		// it off.
		if(algorithms instanceof ParameterizedAlgorithm) tags.add("_meta_configurableTarget");
	}

	@Override
	public JsonSerializable getAlgorithms() {
		return algorithms;
	}

	public InstanceDistribution getInstanceDistribution() {
		return distribution;
	}

	public PerformanceMetric<AlgorithmRun> getMetric() {
		return metric;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ParameterSetting getOptions() {
		return options;
	}

	@Override
	public void setOptions(ParameterSetting options) {
		this.options = options;
		// Without clearing, toSpec could go on returning the spec written with the old options.
		clearCachedSerialization();
	}

	@Override
	public void setOption(String name, Object value) {
		// Builds a new setting from the current options plus one entry and replaces the whole
		// setting, so a ParameterSetting obtained earlier is not changed.
		setOptions(new ParameterSettingBuilder(options).put(name, value).build());
	}

	@Override
	public void addTags(String... tags) {
		addTags(Arrays.asList(tags));
	}

	@Override
	public synchronized void addTags(Collection<String> tags) {
		// The sorted set drops duplicate tags, and the cache is cleared because tags are written
		// into the spec.
		this.tags.addAll(tags);
		clearCachedSerialization();
	}

	@Override
	public synchronized Set<String> getTags() {
		// A copy is returned, so the caller's changes to it do not reach this instance.
		return new TreeSet<String>(tags);
	}

	/**
	 * A meta-instance has no features.
	 */
	@Override
	public Object getFeatureValue(String name) {
		return null;
	}

	@Override
	public void addFeatureValue(Feature feature, Object value) {
		throw new UnsupportedOperationException("Meta-instances have no features");
	}

	@Override
	public synchronized JSONObject buildSpec() {
		// buildSpec and addTags share the lock, so the tag set is not changed while it is being
		// written out.
		JSONObject o = new JsonHelper<InstanceMetricMetaProblemInstance>(this).getStubSpec();
		o.put("name", name);
		o.put("algorithms", JSONObject.fromObject(algorithms.toSpec()));
		o.put("instances", JSONObject.fromObject(distribution.toSpec()));
		o.put("metric", JSONObject.fromObject(metric.toSpec()));
		// Options are always written, even when empty, since fromSpec reads the options key
		// without checking that it is there.
		o.put("options", JSONObject.fromObject(options.toSpec()));
		o.put("tags", JSONArray.fromObject(tags));
		return o;
	}

	public static InstanceMetricMetaProblemInstance fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(InstanceMetricMetaProblemInstance.class, spec);
		InstanceMetricMetaProblemInstance out = new InstanceMetricMetaProblemInstance(Misc.<JsonSerializable>fromSpec(o.getString("algorithms")),
				Misc.<InstanceDistribution>fromSpec(o.getString("instances")), Misc.<PerformanceMetric<AlgorithmRun>>fromSpec(o.getString("metric")),
				o.getString("name"), Misc.<ParameterSetting>fromSpec(o.getString("options")));
		// Called after construction so the stored tags join the fixed tags the constructor adds;
		// each addTags call clears the cache again.
		out.readTags(o);
		return out;
	}

	/**
	 * Protected so a subclass's fromSpec can restore tags the same way after building its own
	 * instance.
	 */
	protected void readTags(JSONObject o) {
		for(Object t : o.getJSONArray("tags")) {
			addTags(t.toString());
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
