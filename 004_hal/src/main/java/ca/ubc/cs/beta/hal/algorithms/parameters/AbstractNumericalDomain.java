/*
 * Holds the bounds, open-end flags and scale shared by numerical domains, and stores a null scale
 * as LINEAR. isMember compares in double precision and honours open ends. sample draws uniformly
 * after transforming the bounds by the scale. fitInEndpoints clamps a value into the domain before
 * handing it to the subclass's cast.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Random;

/**
 * Bounds, openness and scale shared by the numerical domains. Infinite bounds are open.
 */
public abstract class AbstractNumericalDomain<T extends Number> extends Domain implements NumericalDomain<T>, SampleableDomain<T> {

	private final T lower;
	private final T upper;
	private final boolean lowerOpen;
	private final boolean upperOpen;
	private final Scale scale;

	protected AbstractNumericalDomain(T lower, T upper, boolean lowerOpen, boolean upperOpen, Scale scale) {
		this.lower = lower;
		this.upper = upper;
		this.lowerOpen = lowerOpen;
		this.upperOpen = upperOpen;
		this.scale = (scale == null) ? Scale.LINEAR : scale;
		// Equal bounds are allowed, giving a single point, or no members at all if either end is
		// open.
		if(lower.doubleValue() > upper.doubleValue()) {
			throw new IllegalArgumentException("Lower bound " + lower + " above upper bound " + upper);
		}
	}

	@Override
	protected boolean isMember(Object value) {
		double v = ((Number) value).doubleValue();
		double lo = lower.doubleValue(), hi = upper.doubleValue();
		return (lowerOpen ? v > lo : v >= lo) && (upperOpen ? v < hi : v <= hi);
	}

	/**
	 * @return a value drawn evenly on the domain's scale between its bounds
	 */
	protected double sample(Random r) {
		double lo = lower.doubleValue(), hi = upper.doubleValue();
		if(Double.isInfinite(lo) || Double.isInfinite(hi)) throw new IllegalStateException("Cannot sample unbounded " + this);
		switch(scale) {
			case LOG:
				// LOG draws uniformly in log space; e.g. bounds 1 and 100 give a value below 10
				// half the time. The bounds must be positive for a finite result.
				return Math.exp(Math.log(lo) + r.nextDouble() * (Math.log(hi) - Math.log(lo)));
			case EXP:
				// EXP draws uniformly in exp space, so values near the upper bound are favoured.
				return Math.log(Math.exp(lo) + r.nextDouble() * (Math.exp(hi) - Math.exp(lo)));
			default:
				return lo + r.nextDouble() * (hi - lo);
		}
	}

	@Override
	public T getLowerBound() {
		return lower;
	}

	@Override
	public T getUpperBound() {
		return upper;
	}

	@Override
	public boolean isLowerOpen() {
		return lowerOpen;
	}

	@Override
	public boolean isUpperOpen() {
		return upperOpen;
	}

	@Override
	public Scale getScale() {
		return scale;
	}

	@Override
	protected Scale getSpecScale() {
		// LINEAR is reported as null so that toFullSpec writes no "scale" key for the default
		// scale.
		return scale == Scale.LINEAR ? null : scale;
	}

	/**
	 * @return the value, as the domain's type, moved to the nearest end point when it lies beyond
	 *         one (just inside an open one)
	 */
	public static Object fitInEndpoints(AbstractNumericalDomain<?> d, Object value) {
		double v = ((Number) value).doubleValue();
		double lo = d.lower.doubleValue(), hi = d.upper.doubleValue();
		// An open lower bound maps to the next double above it; e.g. 0 in Real(0, 1] becomes
		// Double.MIN_VALUE before the cast. An open upper bound likewise maps to the next double
		// below it.
		if(v < lo || (d.lowerOpen && v <= lo)) return d.cast(d.lowerOpen ? Math.nextUp(lo) : lo);
		if(v > hi || (d.upperOpen && v >= hi)) return d.cast(d.upperOpen ? Math.nextDown(hi) : hi);
		return d.cast(value);
	}

	protected static String bound(double b) {
		// Whole numbers below 1e15 in magnitude print without a decimal point, e.g. 10.0 as 10,
		// while 2.5 stays 2.5. Infinities print as inf or -inf.
		return Double.isInfinite(b) ? (b > 0 ? "inf" : "-inf") : (b == Math.rint(b) && Math.abs(b) < 1e15 ? String.valueOf((long) b) : String.valueOf(b));
	}
}
