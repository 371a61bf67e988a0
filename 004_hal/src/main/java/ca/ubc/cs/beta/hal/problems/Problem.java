package ca.ubc.cs.beta.hal.problems;

/**
 * A problem whose solutions runs can be asked for; the problem types are defined where they are
 * solved.
 */
public interface Problem {
}
