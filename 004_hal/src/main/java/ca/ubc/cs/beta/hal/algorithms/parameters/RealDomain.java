/*
 * Real numbers between two bounds. Every constructor chains to the six-argument one, which turns a
 * null bound into an infinity and makes any infinite bound open. Values given as numbers or text
 * are cast to Double, and sampling is left to the numerical superclass.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Random;

/**
 * Real numbers between two bounds, each open or closed; values are Doubles. A null bound means
 * none on that side.
 */
public class RealDomain extends AbstractNumericalDomain<Double> {

	/**
	 * All reals.
	 */
	public RealDomain() {
		this(null, null);
	}

	/**
	 * Both bounds closed where finite.
	 */
	public RealDomain(Double lower, Double upper) {
		this(lower, upper, null);
	}

	public RealDomain(Double lower, Double upper, Double dflt) {
		this(lower, upper, false, false, null, dflt);
	}

	public RealDomain(double lower, double upper, boolean lowerOpen, boolean upperOpen) {
		this(lower, upper, lowerOpen, upperOpen, null, null);
	}

	public RealDomain(Double lower, Double upper, boolean lowerOpen, boolean upperOpen, Scale scale, Number dflt) {
		// For example, RealDomain(0.0, null) becomes [0, +infinity): the lower bound is closed,
		// and the upper bound is open because it is null.
		super(lower == null ? Double.NEGATIVE_INFINITY : lower, upper == null ? Double.POSITIVE_INFINITY : upper,
				lowerOpen || lower == null || lower.isInfinite(), upperOpen || upper == null || upper.isInfinite(), scale);
		setDefault(dflt);
	}

	@Override
	public Object cast(Object o) {
		if(o instanceof Number) return ((Number) o).doubleValue();
		if(o == null) throw new IllegalArgumentException("No value");
		// Text that Double.valueOf cannot parse throws NumberFormatException.
		return Double.valueOf(o.toString().trim());
	}

	@Override
	public Double getSample(Random r) {
		return sample(r);
	}

	@Override
	protected Object describe() {
		return "Real" + (isLowerOpen() ? "(" : "[") + bound(getLowerBound()) + ", " + bound(getUpperBound()) + (isUpperOpen() ? ")" : "]");
	}
}
