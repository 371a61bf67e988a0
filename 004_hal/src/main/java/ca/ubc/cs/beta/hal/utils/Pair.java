/*
 * Holds two fixed values and compares pairs part by part, with two null parts counting as equal.
 */
package ca.ubc.cs.beta.hal.utils;

/**
 * An immutable pair of values; two pairs are equal when both parts are.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Pair)) return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (first == null ? p.first == null : first.equals(p.first))
				&& (second == null ? p.second == null : second.equals(p.second));
	}

	@Override
	public int hashCode() {
		// Null parts hash as 0 and the first is weighted by 31: parts hashing to 2 and 3 give 65,
		// swapped they give 95.
		return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "<" + first + "," + second + ">";
	}
}
