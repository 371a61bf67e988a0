/*
 * Checks MaxTimeAlgorithmRunEvaluator against real external runs whose CPU-time cap comes from the
 * MAX_CPUTIME scenario value. The constructor sets the evaluator fields the inherited tests use,
 * with penalty 10 throughout. testDoesMax runs the same algorithm under several time and cap
 * settings and compares each cost with cap times 10 when censored, or with the uncensored value
 * otherwise.
 */
package ca.ubc.cs.beta.hal.problems.metrics;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.ExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class MaxTimeAlgorithmRunEvaluatorTest extends PenalizedSemanticAlgorithmRunEvaluatorTest
{

    public MaxTimeAlgorithmRunEvaluatorTest()
    {
        // The three-argument constructor takes penalty 10 and reads the threshold from the run's
        // MAX_CPUTIME scenario value; evX shares this same instance.
        evNulls = new MaxTimeAlgorithmRunEvaluator(10, ConstantEvaluator.RETURN_NULL, ConstantEvaluator.RETURN_NULL);
        evX = evNulls;
        
        // Same penalty, but terminated and unfinished runs are scored by their measured runtime.
        evRLO = new MaxTimeAlgorithmRunEvaluator(10, RuntimeEvaluator.JUST_MEASURED, RuntimeEvaluator.JUST_MEASURED);


    }
    
    
    @Test
    public void testDoesMax() throws Exception
    {
        // The time input is passed on the command line, the captime input carries MAX_CPUTIME
        // semantics, and the stdout token after foroutput is parsed as output x with CPUTIME
        // semantics.
        String json = "{'tags':[['external']], 'command':'java', 'outputFormat':{'stdout':['foroutput $x$']}, 'inputFormat':{'callstring':['-classpath target/classes ca.ubc.cs.beta.hal.utils.Py $time$']}, 'inputs':{'time':{'domain':'Real[0, inf)'}, 'captime':{'semantics':'MAX_CPUTIME'}}, 'outputs':{'x':{'domain':'Real()', 'semantics':'CPUTIME'}}}";
        ParameterizedAlgorithm algorithm = ParameterizedAlgorithm.fromSpec(json);
        algorithm.setProblemInstance(new FileProblemInstance(new File("test/t1/dummy")));
        AlgorithmRun run;

        
        
        
        algorithm.setConfigurationValue("time", 0.5);
        algorithm.setScenarioValue("MAX_CPUTIME", .2);
        run = (ExternalAlgorithmRun) env.fetchRun(algorithm.getAlgorithmRunRequest(), null);

        // The run is started on the shared thread pool, and the test waits on it so the evaluator
        // sees its completed state.
        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        // Censored with cap 0.2, so the cost is 0.2 times 10, which is 2.
        Assert.assertEquals(2, evNulls.evaluate(run),0);
        Assert.assertEquals(true, evNulls.isCensored(run));


        
        algorithm.setConfigurationValue("time", 0.5);
        algorithm.setScenarioValue("MAX_CPUTIME", .8);
        run = (ExternalAlgorithmRun) env.fetchRun(algorithm.getAlgorithmRunRequest(), null);

        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        // The test expects CPU time to reach the 0.8 cap, giving 0.8 times 10, which is 8.
        Assert.assertEquals(8, evNulls.evaluate(run),0);
        Assert.assertEquals(true, evNulls.isCensored(run));
        
        
        
        algorithm.setConfigurationValue("time", 0.1);
        algorithm.setScenarioValue("MAX_CPUTIME", 2.0);
        run = (ExternalAlgorithmRun) env.fetchRun(algorithm.getAlgorithmRunRequest(), null);

        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        // Expects exactly 1, well below the penalized 2.0 times 10, which is 20, so the run is not
        // penalized.
        Assert.assertEquals(1, evNulls.evaluate(run),0);
    
        algorithm.setConfigurationValue("time", 1.5);
        algorithm.setScenarioValue("MAX_CPUTIME", 2.0);
        run = (ExternalAlgorithmRun) env.fetchRun(algorithm.getAlgorithmRunRequest(), null);


        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        // Tolerance 0.5 allows any cost from 1.5 to 2.5, again far below the penalized 20.
        Assert.assertEquals(2, evNulls.evaluate(run),.5);
 
    }
}
