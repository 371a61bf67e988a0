/*
 * Extends the numerical base with closed Long bounds, marking a missing bound with Long.MIN_VALUE
 * or Long.MAX_VALUE. size, getSample, iterator and describe all read those values as no bound. On
 * a LINEAR scale each integer is equally likely to be sampled. On the other scales, the base
 * class's continuous draw is rounded and clamped.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Whole numbers between two bounds, which are always part of the domain; values are Longs. A null
 * bound means none on that side, held as {@link #NEGATIVE_INFINITY} or {@link #POSITIVE_INFINITY}.
 */
public class IntegerDomain extends AbstractNumericalDomain<Long> implements DiscreteDomain<Long> {

	public static final Long POSITIVE_INFINITY = Long.MAX_VALUE;
	public static final Long NEGATIVE_INFINITY = Long.MIN_VALUE;

	public IntegerDomain(Number lower, Number upper) {
		this(lower, upper, null, null);
	}

	public IntegerDomain(Number lower, Number upper, Number dflt) {
		this(lower, upper, null, dflt);
	}

	public IntegerDomain(Number lower, Number upper, Scale scale, Number dflt) {
		// Both ends are passed as closed. A bound given as 2.7 is truncated to 2 by longValue.
		super(lower == null ? NEGATIVE_INFINITY : lower.longValue(), upper == null ? POSITIVE_INFINITY : upper.longValue(), false, false, scale);
		setDefault(dflt);
	}

	/**
	 * Reads whole numbers, also when written as 3.0.
	 */
	@Override
	public Object cast(Object o) {
		if(o == null) throw new IllegalArgumentException("No value");
		if(o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
		double d = (o instanceof Number) ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
		// Fractional values are rejected: "3.5" throws, but "3.0" reads as 3. NaN also throws,
		// since NaN never equals rint(NaN), and unparseable text throws NumberFormatException, an
		// IllegalArgumentException.
		if(d != Math.rint(d) || Double.isInfinite(d)) throw new IllegalArgumentException(o + " is not a whole number");
		return (long) d;
	}

	@Override
	public Long getSample(Random r) {
		if(getLowerBound().equals(NEGATIVE_INFINITY) || getUpperBound().equals(POSITIVE_INFINITY)) {
			throw new IllegalStateException("Cannot sample unbounded " + this);
		}
		if(getScale() == Scale.LINEAR) {
			// Takes the floor of a uniform draw times the number of values. E.g. bounds 1 and 3
			// give floor(u*3) in 0..2, so 1, 2 and 3 are equally likely; the +1.0 makes the upper
			// bound reachable.
			return getLowerBound() + (long) Math.floor(r.nextDouble() * (getUpperBound() - getLowerBound() + 1.0));
		}
		// The clamp keeps the rounded draw within the bounds even if the scaled sample lands a
		// hair outside them.
		return Math.min(getUpperBound(), Math.max(getLowerBound(), Math.round(sample(r))));
	}

	@Override
	public long size() {
		if(getLowerBound().equals(NEGATIVE_INFINITY) || getUpperBound().equals(POSITIVE_INFINITY)) return -1;
		// Counts the integers inclusively; e.g. [1, 10] has 10 values.
		return getUpperBound() - getLowerBound() + 1;
	}

	@Override
	public Iterator<Long> iterator() {
		return new Iterator<Long>() {
			private long next = getLowerBound();
			private boolean more = true;

			public boolean hasNext() {
				return more;
			}

			public Long next() {
				if(!more) throw new NoSuchElementException();
				long out = next;
				// more is cleared on reaching the upper bound, before next is incremented.
				// Iteration therefore stops there and never depends on next wrapping past
				// Long.MAX_VALUE.
				more = out < getUpperBound();
				next = out + 1;
				return out;
			}
		};
	}

	@Override
	protected Object describe() {
		String lo = getLowerBound().equals(NEGATIVE_INFINITY) ? "-inf" : String.valueOf(getLowerBound());
		String hi = getUpperBound().equals(POSITIVE_INFINITY) ? "inf" : String.valueOf(getUpperBound());
		return "Integer[" + lo + ", " + hi + "]";
	}
}
