/*
 * Runs the inherited tests against two SSHExecutionManagers that both connect to localhost at the
 * current working directory, one echoing output and one retaining it. A static initializer sets
 * the shared echoJson prefix to a java callstring that runs the Echo utility over SSH. Three tests
 * are overridden because output arrives through the SSH session, for example with a start marker
 * ahead of the program's own stdout.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.ExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.net.URI;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSHExecutionManagerTest extends ExecutionManagerTest {

	static ExecutionManager ex;
	static ExecutionManager ex2;
	/**
	 * getRawPath keeps the working directory's path percent-encoded, so characters such as spaces
	 * stay escaped and URI.create accepts the string.
	 */
	static URI uri = URI.create("ssh://localhost/"+(new File(".")).getAbsoluteFile().toURI().getRawPath());
	
	static
	{
		// Runs when the class loads, before the @BeforeClass method and any test, and writes the
		// base class's static field.
		echoJson="{'tags':[['external']], 'command':'java',"+
				" 'inputFormat':{'callstring':['-classpath bin:lib/commons-lang-2.4.jar ca.ubc.cs.beta.hal.utils.Echo";
	}
	@BeforeClass
	public static void testSSHExecutionManager()
	{
		 // Runs once before the tests and builds both managers on the same uri, differing only in
		 // ECHO versus RETAIN output handling.
		 ex = new SSHExecutionManager(uri,ExternalAlgorithmRun.OutputHandlingOption.ECHO,ExternalAlgorithmRun.OutputHandlingOption.ECHO);
		 ex2 = new SSHExecutionManager(uri,ExternalAlgorithmRun.OutputHandlingOption.RETAIN,ExternalAlgorithmRun.OutputHandlingOption.RETAIN);
	}

	@Override
	protected ExecutionManager getEx() {
		return ex;
	}

	@Override
	protected ExecutionManager getExRetainOutput() {
		return ex2;
	}

	@Override
	@Test
	public void testGetRawOutput() throws InterruptedException {
		// With number -0.2, Echo receives the quoted "foroutput -0.2  " (two trailing spaces),
		// then blah, then "a b". The joined line therefore has three spaces before blah, which the
		// assertion below expects.
		String json =echoJson+" \"foroutput $number$  \" blah \"a b\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, 'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c=ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number",-0.2);
		// Uses the retaining manager because getRawOutput needs the full stdout kept after the run
		// ends.
		ExternalAlgorithmRun ar = (ExternalAlgorithmRun) getExRetainOutput().fetchRun(c.getAlgorithmRunRequest(),null);
		Global.getThreadPool().execute(ar);
		ar.waitFor();
		// Raw stdout holds a HAL_SSH_STARTING marker line before the program output, so the check
		// uses endsWith instead of equality.
		Assert.assertTrue(ar.getRawOutput("stdout").endsWith("HAL_SSH_STARTING\nforoutput -0.2   blah a b\n"));
	}

	@Override
	@Test
	public void testProgressUpdating() throws Exception
	{
		// The callstring prints "foroutput 0 0", pauses half a second, then prints "foroutput 1
		// 0.02". The pattern 'foroutput $result$ $time$' therefore yields result 0 then 1, and CPU
		// time 0 then 0.02.
		String json = echoJson+" -n foroutput 0 0 feforoutput;sleep 0.5; echo foroutput 1 0.02']}, 'inputs':{'script':{'semantics':'INSTANCE_FILE'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'time':{semantics='CPUTIME'}}, 'outputFormat':{'stdout':['foroutput $result$ $time$']}}";
		ParameterizedAlgorithm c=ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setProblemInstance(new FileProblemInstance(new File("test/test.py")));
		AlgorithmRun ar = getEx().fetchRun(c.getAlgorithmRunRequest(),null);
		Global.getThreadPool().execute(ar);
		
		// busy-wait until the first progress output arrives
		Object out = null;
		// Spins with no pause until the first line has been parsed into result; it only exits once
		// a value is present.
		while(out == null)
			out = ar.getLastOutputValueOnly("result");
		Assert.assertEquals(0.0, ((Double) out).doubleValue(), 1e-6);
		Assert.assertEquals(0.0, ((Number) ar.getLastOutputValueOnly("CPUTIME")).doubleValue(), 1e-6);
		
		// After the run ends, the last values come from the second line: result 1.0 and CPU time
		// 0.02.
		ar.waitFor();
		Assert.assertEquals(1.0, ((Double) ar.getLastOutputValueOnly("result")).doubleValue(), 1e-6);
		Assert.assertEquals(0.02, ((Number) ar.getLastOutputValueOnly("CPUTIME")).doubleValue(), 1e-6);
	}
	
	@Override
	@Test
	public void testGetParsedMultilineOutput() throws InterruptedException
	{
		// The commands print foroutput, -0.2 and blah on separate lines, so the pattern must span
		// a newline to capture the value on the line after foroutput.
		String json = echoJson+" foroutput;echo $number$;echo blah']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, 'outputFormat':{'stdout':['foroutput\\n$result$']}}";
		ParameterizedAlgorithm c=ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number",-0.2);
		AlgorithmRun ar = getEx().fetchRun(c.getAlgorithmRunRequest(),null);
		Global.getThreadPool().execute(ar);
		
		ar.waitFor();
	

		Assert.assertEquals(-0.2, ((Double) ar.getOutput("result").get(0).getValue()).doubleValue(), 1e-6);
	}
}
