package ca.ubc.cs.beta.hal.algorithms.parameters;

/**
 * A domain of numbers between two bounds. The scale says how the numbers are spread for search:
 * evenly (LINEAR), evenly in their logarithm (LOG) or in their exponential (EXP).
 */
public interface NumericalDomain<T extends Number> {

	public enum Scale { LINEAR, LOG, EXP }

	public T getLowerBound();

	public T getUpperBound();

	public boolean isLowerOpen();

	public boolean isUpperOpen();

	public Scale getScale();
}
