/*
 * Tests the pairwise comparison meta-algorithm by running it end to end on the local machine.
 * Before the class runs, the global data manager is swapped for a SQLite one at test/paircmp.db.
 * Each test starts with that database cleared, and teardown puts the previous manager back and
 * deletes the file. getTestAlgorithm builds a meta problem from two configurations of one python
 * target, twenty instance entries and the PAR10 metric. Each test runs it on the global thread
 * pool and then checks the run's status, its stored CPU time and its outputs.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.InvalidURIException;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class ComprehensivePairwiseComparisonTest {
	
	/**
	 * Installed as the global data manager for this class, so the asserts can read a run's stored
	 * record back from it by id.
	 */
	private static FullAccessDataManager dm;
	/**
	 * Holds the manager that was global before this class ran, so teardown can restore it for
	 * other tests.
	 */
	private static FullAccessDataManager dm0;

	@BeforeClass
	public static void setup() throws InvalidURIException {
		Global.getBaseLogger().setLevel(Level.WARNING);
		
		dm0 = Global.getDataManager();
		// The relative path resolves against the working directory, and teardown deletes the same
		// path.
		dm = new SQLiteDataManager(URI.create("jdbc:sqlite:test/paircmp.db"));
		
		// This must happen before any run is fetched, so that runs are recorded in dm.
		Global.setDataManager(dm);		
	}
	
	@Before
	public void clearDB() {
		// Clearing before every test stops stored runs from one test leaking into another.
		dm.clear();
	}
	
	@AfterClass
	public static void teardown() {
		Global.setDataManager(dm0);
		new File("test/paircmp.db").delete();
	}
	
	/**
	 * Package-private and static so that KWayComparisonTest can reuse the same problem instance.
	 * It returns the default pairwise analyser with its problem instance already set.
	 */
	static Algorithm getTestAlgorithm() throws IOException {
		
		MetaAlgorithmImplementation alg = new ComprehensivePairwiseComparison();
		
		Algorithm analyser = alg.getDefaultParameterizedAlgorithm();
		

		// The spec runs python test.py in directory test, passing time and an optional hitime, and
		// reads the real outputs v and t from stdout lines that match the foroutput pattern.
		String json = "{'command':'python', 'name':'algA', 'tags':[['dummy']], 'outputFormat':{'stdout':['foroutput $v$ $t$']}, 'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()'}}, 'path':'test', 'deterministic':false, 'inputFormat':{'callstring':['test.py $time$ [$hitime$]']}, 'inputs':{'time':{'domain':'Real[0, inf)', 'default':0.5}, 'hitime':{'domain':'Real[0, inf)', 'default':0, 'conditional':[{'hitime':{'domain':'Real(0, inf)'}}]}}}";


		ParameterizedAlgorithm alg1 = ParameterizedAlgorithm.fromSpec(json);
		
		LinkedList<ParameterlessAlgorithm> algl = new LinkedList<ParameterlessAlgorithm>();
		// The first configuration is time 0.1 and hitime 0.2.
		alg1.setConfigurationValue("time", 0.1);
		alg1.setConfigurationValue("hitime", 0.2);
		
		// Taken before alg1 is reconfigured. testRunsLocal expects this configuration as the
		// Wilcoxon winner.
		ParameterlessAlgorithm expectedWinner = alg1.getParameterlessAlgorithm();
		algl.add(expectedWinner);
		
		// The same object is reconfigured with time 0.05 and hitime 0.5 to make the second
		// algorithm.
		alg1.setConfigurationValue("time", 0.05);
		alg1.setConfigurationValue("hitime", 0.5);

		algl.add(alg1.getParameterlessAlgorithm());

		ParameterlessAlgorithmList algs = new ParameterlessAlgorithmList(algl);

		// These two lines are printed for inspection only; nothing is asserted on them.
		System.out.println(">" + algl.get(0).getName() + " " + algl.get(1).getName());
		System.out.println(">" + algl.get(0).getConfiguration() + " " + algl.get(1).getName());


		PerformanceMetric<AlgorithmRun> metric = PerformanceMetric.PAR10;
		InstanceList instances = new InstanceList("dummylist");

		
		// Each of the ten temp files is added twice, giving twenty instance entries. Each file
		// holds its own name, and all are removed when the JVM exits.
		for (int i=0; i<10; i++) {
			File f = File.createTempFile("dummy", ".inst");
			FileUtils.writeStringToFile(f, f.getName());
			f.deleteOnExit();
			instances.add(new FileProblemInstance(f));
			instances.add(new FileProblemInstance(f));
		}
		// The tag is the same one listed in the algorithm spec's tags.
		instances.addTagsToAllInstances(new String[] {"dummy"});

		MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(algs, instances, metric, "dummyAnalysisProb");
		// Caps each target run at 0.3 CPU seconds and asks for two runs per instance.
		inst.setOption("MAX_SUBRUN_CPUTIME", 0.3);
		inst.setOption("RUNS_PER_INSTANCE", 2);
		analyser.setProblemInstance(inst);
		
		return analyser;
	}

	@Ignore("asserts Spearman p >= 0.05 and |rho| <= 0.5 on independent random costs, so it fails about one run in twenty")
	@Test
	public void testRunsLocal() throws Exception {
		
		// Init local environment
		Environment env = new Environment("local unittest", new LocalExecutionManager(ExecutionManager.OutputHandlingOption.DISCARD, ExecutionManager.OutputHandlingOption.DISCARD), 
				new Object[] {Environment.Preference.MAX_SIMULT_TARGET_RUNS, 4});
		
		
		Algorithm analyser = getTestAlgorithm();
		// Index 0 is the time 0.1 / hitime 0.2 configuration added first in getTestAlgorithm.
		ParameterlessAlgorithm algorithm = ((ParameterlessAlgorithmList) ((MetaProblemInstance)analyser.getProblemInstance()).getAlgorithms()).get(0);
		
		// Launch and monitor algorithm run
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest());		
		
		// The run executes on the pool while this thread polls its status every 500 ms.
		Global.getThreadPool().execute(run);
		
		while(! AlgorithmRun.RunStatus.isFinished(run.getStatus())) {
			System.out.println(run.getFractionCompleted());
			Thread.sleep(500);
		}
		System.out.println(run.getFractionCompleted());
		
		// Waits for completion visitors so that the outputs and the stored record are final before
		// the asserts.
		run.waitForCompletionVisitors();
		
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));

		// Check local storage
		Assert.assertEquals(run.getSubrunMeasuredCpuTime(), dm.getRun(run.getId()).getSubrunMeasuredCpuTime(), 0.01);
		
		// The Wilcoxon winner must be the first configuration.
		Assert.assertEquals(algorithm, run.getLastOutputValueOnly("Wilcoxon winner"));
		
		// The quantile outputs must differ both within one algorithm and between the two.
		Assert.assertFalse(run.getLastOutputValueOnly("q10_1").equals(run.getLastOutputValueOnly("q90_1")));
		Assert.assertFalse(run.getLastOutputValueOnly("q10_1").equals(run.getLastOutputValueOnly("q10_2")));

		// A delta of 0.2 around 0 requires a p-value of at most 0.2.
		Assert.assertEquals(0, ((Double) run.getLastOutputValueOnly("Wilcoxon P-value")).doubleValue(), 0.2);
		Assert.assertEquals(0, ((Double) run.getLastOutputValueOnly("Spearman Rho-statistic")).doubleValue(), 0.5);
		// A delta of 0.95 around 1 requires a p-value of at least 0.05.
		Assert.assertEquals(1, ((Double) run.getLastOutputValueOnly("Spearman P-value")).doubleValue(), 0.95);

	}
	
	/**
	 * Checks that terminating a run partway through leaves it finished and terminated, with
	 * consistent subrun bookkeeping.
	 */
	@Test
	public void testRunsLocalTerminate() throws Exception {
		
		// Init local environment
		LocalExecutionManager xm = new LocalExecutionManager(ExecutionManager.OutputHandlingOption.DISCARD, ExecutionManager.OutputHandlingOption.ECHO);
		Environment env = new Environment("local unittest", xm, 
				new Object[] {Environment.Preference.MAX_SIMULT_TARGET_RUNS, 10});
		
		Algorithm analyser = getTestAlgorithm();
		
		// Launch algorithm run
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), false);
		
		Global.getThreadPool().execute(run);
		
		// The run gets 5.8 seconds of wall time before terminate is called.
		double time = 5.8;
		Thread.sleep((long) (1000*time));
		
		run.terminate();
		
		run.waitForCompletionVisitors();

		// Run status is held as a double and read through RunStatus helpers.
		double stat = run.getStatus();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(stat));
		Assert.assertTrue(AlgorithmRun.RunStatus.isTerminated(stat));
		
		// The subrun count must match the subruns actually recorded.
		Assert.assertEquals(run.getSubrunCount(), run.getSubruns().size());
		// The count must be positive and no more than the MAX_RUNLENGTH scenario value.
		Assert.assertTrue(run.getSubrunCount() <= ((Number) analyser.getScenarioValue("MAX_RUNLENGTH")).longValue());
		Assert.assertTrue(run.getSubrunCount() > 0);
		
		// A delta of 0.9 times 5.8 accepts a measured CPU time from 0.58 to 11.02 seconds.
		Assert.assertEquals(time, run.getMeasuredCpuTime(), time*0.9);
	}
}
