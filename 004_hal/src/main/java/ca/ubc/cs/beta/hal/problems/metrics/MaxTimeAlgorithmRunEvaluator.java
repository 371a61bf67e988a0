/*
 * Scores an algorithm run by its CPU time, taking the larger of the measured CPU time and any
 * numeric CPUTIME output, and lets the superclass replace the cost of censored runs with threshold
 * times penalty. The threshold is either a fixed number or the run's MAX_CPUTIME scenario value,
 * depending on the constructor or spec form used. buildSpec and fromSpec round-trip the
 * configuration while leaving out the semantic fields this class always sets itself.
 */
package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import net.sf.json.JSONObject;

/**
 * Cost is the run's CPUTIME.
 *
 * For penalized, evaluates to some multiple of the cutoff if censored.
 *
 */
public class MaxTimeAlgorithmRunEvaluator extends PenalizedSemanticAlgorithmRunEvaluator
{

    /**
     * Reads the threshold from the scenario value MAX_CPUTIME at evaluation time, so each run is
     * judged against its own request's cap.
     */
    public MaxTimeAlgorithmRunEvaluator(double penalty, Evaluator<AlgorithmRun> errorCase, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase , Evaluator<AlgorithmRun> missingCase) {
        super("CPUTIME", ThresholdSource.SCENARIO, "MAX_CPUTIME",penalty, errorCase, terminatedCase, unfinishedCase, missingCase );
    }
    
    /**
     * Defaults the error case to RuntimeEvaluator.JUST_MAX and the missing case to
     * RuntimeEvaluator.JUST_MEASURED.
     */
    public MaxTimeAlgorithmRunEvaluator(double penalty, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase )
    {
        this(penalty, RuntimeEvaluator.JUST_MAX, terminatedCase, unfinishedCase, RuntimeEvaluator.JUST_MEASURED);
    }
    
    /**
     * Uses one fixed threshold for every run instead of the scenario lookup.
     */
    public MaxTimeAlgorithmRunEvaluator(double threshold, double penalty, Evaluator<AlgorithmRun> errorCase, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase , Evaluator<AlgorithmRun> missingCase) {
        super("CPUTIME", threshold,penalty, errorCase, terminatedCase, unfinishedCase, missingCase );
    }
    
    public MaxTimeAlgorithmRunEvaluator(double threshold, double penalty, Evaluator<AlgorithmRun> terminatedCase, Evaluator<AlgorithmRun> unfinishedCase )
    {
        this(threshold, penalty, RuntimeEvaluator.JUST_MAX, terminatedCase, unfinishedCase, RuntimeEvaluator.JUST_MEASURED);
    }

    
    @Override
    public Object getCoreEvaluation(AlgorithmRun t)
    {
        // the larger of the measured CPU time and the reported CPUTIME output
        Double cputime = t.getMeasuredCpuTime();
        Object lastOutput = t.hasOutputVariable("CPUTIME") ? t.getLastOutputValueOnly("CPUTIME") : null;
        return (lastOutput != null && lastOutput instanceof Number) ?  Math.max( cputime, ((Number) lastOutput).doubleValue()) : (cputime);
        

        
    }
    
    /**
     * Censors with >= where the superclass uses >, so a run whose CPU time equals the threshold
     * exactly (for example 2.0 against 2.0) counts as censored here.
     */
    @Override
    public boolean isCensored(AlgorithmRun t)
    {
        // A run that did not finish without error is censored regardless of its time.
        if(!AlgorithmRun.RunStatus.finishedWithoutError(t.getStatus()))
        {
            return true;
        } else if((Double) getCoreEvaluation(t) >= getThreshold(t))
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    
    /**
     * Drops the semantic and penalty-source keys because fromSpec always rebuilds them as CPUTIME
     * and SCENARIO/MAX_CPUTIME.
     */
    @Override
    public JSONObject buildSpec()
    {
        JSONObject json = super.buildSpec();
        json.remove("penaltySource");
        json.remove("penaltySemantic");
        json.remove("semantic");
        return json;
    } 

    public static MaxTimeAlgorithmRunEvaluator fromSpec(String spec)
    {
        JSONObject json = JsonSerializable.JsonHelper.readSpecStub(MaxTimeAlgorithmRunEvaluator.class, spec);
        double penalty = json.getDouble("penalty");
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> terminatedCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("terminatedCase"));
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> unfinishedCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("unfinishedCase"));

        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> errorCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("errorCase"));
        @SuppressWarnings("unchecked")
        Evaluator<AlgorithmRun> missingCase = (Evaluator<AlgorithmRun>) Misc.fromSpec(json.getString("missingCase"));


        // A threshold key means the spec was built with a fixed threshold; without it the
        // scenario-lookup constructor is used.
        if(json.containsKey("threshold"))
        {
            Double threshold = json.getDouble("threshold");
            return new MaxTimeAlgorithmRunEvaluator(threshold, penalty, errorCase, terminatedCase, unfinishedCase, missingCase);
        } else
        {
            return new MaxTimeAlgorithmRunEvaluator( penalty, errorCase, terminatedCase, unfinishedCase, missingCase);

        }
       
    }

    /**
     * Hides the superclass's static parseSpec, so parsing through this class yields a
     * MaxTimeAlgorithmRunEvaluator.
     */
    public static PenalizedSemanticAlgorithmRunEvaluator parseSpec(String spec)
    {
        return fromSpec(spec);
    }
    


}
