/*
 * Extends the instance-metric meta-instance with two ordered, read-only sets: the features a
 * meta-algorithm may use and the extractors that compute them. Both sets are written into the spec
 * after everything the parent writes, and fromSpec rebuilds them before calling the constructor.
 * The constructor takes a ParameterizedAlgorithm, so the parent's instanceof check adds
 * _meta_configurableTarget for any non-null algorithm given here.
 */
package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * An instance-metric meta-instance that also names the instance features a meta-algorithm may
 * use, and the extractors that compute them.
 */
public class FeatureInstanceMetricMetaProblemInstance extends InstanceMetricMetaProblemInstance {

	private final Set<Feature> features;
	private final Set<FeatureExtractor> extractors;

	public FeatureInstanceMetricMetaProblemInstance(ParameterizedAlgorithm algorithm, Set<Feature> features, Set<FeatureExtractor> extractors,
			InstanceDistribution distribution, PerformanceMetric<AlgorithmRun> metric, String name, ParameterSetting options) {
		super(algorithm, distribution, metric, name, options);
		// Copying into a LinkedHashSet keeps the caller's iteration order for the spec while
		// detaching this instance from later changes to the caller's sets.
		this.features = Collections.unmodifiableSet(new LinkedHashSet<Feature>(features));
		this.extractors = Collections.unmodifiableSet(new LinkedHashSet<FeatureExtractor>(extractors));
	}

	@Override
	public synchronized JSONObject buildSpec() {
		// Starts from the parent spec, so name, algorithms, instances, metric, options and tags
		// are already present before the two arrays are added.
		JSONObject o = super.buildSpec();
		JSONArray f = new JSONArray(), x = new JSONArray();
		for(Feature feature : features) {
			// Each feature is nested as its own parsed spec object, which fromSpec reads back with
			// Misc.fromSpec in the same order.
			f.add(JSONObject.fromObject(feature.toSpec()));
		}
		for(FeatureExtractor e : extractors) {
			x.add(JSONObject.fromObject(e.toSpec()));
		}
		o.put("features", f);
		o.put("extractors", x);
		return o;
	}

	public static FeatureInstanceMetricMetaProblemInstance fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(FeatureInstanceMetricMetaProblemInstance.class, spec);
		Set<Feature> features = new LinkedHashSet<Feature>();
		Set<FeatureExtractor> extractors = new LinkedHashSet<FeatureExtractor>();
		for(Object f : o.getJSONArray("features")) {
			features.add(Misc.<Feature>fromSpec(f.toString()));
		}
		for(Object e : o.getJSONArray("extractors")) {
			extractors.add(Misc.<FeatureExtractor>fromSpec(e.toString()));
		}
		// The constructor adds the fixed _meta tags again; readTags then merges in the stored
		// ones, and the sorted tag set drops the duplicates.
		FeatureInstanceMetricMetaProblemInstance out = new FeatureInstanceMetricMetaProblemInstance(Misc.<ParameterizedAlgorithm>fromSpec(o.getString("algorithms")),
				features, extractors, Misc.<InstanceDistribution>fromSpec(o.getString("instances")),
				Misc.<PerformanceMetric<AlgorithmRun>>fromSpec(o.getString("metric")), o.getString("name"), Misc.<ParameterSetting>fromSpec(o.getString("options")));
		out.readTags(o);
		return out;
	}
}
