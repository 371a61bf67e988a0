/*
 * Keeps the listed values in insertion order with numbers normalized, so cast and isMember treat
 * equal numbers of different types as one value. cast falls back to matching a listed value's
 * text, and getSample picks uniformly among the values.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A listed set of values. Numbers are compared by value, so 1, 1L and 1.0 are the same value, and
 * text is read as the listed value it spells.
 */
public class CategoricalDomain extends Domain implements DiscreteDomain<Object>, SampleableDomain<Object> {

	private final Set<Object> values = new LinkedHashSet<Object>();

	public CategoricalDomain(Collection<?> values, Object dflt) {
		for(Object v : values) {
			this.values.add(normalize(v));
		}
		setDefault(dflt);
	}

	private static Object normalize(Object v) {
		if(v instanceof Number) {
			double d = ((Number) v).doubleValue();
			// Whole finite numbers become Long and all other numbers Double; e.g. 2.0 becomes 2L
			// and 2.5 stays 2.5, so 2 and 2.0 in the list collapse to one value.
			return (d == Math.rint(d) && !Double.isInfinite(d)) ? (Object) ((Number) v).longValue() : (Object) d;
		}
		return v;
	}

	@Override
	public Object cast(Object o) {
		if(o == null) throw new IllegalArgumentException("No value");
		Object v = normalize(o);
		// Text such as "a" normalizes to itself, so it is matched against each listed value's
		// toString(). With no match, the normalized input is returned and isMember later rejects
		// it.
		if(!values.contains(v)) {
			for(Object x : values) {
				if(x.toString().equals(o.toString().trim())) return x;
			}
		}
		return v;
	}

	@Override
	protected boolean isMember(Object value) {
		return values.contains(value);
	}

	@Override
	public Iterator<Object> iterator() {
		return Collections.unmodifiableSet(values).iterator();
	}

	@Override
	public long size() {
		return values.size();
	}

	@Override
	public Object getSample(Random r) {
		// The set is copied on each call so it can be indexed. An empty domain makes nextInt
		// throw.
		List<Object> l = new ArrayList<Object>(values);
		return l.get(r.nextInt(l.size()));
	}

	@Override
	protected Object describe() {
		return toJsonArray(values);
	}
}
