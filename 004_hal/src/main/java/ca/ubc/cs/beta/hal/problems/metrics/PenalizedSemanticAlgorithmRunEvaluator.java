/*
 * Turns a run's value under a chosen semantic into a cost, replacing it with threshold times
 * penalty when a finished run is censored. The threshold is either a fixed number or is looked up
 * for each run under penaltySemantic in the request's scenario, its configuration, or the run's
 * output, according to ThresholdSource. isCensored compares the superclass's raw value with that
 * threshold, evaluate applies the penalty, and getEvaluation reports the result together with its
 * certainty and cap. buildSpec writes exactly one of the two threshold forms, and parseSpec reads
 * it back by checking which form is present.
 */
package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class PenalizedSemanticAlgorithmRunEvaluator extends SemanticAlgorithmRunEvaluator
{

    /**
     * Tells getThreshold where to find the threshold when no fixed one was given.
     */
    public enum ThresholdSource { SCENARIO, CONFIGURATION, OUTPUT};

    private final String penaltySemantic;
    private final double penalty;
    /**
     * Null exactly when a source-based constructor was used; getThreshold then looks the value up
     * instead.
     */
    private final Double threshold;
    private final ThresholdSource source;
    
    /**
     * Defaults the error case to the run's last output under the same semantic and makes missing
     * values evaluate to null.
     */
    public PenalizedSemanticAlgorithmRunEvaluator(String semantic, ThresholdSource source, String thresholdSemantic, double penalty, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase ) {
        this(semantic, source, thresholdSemantic, penalty, new LastOutputEvaluator(semantic,null), terminatedCase, unfinishedCase, ConstantEvaluator.RETURN_NULL);
    }
    
    public PenalizedSemanticAlgorithmRunEvaluator(String semantic, ThresholdSource source, String thresholdSemantic, double penalty, Evaluator<AlgorithmRun> errorCase, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase , Evaluator<AlgorithmRun> missingCase) {
        super(semantic, errorCase, terminatedCase, unfinishedCase, missingCase );
        this.penaltySemantic = thresholdSemantic;
        this.penalty = penalty;
        this.threshold = null;
        this.source = source;
    }
    
    public PenalizedSemanticAlgorithmRunEvaluator(String semantic, double threshold, double penalty, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase )
    {
        this(semantic, threshold, penalty, new LastOutputEvaluator(semantic, null), terminatedCase, unfinishedCase, ConstantEvaluator.RETURN_NULL);
    }
    
    public PenalizedSemanticAlgorithmRunEvaluator(String semantic, double threshold, double penalty, Evaluator<AlgorithmRun> errorCase, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase , Evaluator<AlgorithmRun> missingCase) {
        super(semantic, errorCase, terminatedCase, unfinishedCase, missingCase );
        penaltySemantic = null;
        this.penalty = penalty;
        this.threshold = threshold;
        this.source = null;
    }

    

    @Override
    public Double evaluate(AlgorithmRun t)
    {
        final Double status = t.getStatus();
        // Terminated and unfinished runs are never penalized here; their cost comes from the
        // superclass.
        if(AlgorithmRun.RunStatus.isTerminated(status) || !AlgorithmRun.RunStatus.isFinished(status))
        {
            return super.evaluate(t);
        } else
        {
            // A finished but censored run costs threshold times penalty, for example 0.2 times 10
            // gives 2.
            if (isCensored(t)) return getThreshold(t) * penalty;
        }
        return super.evaluate(t);
        
    }
    
    
    @Override
    public JSONObject buildSpec()
    {
        JSONObject spec = super.buildSpec();
        // Writes either penaltySource and penaltySemantic or threshold, never both, matching the
        // branch test in parseSpec.
        if(source != null)
        {
            spec.put("penaltySource", source);
            spec.put("penaltySemantic", penaltySemantic);
        } else
        {
            spec.put("threshold", threshold);
        }
        spec.put("penalty", penalty);

        return spec;
    }

    public static PenalizedSemanticAlgorithmRunEvaluator parseSpec(String spec)
    {
        JSONObject json = JsonSerializable.JsonHelper.readSpecStub(PenalizedSemanticAlgorithmRunEvaluator.class, spec);
        // A spec without a semantic key produces an evaluator whose semantic is null.
        String semantic =  json.containsKey("semantic") ? json.getString("semantic") : null;
        double penalty = json.getDouble("penalty");
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> terminatedCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("terminatedCase"));
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> unfinishedCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("unfinishedCase"));

        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> errorCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("errorCase"));
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> missingCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("missingCase"));


        if(json.containsKey("threshold"))
        {
            Double threshold = json.getDouble("threshold");
            return new PenalizedSemanticAlgorithmRunEvaluator(semantic, threshold, penalty, errorCase, terminatedCase, unfinishedCase, missingCase);

        } else
        {

            String penaltySemantic = json.getString("penaltySemantic");
            ThresholdSource source = ThresholdSource.valueOf(json.getString("penaltySource"));
            return new PenalizedSemanticAlgorithmRunEvaluator(semantic, source, penaltySemantic, penalty, errorCase, terminatedCase, unfinishedCase, missingCase);
        }
       
    }

    /**
     * Throws IllegalArgumentException when the looked-up value is null or not a Number, so
     * evaluate, isCensored, getEvaluation and getDomain can all throw for a request that lacks the
     * threshold.
     */
    protected double getThreshold(AlgorithmRun t)
    {
        if(threshold != null)
        {
            return threshold;
        }
        Object thresh=null;
        
        AlgorithmRunRequest request = t.getAlgorithmRunRequest();
        switch(source)
        {
            case SCENARIO:
                thresh = request.getScenarioValue(penaltySemantic);
                break;
            case CONFIGURATION:
                thresh = request.getConfigurationValue(penaltySemantic);
                break;
            case OUTPUT:
                thresh = t.getLastOutputValueOnly(penaltySemantic);
                break;
            default:
                throw new IllegalArgumentException(source + " not supported.");
        }
        
        if(thresh != null && thresh instanceof Number)
        {
            return ((Number) thresh).doubleValue();
        } else
        {
            throw new IllegalArgumentException(penaltySemantic + " value " + thresh + " not supported.");
        }
        
       
    }
    
    /**
     * The cost is capped at the threshold, under the semantic the threshold is looked up by.
     */
    @Override
    public Evaluation getEvaluation(AlgorithmRun t)
    {
        // With a fixed threshold there is no semantic to key it by, so the caps map stays empty.
        Map<String, Number> caps = new HashMap<String, Number>();
        if(penaltySemantic != null) caps.put(penaltySemantic, getThreshold(t));
        return new Evaluation(evaluate(t), isCensored(t) ? Evaluation.Certainty.CENSORED : Evaluation.Certainty.CERTAIN, caps);
    }

    public String getPenaltySemantic() {
        return penaltySemantic;
    }
    
    public Double getThreshold() {
        return threshold;
    }
    
    public ThresholdSource getThresholdSource() {
        return source;
    }
    
    @Override
    public boolean isCensored(AlgorithmRun r)
    {
        // Anything the superclass already treats as censored stays censored.
        if(super.isCensored(r))
        {
            return true;
        }
        
        
        // Calls super.evaluate rather than evaluate, since evaluate itself calls isCensored and
        // would recurse; this compares the raw value, not the penalized one.
        Double v = super.evaluate(r);
        double limit = getThreshold(r);
        
        // A null value counts as censored; the comparison is strict, so a value equal to the limit
        // is not censored.
        if(v == null || v > limit)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    
 
    
    @Override
    public String toFullSpec()
    {
        return toSpec();
    }


    /**
     * Upper bound is the largest possible cost, threshold times penalty, and it is closed; the
     * lower bound comes from the superclass domain.
     */
    @Override
    public NumericalDomain<?> getDomain(AlgorithmRun t)
    {
        final NumericalDomain<?> domain = super.getDomain(t);
        Double max;
        max = getThreshold(t) * penalty;
        
        // Stays integer only if the superclass domain is integer and the product is whole: 2.0
        // times 10 gives IntegerDomain up to 20, while 0.25 times 10 gives 2.5 and falls back to
        // RealDomain.
        if(domain instanceof IntegerDomain && max - max.intValue() == 0)
        {
            return new IntegerDomain(domain.getLowerBound().intValue(), max.intValue());
        } else
        {
            return new RealDomain(domain.getLowerBound().doubleValue(), max.doubleValue(), domain.isLowerOpen(), true);
        }
        
    }
    /**
     * Static entry point that parses through this class's parseSpec.
     */
    public static SemanticAlgorithmRunEvaluator fromSpec(String spec)
    {
        return parseSpec(spec);
    }

}
