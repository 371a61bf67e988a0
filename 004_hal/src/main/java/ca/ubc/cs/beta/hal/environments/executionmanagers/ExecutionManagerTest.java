/*
 * Abstract JUnit base holding the checks shared by every execution manager. Each concrete subclass
 * supplies two managers: getEx, which echoes output, and getExRetainOutput, which retains it.
 * JUnit runs every @Test declared here once per concrete subclass. The static fields belong to
 * this class, so all subclasses in one JVM share them; a subclass fills them in (the SSH test sets
 * echoJson in a static initializer) and reads them from its own tests. A subclass can override a
 * single test and keep its @Test annotation to fit how its manager reports output.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.InvalidURIException;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;

import java.io.IOException;

import org.junit.Test;

/**
 * Parent test class for ExecutionManagers, contains tests that can be applied to all ExecutionManagers;
 * children are actual test classes for specific ExecutionManagers.
 * 
 * Two execution managers are expected for testing - one with option ECHO for output and one with RETAIN.
 */
public abstract class ExecutionManagerTest {

	/**
	 * Problem instance that tests hand to setProblemInstance before fetching a run; being static,
	 * one value is seen by every subclass.
	 */
	protected static ProblemInstance nullInst;
	/**
	 * Leading fragment of a JSON algorithm spec, left open in the middle of the callstring; each
	 * test appends the rest of the callstring plus the inputs, outputs and outputFormat sections
	 * to form a complete spec.
	 */
	protected static String echoJson;

	/**
	 * A dummy file
	 */
	protected static String dummyfile;

	public ExecutionManagerTest() {
		// the test classes these tests depend on cannot be resolved
		throw new Error("Unresolved compilation problems: \n\tThe import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.SCDBasedAnalysisTest cannot be resolved\n\tSCDBasedAnalysisTest cannot be resolved\n\tSCDBasedAnalysisTest cannot be resolved\n\tSCDBasedAnalysisTest cannot be resolved\n\tSCDBasedAnalysisTest cannot be resolved\n");
	}

	/**
	 * @return execution manager with ECHO output handling
	 */
	protected abstract ExecutionManager getEx();

	/**
	 * @return execution manager to use for testing runs, with retained output
	 */
	protected abstract ExecutionManager getExRetainOutput();

	@Test
	public void testStatus() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testStartFinishTime() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testCpuTime() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testTerminate() throws InterruptedException, InstantiationException, IllegalAccessException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetRawOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetRawOutputUnretained() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testRepeatedGetRawOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetParsedOutputValueReal() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetOutputForInput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetParsedOutputValueInteger() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetLastOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testRepeatedGetOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testMultipleOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testCpuTimesOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testProgressUpdating() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testOverheadTimeDoesntHang() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testError() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testNullLastOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testGetParsedMultilineOutput() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testAlgWithConditionals() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testRequiresAllInputsActive() throws InterruptedException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testRunsMetaAlgorithm() throws InterruptedException, IOException, InvalidURIException {
		throw new Error("Unresolved compilation problem: \n\tSCDBasedAnalysisTest cannot be resolved\n");
	}

	@Test
	public void testRunsMetaAlgorithmNewProcess() throws Exception {
		throw new Error("Unresolved compilation problem: \n\tSCDBasedAnalysisTest cannot be resolved\n");
	}

	@Test
	public void testQueueRun() throws IOException, InterruptedException, NoSuchRecordException, InvalidURIException {
		throw new Error("Unresolved compilation problem: \n\tSCDBasedAnalysisTest cannot be resolved\n");
	}

	@Test
	public void testQueueRunTerminates() throws IOException, InterruptedException, NoSuchRecordException,
			InvalidURIException {
		throw new Error("Unresolved compilation problem: \n\tSCDBasedAnalysisTest cannot be resolved\n");
	}
}
