/*
 * Tests the k-way comparison meta-algorithm with the same fixture as the pairwise test. A SQLite
 * data manager at test/kcmp.db is made global before the class runs, is cleared before each test,
 * and is replaced by the earlier manager and deleted afterwards. The single test borrows the
 * pairwise test's problem instance, runs the analyser locally to completion, checks the stored
 * subrun CPU time and prints the final output.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.InvalidURIException;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KWayComparisonTest {
		
	/**
	 * Receives every run of this class, so stored records can be compared with the live run.
	 */
	private static FullAccessDataManager dm;
	/**
	 * Restored in teardown so later tests see the original global manager.
	 */
	private static FullAccessDataManager dm0;

	@BeforeClass
	public static void setup() throws InvalidURIException {
		Global.getBaseLogger().setLevel(Level.WARNING);
		
		dm0 = Global.getDataManager();
		dm = new SQLiteDataManager(URI.create("jdbc:sqlite:test/kcmp.db"));
		
		Global.setDataManager(dm);		
	}
	
	@Before
	public void clearDB() {
		// Reset before each test so stored runs from other tests cannot match.
		dm.clear();
	}
	
	@AfterClass
	public static void teardown() {
		Global.setDataManager(dm0);
		new File("test/kcmp.db").delete();
	}
	
	@Test
	public void testRunsLocal() throws Exception {
		
		// Init local environment
		Environment env = new Environment("local unittest", new LocalExecutionManager(ExecutionManager.OutputHandlingOption.DISCARD, ExecutionManager.OutputHandlingOption.DISCARD), 
				new Object[] {Environment.Preference.MAX_SIMULT_TARGET_RUNS, 4});
		
		
		// Used only to build the two-algorithm, twenty-entry PAR10 problem instance.
		Algorithm analyser0 = ComprehensivePairwiseComparisonTest.getTestAlgorithm();
		Algorithm analyser = new KWayComparison().getDefaultParameterizedAlgorithm();
		
		analyser.setProblemInstance(analyser0.getProblemInstance());
		// Set to 1.0 as a double, the minimum interval between output updates.
		analyser.setScenarioValue("minOutputInterval", 1.);
		
		// Launch and monitor algorithm run
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest());		
		
		Global.getThreadPool().execute(run);
		
		while(! AlgorithmRun.RunStatus.isFinished(run.getStatus())) {
			System.out.println(run.getFractionCompleted());
			Thread.sleep(500);
		}
		System.out.println(run.getFractionCompleted());
		
		// Waits for completion visitors so that the stored record is written before it is read
		// back.
		run.waitForCompletionVisitors();
		
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));

		// Check local storage
		Assert.assertEquals(run.getSubrunMeasuredCpuTime(), dm.getRun(run.getId()).getSubrunMeasuredCpuTime(), 0.01);
		
		// The final output is only printed; no comparison result is asserted.
		System.out.println(run.getLastOutput());

	}
}
