/*
 * Runs the SCD-based analysis meta-algorithm on a small generated problem and checks its status,
 * the size of its SCD plot and its CPU-time accounting. Class setup swaps the global data manager
 * for a SQLite one and lowers the log level, and class teardown restores both. Before each test
 * the database is cleared. Every test shares one static analyser from getTestAlgorithm, so a
 * scenario value changed in one test carries into later tests unless it is set back. Each test
 * fetches a run from an Environment, executes it on the global thread pool, waits for it or
 * terminates it, then asserts on the result.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.analysis.Plot;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.Environment.Preference;
import ca.ubc.cs.beta.hal.environments.ExecutionManager.OutputHandlingOption;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.ConnectionPooledSQLDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.InvalidURIException;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.SSHExecutionManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.BeforeClass;
import org.junit.Test;

public class SCDBasedAnalysisTest 
{

	/**
	 * Built once in setup and shared by all tests; the combine test changes one of its scenario
	 * values and must set it back.
	 */
	private static Algorithm analyser;
	
	/**
	 * Global logger level and data manager in place before setup, put back in shutdown.
	 */
	private static Level savedLevel;
	private static FullAccessDataManager savedDataManager;
	/**
	 * The tests cast this to ConnectionPooledSQLDataManager to poll its open connections, so it
	 * must remain an instance of that type.
	 */
	private static FullAccessDataManager dataManager;

	
	@Before
	public void clear()
	{
		// Empties the shared database before each test, so each test starts without data stored by
		// earlier tests.
		dataManager.clear();
	}
	
	@BeforeClass
	public static void setup() throws InvalidURIException
	{
		// The SQLite file path is relative to the working directory.
		dataManager = new SQLiteDataManager( URI.create("jdbc:sqlite:test/singcmp.db"));
		savedLevel= Global.getBaseLogger().getLevel();
		savedDataManager = Global.getDataManager();
		Global.getBaseLogger().setLevel(Level.WARNING);
		// The analyser is built while the earlier global data manager is still installed; the swap
		// follows on the next line.
		analyser = getTestAlgorithm();
		Global.setDataManager(dataManager);
	}
	
	@AfterClass
	public static void shutdown()
	{
		dataManager=null;
		Global.setDataManager(savedDataManager);
		Global.getBaseLogger().setLevel(savedLevel);

	}
	
	
	/**
	 * Wraps the default SCDBasedAnalysis configuration around one target algorithm, three
	 * temporary instance files each listed twice (six entries), PAR10 as the metric and two runs
	 * per instance.
	 */
	public static Algorithm getTestAlgorithm()
	{
		MetaAlgorithmImplementation alg = new SCDBasedAnalysis();
		ParameterizedAlgorithm defaultParameterizedAlgorithm = alg.getDefaultParameterizedAlgorithm();
		
		// The target is launched with java running ca.ubc.cs.beta.hal.utils.Py on $time$ and an
		// optional $hitime$, and its reals v and t are read from a stdout line of the form
		// "foroutput v t"; seed carries SEED semantics and the algorithm is marked
		// non-deterministic.
		String json = "{'command':'java', 'tags':[['dummy']], 'outputFormat':{'stdout':['foroutput $v$ $t$']}, 'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()'}}, 'name':'json1', 'deterministic':false, 'inputFormat':{'callstring':['-classpath target/classes ca.ubc.cs.beta.hal.utils.Py $time$ [$hitime$]']}, 'inputs':{'seed':{'domain':'Integer[1, inf)', 'default':1 ,'semantics':'SEED'}, 'time':{'domain':'Real[0, inf)', 'default':0.5}, 'hitime':{'domain':'Real[0, inf)', 'default':0}}}";
		ParameterizedAlgorithm alg1 = ParameterizedAlgorithm.fromSpec(json);
		alg1.setConfigurationValue("time", 0.5);
		alg1.setConfigurationValue("hitime", 0.5);

		// The list holds only this one target, fixed at time 0.5 and hitime 0.5.
		ParameterlessAlgorithmList algs = new ParameterlessAlgorithmList(new ParameterlessAlgorithm[]{alg1.getParameterlessAlgorithm()});
		PerformanceMetric<AlgorithmRun> metric = PerformanceMetric.PAR10;
		InstanceList instances = new InstanceList("dummylist");
		try
		{
			// The timestamp gives each call its own directory under the reference point.
			File instanceDir = new File(Global.getReferencePoint(), "tstinsts"+System.currentTimeMillis());
			// Java deletes on-exit files in reverse order of registration, so the files registered
			// later go first and the directory is empty when its own turn comes.
			instanceDir.deleteOnExit();
			FileUtils.forceMkdir(instanceDir);
			for  ( int i = 0; i < 3; ++i)
			{
				File f = File.createTempFile("dummy", ".inst", instanceDir);
				// Each file holds its own name, so the three files differ in content.
				FileUtils.writeStringToFile(f, f.getName());
				f.deleteOnExit();

				// each instance is added twice, so combining identical instances halves the count
				FileProblemInstance pi = new FileProblemInstance(f);
				instances.add(pi);
				instances.add(pi);	
			}
		} catch (IOException e)
		{
			// Wrapped as unchecked because this method declares no checked exceptions.
			throw new RuntimeException(e);
		}

		instances.addTagsToAllInstances(new String[] {"dummy", "exportable"});
		MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(algs, instances, metric, "dummyAnalysisProb");
		// Two runs per instance.
		inst.setOption("RUNS_PER_INSTANCE", 2);
		defaultParameterizedAlgorithm.setProblemInstance(inst);
		defaultParameterizedAlgorithm.setScenarioValue("minOutputInterval", 1);

		return defaultParameterizedAlgorithm;
		
	}

	
	@Test
	public void testRunsLocal() throws Exception
	{
		LocalExecutionManager executionManager = new LocalExecutionManager(OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		// At most two target runs at once.
		Environment env = new Environment("local unittest", executionManager, Preference.MAX_SIMULT_TARGET_RUNS, 2);
		
		
		// Passes false where the ignored new-process tests pass true.
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), false);
		Global.getThreadPool().execute(run);
		// Prints progress every 500 ms until the run reports a finished status.
		while(AlgorithmRun.RunStatus.isFinished(run.getStatus()) == false)
		{
			System.out.println(run.getFractionCompleted());
			Thread.sleep(500);
		}
		System.out.println(run.getFractionCompleted());

		// Still waits for the run after the loop, before its outputs are read.
		run.waitFor();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
		// Six listed entries, and one SCD point each while identical instances are not combined,
		// so the expected size here is 6.
		int targinsts = ((InstanceMetricMetaProblemInstance)run.getProblemInstance()).getInstanceDistribution().size();
		Assert.assertEquals(targinsts, ((Plot)run.getLastOutputValueOnly("SCD")).getLayer(0).getData().size());
		// Completion visitors must be done before the connection count is polled and the RUNLENGTH
		// output is checked.
		run.waitForCompletionVisitors();
		// wait until the data manager has released all its connections
		while(((ConnectionPooledSQLDataManager)dataManager).getActiveConnections() > 0)
		{
			Thread.sleep(500);
			System.err.println("WAITING");
		}
		// The RUNLENGTH output must equal the number of subruns recorded.
		Assert.assertEquals(run.getSubruns().size(), ((Number)run.getLastOutputValueOnly("RUNLENGTH")).intValue());
		System.out.println(run.getOutput());
		System.out.println("total "+run.getTotalCpuTime());
		System.out.println("measured "+run.getMeasuredCpuTime());
		System.out.println("overhead "+run.getOverheadCpuTime());
		System.out.println("subs " + run.getSubrunTotalCpuTime());
		System.out.println("subM " + run.getSubrunMeasuredCpuTime());
		System.out.println("subO " + run.getSubrunOverheadCpuTime());
		
	}
	
	@Test
	public void testRunsLocalCombineInsts() throws Exception
	{
		LocalExecutionManager executionManager = new LocalExecutionManager(OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		// With combining on, the two entries of each file give one point.
		analyser.setScenarioValue("combineIdenticalInstances", true);
		try {
			Environment env = new Environment("local unittest", executionManager, Preference.MAX_SIMULT_TARGET_RUNS, 2);
		
		
			// Same flow as testRunsLocal, except that it waits with waitFor alone and does not
			// poll progress.
			MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), false);
			Global.getThreadPool().execute(run);
			run.waitFor();
			Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
			int targinsts = ((InstanceMetricMetaProblemInstance)run.getProblemInstance()).getInstanceDistribution().size();
			// Six entries halve to three plot points, one per distinct file.
			Assert.assertEquals(targinsts/2, ((Plot)run.getLastOutputValueOnly("SCD")).getLayer(0).getData().size());
			run.waitForCompletionVisitors();
			while(((ConnectionPooledSQLDataManager)dataManager).getActiveConnections() > 0)
			{
				Thread.sleep(500);
				System.err.println("WAITING");
			}
			// Only reached when every assertion above passes; the finally block runs either way.
			System.out.println(run.getOutput());
		} finally {
			// Set back to false so the other tests see one plot point per listed entry, however this
			// test ends.
			analyser.setScenarioValue("combineIdenticalInstances", false);
		}

		
	}
	
	@Test
	public void testRunsLocalTerminate() throws Exception
	{
		LocalExecutionManager executionManager = new LocalExecutionManager(OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		
		// Allows up to ten simultaneous target runs, so several subruns can already have started
		// before termination.
		Environment env = new Environment("local unittest", executionManager, Preference.MAX_SIMULT_TARGET_RUNS, 10);
		
		
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), false);
		Global.getThreadPool().execute(run);
		// Lets the run work for 0.8 s and then terminates it; the CPU-time check below uses the
		// same value.
		double time = 0.8;
		Thread.sleep((long)(1000*time));
		run.terminate();
		// Waits only for completion visitors; the status must then read both finished and
		// terminated.
		run.waitForCompletionVisitors();
		
		double stat = run.getStatus();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(stat));
		Assert.assertTrue(AlgorithmRun.RunStatus.isTerminated(stat));
		Assert.assertEquals(run.getSubrunCount(), run.getSubruns().size());
		// The subrun count must be positive and no greater than the MAX_RUNLENGTH scenario value.
		Assert.assertTrue(run.getSubrunCount() <= ((Number)analyser.getScenarioValue("MAX_RUNLENGTH")).longValue());
		Assert.assertTrue(run.getSubrunCount() > 0);
		// Subrun measured, overhead and visitor CPU time must sum to within 50% of the total CPU
		// time.
		Assert.assertEquals(run.getSubrunMeasuredCpuTime() + run.getOverheadCpuTime() + run.getVisitorCpuTime(), run.getTotalCpuTime(),0.5*run.getTotalCpuTime());
		// The tolerance is 0.9 * 0.8 = 0.72, so the total CPU time must fall between 0.08 and 1.52
		// seconds.
		Assert.assertEquals(time, run.getTotalCpuTime(),0.9*time);
		
	}
	

	
	@Ignore("a meta-algorithm's run in a process of its own is not supported: it runs in this one")
	@Test
	public void testRunsLocalNewProcess() throws Exception
	{
		LocalExecutionManager executionManager = new LocalExecutionManager(OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		Environment env = new Environment("local unittest", executionManager, dataManager);
		
		
		// true requests a run in a separate process, which the ignore reason says is not
		// supported.
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), true);
		Global.getThreadPool().execute(run);
		run.waitForCompletionVisitors();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
		Assert.assertTrue(run.getSubruns().size() <= ((Number)analyser.getScenarioValue("MAX_RUNLENGTH")).intValue());
		Assert.assertTrue(run.getSubruns().size() > 0);
		Assert.assertEquals(run.getSubrunMeasuredCpuTime() + run.getOverheadCpuTime() + run.getVisitorCpuTime(), run.getTotalCpuTime(),0.5*run.getTotalCpuTime());
		// The total must be within 1 plus about a third of MAX_CPUTIME of MAX_CPUTIME itself.
		Assert.assertEquals(((Number)analyser.getScenarioValue("MAX_CPUTIME")).doubleValue(), run.getTotalCpuTime(), 1+0.33333333333333326*((Number)analyser.getScenarioValue("MAX_CPUTIME")).doubleValue());
		
	}


	@Ignore("a meta-algorithm's run in a process of its own is not supported: it runs in this one")
	@Test
	public void testRunsLocalNewProcTerm() throws Exception
	{
		LocalExecutionManager localManager = new LocalExecutionManager(OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		Environment env = new Environment("local unittest", localManager);
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest(), true);
		Global.getThreadPool().execute(run);
		// Terminates after 1.5 s of work.
		Thread.sleep(1500);
		run.terminate();
		run.waitFor();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
		
		
		Assert.assertTrue(AlgorithmRun.RunStatus.terminated(run.getStatus()));
		Assert.assertTrue(run.getSubruns().size() <= ((Number)analyser.getScenarioValue("MAX_RUNLENGTH")).intValue());
		Assert.assertTrue(run.getSubruns().size() > 0);
		Assert.assertEquals(run.getSubrunMeasuredCpuTime() + run.getOverheadCpuTime() + run.getVisitorCpuTime(), run.getTotalCpuTime(),0.5*run.getTotalCpuTime());
		// Tolerance 0.7 around 0.7 accepts any total from 0 to 1.4 seconds.
		Assert.assertEquals(0.7,run.getTotalCpuTime(),0.7);
		
	}

	@Ignore("expects the analysis to time out at its CPU budget (a day by default), while the CPU time of ssh target runs is known only when they end")
	@Test
	public void testRunsSSHSSHTarg() throws Exception 
	{
		// Targets an SSH server on localhost port 2222, with the current working directory's
		// absolute path as the URI path.
		SSHExecutionManager executionManager = new SSHExecutionManager(URI.create("ssh://localhost:2222"+new File(".").getAbsolutePath()), OutputHandlingOption.DISCARD, OutputHandlingOption.ECHO);
		Environment env = new Environment("local unittest", executionManager, dataManager);
		
		// Uses the fetchRun overload without the process flag.
		MetaAlgorithmImplementation.MetaAlgorithmRun run = (MetaAlgorithmImplementation.MetaAlgorithmRun) env.fetchRun(analyser.getAlgorithmRunRequest());
		Global.getThreadPool().execute(run);
		run.waitFor();
		Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
		// Expects the run to end by timing out at MAX_CPUTIME rather than being terminated.
		Assert.assertTrue(AlgorithmRun.RunStatus.timedOut(run.getStatus()));
		Assert.assertTrue(run.getSubruns().size() <= ((Number)analyser.getScenarioValue("MAX_RUNLENGTH")).intValue());
		Assert.assertTrue(run.getSubruns().size() > 0);
		Assert.assertEquals(run.getSubrunMeasuredCpuTime() + run.getOverheadCpuTime() + run.getVisitorCpuTime(), run.getTotalCpuTime(),0.5*run.getTotalCpuTime());
		Assert.assertEquals(((Number)analyser.getScenarioValue("MAX_CPUTIME")).doubleValue(), run.getTotalCpuTime(), 1+0.33333333333333326*((Number)analyser.getScenarioValue("MAX_CPUTIME")).doubleValue());
	}
	
	
}
