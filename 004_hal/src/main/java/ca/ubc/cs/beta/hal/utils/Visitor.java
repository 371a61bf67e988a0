package ca.ubc.cs.beta.hal.utils;

/**
 * Receives objects of type T, one call per object visited.
 */
public interface Visitor<T> {

	public void visit(T t);
}
