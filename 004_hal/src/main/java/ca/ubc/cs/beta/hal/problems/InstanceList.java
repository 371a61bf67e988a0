/*
 * Keeps a named, ordered list of instances in which duplicates are allowed, and samples from it
 * with or without replacement. The list is copied on construction and only grows through add;
 * iteration is read-only. Specs nest each instance's own spec, and fromSpec rebuilds the list by
 * adding them back in order.
 */
package ca.ubc.cs.beta.hal.problems;

import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A finite, ordered list of instances; an instance may occur more than once.
 */
public class InstanceList implements InstanceDistribution {

	private final String name;
	private final List<ProblemInstance> instances;

	public InstanceList(String name) {
		this(name, new ArrayList<ProblemInstance>());
	}

	public InstanceList(String name, List<ProblemInstance> instances) {
		this.name = name;
		// The copy keeps later changes to the caller's list from reaching this one.
		this.instances = new ArrayList<ProblemInstance>(instances);
	}

	public void add(ProblemInstance instance) {
		instances.add(instance);
	}

	public ProblemInstance get(int i) {
		return instances.get(i);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int size() {
		return instances.size();
	}

	@Override
	public Iterator<ProblemInstance> iterator() {
		// The read-only wrapper makes remove on the iterator throw, so only add changes the list.
		return Collections.unmodifiableList(instances).iterator();
	}

	public void addTagsToAllInstances(String... tags) {
		addTagsToAllInstances(Arrays.asList(tags));
	}

	public void addTagsToAllInstances(Collection<String> tags) {
		for(ProblemInstance p : instances) {
			p.addTags(tags);
		}
	}

	@Override
	public ProblemInstance sampleInstance(Random r) {
		// On an empty list nextInt(0) throws IllegalArgumentException.
		return instances.get(r.nextInt(instances.size()));
	}

	@Override
	public InstanceList sampleInstances(int n, boolean withReplacement, Random r) {
		if(!withReplacement && n > instances.size()) {
			throw new IllegalArgumentException("Cannot draw " + n + " of " + instances.size() + " instances without replacement");
		}
		// Without replacement each pick is removed from this copy, so no position is drawn twice;
		// equal instances stored at two positions can still both be drawn. For 3 instances and n =
		// 2 the first index is drawn from 0 to 2 and the second from 0 to 1.
		List<ProblemInstance> pool = new ArrayList<ProblemInstance>(instances);
		List<ProblemInstance> out = new ArrayList<ProblemInstance>();
		for(int i = 0; i < n; i++) {
			out.add(withReplacement ? sampleInstance(r) : pool.remove(r.nextInt(pool.size())));
		}
		// With n of zero or less the loop never runs and the sample is empty.
		return new InstanceList(name + " (sample of " + n + ")", out);
	}

	@Override
	public Set<String> getCommonTags() {
		// Null marks that no instance has been seen, so the first instance's tags seed the set and
		// each later one narrows it; tags {a,b} and {b,c} give {b}.
		Set<String> out = null;
		for(ProblemInstance p : instances) {
			if(out == null) {
				out = new TreeSet<String>(p.getTags());
			} else {
				out.retainAll(p.getTags());
			}
		}
		// An empty list has no common tags.
		return out == null ? new TreeSet<String>() : out;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<InstanceList>(this).getStubSpec();
		o.put("name", name);
		JSONArray a = new JSONArray();
		for(ProblemInstance p : instances) {
			a.add(JSONObject.fromObject(p.toSpec()));
		}
		o.put("instances", a);
		return o;
	}

	public static InstanceList fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(InstanceList.class, spec);
		InstanceList out = new InstanceList(o.getString("name"));
		for(Object p : o.getJSONArray("instances")) {
			out.add(Misc.<ProblemInstance>fromSpec(p.toString()));
		}
		return out;
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<InstanceList>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		// The hash comes from the spec string, so two lists with the same spec hash alike.
		return toSpec().hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + instances.size() + " instances)";
	}
}
