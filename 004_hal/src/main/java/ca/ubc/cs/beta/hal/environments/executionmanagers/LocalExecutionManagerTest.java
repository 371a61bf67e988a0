/*
 * Runs the inherited tests against two LocalExecutionManagers built once before the class, one
 * echoing output and one retaining it. It adds a concurrency test in which 50 pool tasks each
 * fetch a non-HAL run from the same algorithm, start it, and have another pool task report fake
 * final output 100 ms later. Each task then waits for the run and checks the parsed result and the
 * CPU time derived from the fake stderr.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.ExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.NonHALAlgorithmRun;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.RunnableT;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalExecutionManagerTest extends ExecutionManagerTest {

	static ExecutionManager ex;
	static ExecutionManager ex2;
	@BeforeClass
	public static void setup() throws Exception
	{
		 // Both output handling options are set to ECHO here and to RETAIN for ex2, matching the
		 // two managers the base class asks for.
		 ex = new LocalExecutionManager(ExternalAlgorithmRun.OutputHandlingOption.ECHO,ExternalAlgorithmRun.OutputHandlingOption.ECHO);
		 ex2 = new LocalExecutionManager(ExternalAlgorithmRun.OutputHandlingOption.RETAIN,ExternalAlgorithmRun.OutputHandlingOption.RETAIN);
	}

	@Override
	protected ExecutionManager getEx() {
		return ex;
	}

	@Override
	protected ExecutionManager getExRetainOutput() {
		return ex2;
	}

	
	@Test
	public void testNonhalGetParsedOutputValueReal() throws InterruptedException, IOException
	{
		// The outputFormat pattern 'foroutput $result$' pulls the value that follows "foroutput"
		// on a stdout line into the real-valued output result.
		String json ="{'command':'java', 'tags':[['external']], 'inputFormat':{'callstring':['-classpath bin ca.ubc.cs.beta.hal.utils.Echo "+
		"\"blah \\n foroutput $number$ \\n blah\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
		+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, 'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c=ParameterizedAlgorithm.fromSpec(json);
		c.setConfigurationValue("number",-0.2);
		c.setProblemInstance(new FileProblemInstance(new File("test/t1/dummy")));		
		
		 final Map<String, String> fakeout = new HashMap<String, String>();
		 // The middle line "foroutput -0.2" matches the stdout pattern, so result parses to -0.2
		 // even though the algorithm never runs.
		 fakeout.put("stdout","blah \n foroutput -0.2 \n blah");
		 // Timing lines in stderr feed the measured CPU time: user 0.1 plus sys 0.2 gives the 0.3
		 // checked below, while real 0.75 is not counted.
		 fakeout.put("stderr","real 0.75\nuser 0.1\nsys 0.2\n");
		 
		 // Every instance shares the one configured algorithm c, but each calls
		 // getAlgorithmRunRequest for its own request and run.
		 class T extends RunnableT
		 {
			

			@Override
			public void innerrun()
			{
				
				AlgorithmRunRequest arr = c.getAlgorithmRunRequest();
				// The cast on the next statement depends on this flag: fetchRun must return a
				// NonHALAlgorithmRun for the request, or a ClassCastException ends that task.
				arr.setHalRunnable(false);
				arr.setEnforceMaxTime(false);
				 final NonHALAlgorithmRun ar = (NonHALAlgorithmRun) getEx().fetchRun(arr,null);
				
				Global.getThreadPool().execute(ar);
				ar.reportStarted(-1);
				
				// report the fake output after a short delay
				Global.getThreadPool().execute(new  RunnableT(){

					@Override
					public void innerrun() {
						try{
						// The 100 ms delay lets the run reach its waiting state before output
						// arrives; an interrupt is rethrown unchecked because innerrun declares no
						// exceptions.
						sleep(100);
						} catch(InterruptedException e){ throw new RuntimeException(e);}
						ar.reportFinalOutput(fakeout, 0);
					}
					
				});
				
				
				try {
					// waitFor blocks until the fake final output has been reported, so the
					// assertions below see parsed values.
					ar.waitFor();
				} catch (InterruptedException e) {
					
					throw new RuntimeException(e);
				}
			
				Assert.assertEquals(-0.2, ar.getOutput("result").get(0).getValue());
				// Only one matching line exists, so the last reported value and the first value of
				// the trajectory must be the same.
				Assert.assertEquals(ar.getLastOutputValueOnly("result"), ar.getOutput("result").get(0).getValue());
				
				
				
				Assert.assertEquals(0.3, ar.getMeasuredCpuTime(),0.001);
				
				
				
				
			}
			 
		 }
		 
		// Fifty concurrent tasks exercise the manager and shared algorithm from many threads at
		// once.
		int n = 50;
		RunnableT[] threads = new RunnableT[n];
		
		for(int i = 0; i < n; i++)
			threads[i] = new T();
		
		for(RunnableT t : threads)
			Global.getThreadPool().execute(t);
		
		// join blocks until each task's innerrun, including its assertions, has finished.
		for(RunnableT t: threads)
			t.join();
		
		Thread.sleep(1000);
	}
}
