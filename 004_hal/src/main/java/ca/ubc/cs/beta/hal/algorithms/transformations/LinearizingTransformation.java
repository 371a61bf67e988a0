package ca.ubc.cs.beta.hal.algorithms.transformations;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.AbstractNumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.CategoricalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Puts numerical parameters on a LOG or EXP scale on a linear one: a LOG parameter is seen as the
 * logarithm of the core's value (the transformed x is exp(x) in the core), an EXP parameter as its
 * exponential (x is log(x) in the core). Domains, defaults and the domains of conditions and
 * prohibitions are mapped alike; values for an integer core are rounded.
 */
public class LinearizingTransformation implements Transformation {

	private final boolean upconvertInts;

	/**
	 * Integer parameters on a LOG or EXP scale become real ones.
	 */
	public LinearizingTransformation() {
		this(true);
	}

	/**
	 * @param upconvertInts whether integer parameters on a LOG or EXP scale become real ones;
	 *        otherwise they stay integer, with rounded images
	 */
	public LinearizingTransformation(boolean upconvertInts) {
		this.upconvertInts = upconvertInts;
	}

	/**
	 * @return whether no configuration parameter is on a LOG or EXP scale
	 */
	public static boolean isLinear(ParameterizedAlgorithm algorithm) {
		for(Domain d : algorithm.getConfigurationSpace().values()) {
			if(d instanceof NumericalDomain && ((NumericalDomain<?>) d).getScale() != NumericalDomain.Scale.LINEAR) return false;
		}
		return true;
	}

	@Override
	public ParameterizedAlgorithm transform(ParameterizedAlgorithm algorithm) {
		ParameterSpace core = algorithm.getConfigurationSpace();
		Map<String, Mapping> mappings = new HashMap<String, Mapping>();
		Map<String, UnaryOperator<Object>> toCore = new HashMap<String, UnaryOperator<Object>>();
		Map<String, UnaryOperator<Object>> fromCore = new HashMap<String, UnaryOperator<Object>>();
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		b.addAliases(core.getSemantics());
		for(Map.Entry<String, Domain> e : core.entrySet()) {
			Domain d = e.getValue();
			if(d instanceof AbstractNumericalDomain && ((NumericalDomain<?>) d).getScale() != NumericalDomain.Scale.LINEAR) {
				Mapping m = new Mapping((AbstractNumericalDomain<?>) d);
				mappings.put(e.getKey(), m);
				toCore.put(e.getKey(), m::toCore);
				fromCore.put(e.getKey(), m::fromCore);
				d = m.image;
			}
			b.put(e.getKey(), d);
		}
		for(Map.Entry<String, List<Map<String, Domain>>> e : core.getConditionalConfigs().entrySet()) {
			for(Map<String, Domain> condition : e.getValue()) {
				b.setConditional(e.getKey(), images(condition, mappings));
			}
		}
		for(Map<String, Domain> combination : core.getProhibitedConfigs()) {
			b.addProhibited(images(combination, mappings));
		}
		return new TransformedAlgorithm(algorithm, b.build(), toCore, fromCore);
	}

	private static Map<String, Domain> images(Map<String, Domain> domains, Map<String, Mapping> mappings) {
		Map<String, Domain> out = new LinkedHashMap<String, Domain>();
		for(Map.Entry<String, Domain> e : domains.entrySet()) {
			Mapping m = mappings.get(e.getKey());
			out.put(e.getKey(), m == null ? e.getValue() : m.image(e.getValue()));
		}
		return out;
	}

	/**
	 * The map of one parameter between its core domain and its linear image.
	 */
	private final class Mapping {

		private final AbstractNumericalDomain<?> core;
		private final boolean log;
		private final boolean integral;
		private final AbstractNumericalDomain<?> image;

		Mapping(AbstractNumericalDomain<?> core) {
			this.core = core;
			this.log = core.getScale() == NumericalDomain.Scale.LOG;
			this.integral = core instanceof IntegerDomain && !upconvertInts;
			AbstractNumericalDomain<?> bare = image(core, null);
			this.image = core.getDefaultValue() == null ? bare : image(core, (Number) fit(bare, core.getDefaultValue()));
		}

		/**
		 * @return the image of a core value, in the image domain
		 */
		Object fromCore(Object v) {
			return fit(image, v);
		}

		Object toCore(Object x) {
			double v = log ? Math.exp(((Number) x).doubleValue()) : Math.log(((Number) x).doubleValue());
			return AbstractNumericalDomain.fitInEndpoints(core, core instanceof IntegerDomain ? (Object) Math.round(v) : (Object) v);
		}

		private Object fit(AbstractNumericalDomain<?> into, Object v) {
			double t = f(((Number) v).doubleValue());
			return AbstractNumericalDomain.fitInEndpoints(into, integral ? (Object) Math.round(t) : (Object) t);
		}

		private double f(double v) {
			double t = log ? Math.log(v) : Math.exp(v);
			return Double.isNaN(t) ? Double.NEGATIVE_INFINITY : t;
		}

		/**
		 * @return the image of a domain of this parameter's core values, as in a condition
		 */
		Domain image(Domain d) {
			if(d instanceof AbstractNumericalDomain) return image((AbstractNumericalDomain<?>) d, null);
			if(!(d instanceof CategoricalDomain)) return d;
			List<Object> values = new ArrayList<Object>();
			for(Object v : (CategoricalDomain) d) {
				values.add(fromCore(v));
			}
			return new CategoricalDomain(values, null);
		}

		private AbstractNumericalDomain<?> image(AbstractNumericalDomain<?> d, Number dflt) {
			double lo = f(bound(d.getLowerBound())), hi = f(bound(d.getUpperBound()));
			if(integral) {
				return new IntegerDomain(Double.isInfinite(lo) ? null : (Number) (long) Math.ceil(lo), Double.isInfinite(hi) ? null : (Number) (long) Math.floor(hi),
						null, dflt);
			}
			return new RealDomain(Double.isInfinite(lo) ? null : lo, Double.isInfinite(hi) ? null : hi, d.isLowerOpen(), d.isUpperOpen(), null, dflt);
		}

		private double bound(Number b) {
			if(IntegerDomain.NEGATIVE_INFINITY.equals(b)) return Double.NEGATIVE_INFINITY;
			if(IntegerDomain.POSITIVE_INFINITY.equals(b)) return Double.POSITIVE_INFINITY;
			return b.doubleValue();
		}
	}
}
