package ca.ubc.cs.beta.hal.algorithms.transformations;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.AbstractNumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.CategoricalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.DiscreteDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Gives every configuration parameter with infinitely many values a finite domain: a bounded
 * numerical parameter takes the given number of evenly spaced values from its lower to its upper
 * bound (those an open bound excludes left out), and its default; any other takes its default
 * alone. A core value off these values is seen as the nearest of them. Conditions and
 * prohibitions stay as they are.
 */
public class DiscretizingTransformation implements Transformation {

	private final int factor;

	/**
	 * @param factor how many values a bounded numerical parameter takes
	 */
	public DiscretizingTransformation(int factor) {
		this.factor = factor;
	}

	/**
	 * @return whether every configuration parameter has finitely many values
	 */
	public static boolean isFiniteDiscrete(ParameterizedAlgorithm algorithm) {
		for(Domain d : algorithm.getConfigurationSpace().values()) {
			if(!(d instanceof DiscreteDomain) || ((DiscreteDomain<?>) d).size() < 0) return false;
		}
		return true;
	}

	/**
	 * @throws IllegalArgumentException for an unbounded numerical parameter, or another one without
	 *         a default, among those to discretize
	 */
	@Override
	public ParameterizedAlgorithm transform(ParameterizedAlgorithm algorithm) {
		ParameterSpace core = algorithm.getConfigurationSpace();
		Map<String, UnaryOperator<Object>> fromCore = new HashMap<String, UnaryOperator<Object>>();
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		b.addAliases(core.getSemantics());
		for(Map.Entry<String, Domain> e : core.entrySet()) {
			Domain d = e.getValue();
			if(!(d instanceof DiscreteDomain) || ((DiscreteDomain<?>) d).size() < 0) {
				final List<Object> values = values(e.getKey(), d);
				fromCore.put(e.getKey(), v -> nearest(values, v));
				d = new CategoricalDomain(values, d.getDefaultValue());
			}
			b.put(e.getKey(), d);
		}
		for(Map.Entry<String, List<Map<String, Domain>>> e : core.getConditionalConfigs().entrySet()) {
			for(Map<String, Domain> condition : e.getValue()) {
				b.setConditional(e.getKey(), condition);
			}
		}
		for(Map<String, Domain> combination : core.getProhibitedConfigs()) {
			b.addProhibited(combination);
		}
		return new TransformedAlgorithm(algorithm, b.build(), Collections.<String, UnaryOperator<Object>>emptyMap(), fromCore);
	}

	private List<Object> values(String name, Domain d) {
		List<Object> out = new ArrayList<Object>();
		if(d instanceof AbstractNumericalDomain) {
			AbstractNumericalDomain<?> n = (AbstractNumericalDomain<?>) d;
			double lo = n.getLowerBound().doubleValue(), hi = n.getUpperBound().doubleValue();
			if(d instanceof DiscreteDomain || Double.isInfinite(lo) || Double.isInfinite(hi)) {
				throw new IllegalArgumentException("Cannot discretize unbounded parameter " + name + " " + d);
			}
			for(int i = 0; i < factor; i++) {
				Object v = d.cast(factor == 1 ? (lo + hi) / 2 : lo + i * (hi - lo) / (factor - 1));
				if(d.contains(v)) out.add(v);
			}
		} else if(d.getDefaultValue() == null) {
			throw new IllegalArgumentException("Cannot discretize parameter " + name + " " + d + " without a default");
		}
		if(d.getDefaultValue() != null && !out.contains(d.getDefaultValue())) out.add(d.getDefaultValue());
		return out;
	}

	private static Object nearest(List<Object> values, Object v) {
		if(values.contains(v) || !(v instanceof Number)) return v;
		Object out = v;
		double best = Double.POSITIVE_INFINITY;
		for(Object x : values) {
			double dist = Math.abs(((Number) x).doubleValue() - ((Number) v).doubleValue());
			if(dist < best) {
				best = dist;
				out = x;
			}
		}
		return out;
	}

	@Override
	public String toString() {
		return "DiscretizingTransformation(" + factor + " values per numerical parameter)";
	}
}
