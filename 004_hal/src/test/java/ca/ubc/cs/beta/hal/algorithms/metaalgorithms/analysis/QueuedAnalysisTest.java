/*
 * Runs an SCD-based analysis of a small Java target from start to finish. It checks that the data
 * manager offers the analysis procedures for single-algorithm analysis, and builds a meta problem
 * over three instances. The analysis is queued in an environment that allows one target run at a
 * time. The run, its outputs and its five subruns are then checked as read back from SQLite. The
 * global data manager points at the test's store only while the analysis runs, and is restored
 * afterwards.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.analysis.Plot;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An analysis as the front end runs it: offered by the data manager to the analysis forms, queued
 * through an environment archiving in SQLite, its target runs recorded under it, and its outputs
 * read back from the store.
 */
class QueuedAnalysisTest {

	/**
	 * JUnit supplies a fresh folder for each test; it holds the SQLite file and the instance
	 * files.
	 */
	@TempDir
	File dir;

	@Test
	void queuedAnalysisIsStoredWithItsSubruns() throws Exception {
		FullAccessDataManager dm = new SQLiteDataManager(URI.create("jdbc:sqlite:" + new File(dir, "hal.db").getAbsolutePath()));
		List<String> offered = new ArrayList<String>();
		// Collects the names offered for SingleAlgorithmAnalysis. The assertion prints the whole
		// list if a procedure is missing.
		for(Pair<String, String> p : dm.getCompatibleAlgorithmImplementations("SingleAlgorithmAnalysis")) {
			offered.add(p.first());
		}
		assertTrue(offered.contains(SCDBasedAnalysis.NAME) && offered.contains(ComprehensivePairwiseComparison.NAME) && offered.contains(KWayComparison.NAME), offered.toString());

		// The target runs a Java class from target/classes, resolved against the working
		// directory, with its time input. Its stdout line supplies v and t.
		ParameterizedAlgorithm target = ParameterizedAlgorithm.fromSpec("{'name':'py', 'command':'java', 'deterministic':false,"
				+ " 'inputFormat':{'callstring':['-classpath target/classes ca.ubc.cs.beta.hal.utils.Py $time$']}, 'inputs':{'time':{'domain':'Real[0, 1]', 'default':0.05}},"
				+ " 'outputFormat':{'stdout':['foroutput $v$ $t$']}, 'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()'}}}");
		InstanceMetricMetaProblemInstance problem = new InstanceMetricMetaProblemInstance(new ParameterlessAlgorithmList(target.getParameterlessAlgorithm()),
				threeInstances(), PerformanceMetric.PAR1, "three runs of py");
		// Two runs per instance would allow six target runs. The cap of 5 set below stops one
		// short, so RUNLENGTH and the subrun count are both 5.
		problem.setOption("RUNS_PER_INSTANCE", 2);
		ParameterizedAlgorithm analysis = new SCDBasedAnalysis().getDefaultParameterizedAlgorithm();
		analysis.setProblemInstance(problem);
		// a round of runs on the three instances, then two more of the second round
		analysis.setScenarioValue("MAX_RUNLENGTH", 5);
		AlgorithmRunRequest request = analysis.getAlgorithmRunRequest();
		request.setName("SCD of py");

		FullAccessDataManager global = Global.getDataManager();
		Global.setDataManager(dm);
		try {
			// With MAX_SIMULT_TARGET_RUNS at 1, target runs cannot overlap, and the start and
			// finish check below relies on that.
			Environment env = new Environment("one at a time", new LocalExecutionManager(), Environment.Preference.MAX_SIMULT_TARGET_RUNS, 1);
			// finished blocks until the run's visitors are done, so the store is read only
			// afterwards.
			AlgorithmRun run = finished(env.queueRun(request).getRun());
			assertTrue(AlgorithmRun.RunStatus.finishedWithoutError(run.getStatus()), "status " + run.getStatus());

			AlgorithmRun stored = dm.getRun(run.getId());
			assertTrue(AlgorithmRun.RunStatus.finishedWithoutError(stored.getStatus()));
			assertEquals(5L, stored.getLastOutputValueOnly("RUNLENGTH"));
			// The plot's first layer holds three points, the number of instances rather than the
			// five runs.
			assertEquals(3, ((Plot) stored.getLastOutputValueOnly("SCD")).getLayer(0).getData().size());
			// The stored subrun CPU time must match the live run's within 0.01.
			assertEquals(stored.getSubrunMeasuredCpuTime(), run.getSubrunMeasuredCpuTime(), 0.01);
			List<? extends AlgorithmRun> subruns = (List<? extends AlgorithmRun>) stored.getSubruns();
			assertEquals(5, subruns.size());
			// Starting at 0 lets the first subrun pass the check. Each later subrun must start at
			// or after the finish of the one listed before it.
			long lastFinish = 0;
			for(AlgorithmRun sub : subruns) {
				assertEquals(run.getId(), sub.getParentId());
				assertTrue(AlgorithmRun.RunStatus.finishedWithoutError(sub.getStatus()));
				// one target run at a time: each starts once the one before has finished
				assertTrue(sub.getStartTime().getTime() >= lastFinish);
				lastFinish = sub.getFinishTime().getTime();
			}
		} finally {
			Global.setDataManager(global);
		}
	}

	/**
	 * Each file gets distinct content, because content identifies an instance. Equal contents
	 * would make the instances equal.
	 */
	private InstanceList threeInstances() throws Exception {
		InstanceList instances = new InstanceList("three");
		for(int i = 0; i < 3; i++) {
			File f = new File(dir, "instance" + i);
			Files.write(f.toPath(), ("instance " + i).getBytes());
			instances.add(new FileProblemInstance(f));
		}
		return instances;
	}

	/**
	 * Loops on visitorsFinished rather than waiting once, so an interrupted wait simply retries.
	 */
	private static AlgorithmRun finished(AlgorithmRun run) {
		while(!run.visitorsFinished()) {
			try {
				run.waitForVisitors();
			} catch(InterruptedException e) {
				// the receipt's run was swapped; wait on
			}
		}
		return run;
	}
}
