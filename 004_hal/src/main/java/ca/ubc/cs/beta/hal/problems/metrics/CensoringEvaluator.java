package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;

/**
 * An evaluator whose values can be censored and that states their numeric range.
 */
public interface CensoringEvaluator<T> extends Evaluator<T>
{
    boolean isCensored(T t);
    
    /**
     * Gets the numerical domain implied by this cost function.
     */
    NumericalDomain<?> getDomain(T t);


}
