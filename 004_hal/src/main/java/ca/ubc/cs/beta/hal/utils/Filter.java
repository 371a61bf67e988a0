package ca.ubc.cs.beta.hal.utils;

/**
 * A restriction on objects of type T; implementations say which objects pass.
 */
public interface Filter<T> {
}
