package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;

import java.util.Collections;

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

    /**
     * @return the cost, censored when the object was cut off
     */
    @Override
    default Evaluation getEvaluation(T t)
    {
        return new Evaluation(evaluate(t), isCensored(t) ? Evaluation.Certainty.CENSORED : Evaluation.Certainty.CERTAIN,
                Collections.<String, Number>emptyMap());
    }


}
