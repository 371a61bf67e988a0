/*
 * Queues one bash script that doubles its argument. Environments on local, ssh and two cluster
 * execution managers each run it, and both the run and its copy stored in SQLite must report y = 6
 * for the default x = 3. A repeated request is answered from the archive, while a changed request,
 * or one under a CPU threshold, runs anew. Swapping the core of an UpdateableWrappedAlgorithmRun
 * must wait for the core it replaces. setUp builds a fresh store, script and algorithm for each
 * test.
 */
package ca.ubc.cs.beta.hal.environments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun.RunStatus;
import ca.ubc.cs.beta.hal.environments.ExecutionManager.OutputHandlingOption;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.SGEClusterExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.SSHExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.TORQUEClusterExecutionManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A script made here, queued in environments on each kind of execution manager, recorded by an
 * SQLite data manager and read back from it. The ssh server is the one .ci/run starts on
 * localhost:2222; the cluster is the scheduler's stand-in under stubs/cluster.
 */
class QueuedRunTest {

	/**
	 * x ranges over 0 to 9, so 2x is at most 18 and always fits y's domain of 0 to 99. cap carries
	 * MAX_CPUTIME but does not appear in the callstring.
	 */
	private static final String SPEC = "{'name':'doubler', 'version':'1', 'command':'bash', 'inputFormat':{'callstring':['$script$ $x$']},"
			+ " 'inputs':{'script':{'semantics':'INSTANCE_FILE'}, 'x':{'domain':'Integer[0, 9]', 'default':3}, 'cap':{'semantics':'MAX_CPUTIME'}},"
			+ " 'outputFormat':{'stdout':['result $y$']}, 'outputs':{'y':{'domain':'Integer[0, 99]'}}}";

	@TempDir
	File dir;
	/**
	 * Recreated for each test; checkStored reads runs back from it.
	 */
	SQLiteDataManager dm;
	ParameterizedAlgorithm alg;

	@BeforeEach
	void setUp() throws Exception {
		dm = new SQLiteDataManager(URI.create("jdbc:sqlite:" + new File(dir, "hal.db").getAbsolutePath()));
		File script = new File(dir, "doubler.sh");
		// The script prints "result" and twice its first argument, which the output format parses
		// as y.
		Files.write(script.toPath(), "echo \"result $(( $1 * 2 ))\"\n".getBytes());
		alg = ParameterizedAlgorithm.fromSpec(SPEC);
		// The script file itself is the instance, filled in for $script$.
		alg.setProblemInstance(new FileProblemInstance(script));
		// This cutoff of 10 lies below the picky environment's threshold of 100 used later.
		alg.setScenarioValue("MAX_CPUTIME", 10.0);
	}

	/**
	 * Queues a request and waits until its run and visitors are done.
	 */
	private AlgorithmRun queue(Environment env, AlgorithmRunRequest req) throws Exception {
		// The queue receipt's run is the one waited on and returned.
		AlgorithmRun run = env.queueRun(req).getRun();
		while(!run.visitorsFinished()) {
			try {
				run.waitForVisitors();
			} catch(InterruptedException e) {
				// the receipt's run was swapped; wait on
			}
		}
		return run;
	}

	/**
	 * @return the run as stored, after checking that it and the stored one finished with y = 6
	 */
	private AlgorithmRun checkStored(AlgorithmRun run) throws Exception {
		// The message shows the status if the run did not finish cleanly.
		assertTrue(RunStatus.finishedWithoutError(run.getStatus()), "status " + run.getStatus());
		assertEquals(6L, run.getLastOutputValueOnly("y"));
		AlgorithmRun stored = dm.getRun(run.getId());
		assertEquals(run.getStatus(), stored.getStatus());
		assertEquals(6L, stored.getLastOutputValueOnly("y"));
		return stored;
	}

	@Test
	void testQueuedTwiceIsAnsweredFromTheArchive() throws Exception {
		// This environment is given dm, so runs are recorded there and repeated requests are
		// looked up there.
		Environment env = new Environment("local", new LocalExecutionManager(OutputHandlingOption.RETAIN, OutputHandlingOption.RETAIN), dm);
		AlgorithmRun first = queue(env, alg.getAlgorithmRunRequest());
		assertFalse(first.wasReused());
		checkStored(first);
		// Bounds the measured CPU time of a trivial script to between 0 and 5.
		assertTrue(first.getMeasuredCpuTime() >= 0 && first.getMeasuredCpuTime() < 5);

		AlgorithmRun second = queue(env, alg.getAlgorithmRunRequest());
		// The identical request is answered from the archive, yet it gets its own later id and is
		// stored as well.
		assertTrue(second.wasReused());
		assertTrue(second.getId() > first.getId());
		checkStored(second);

		// A new x makes a different request, so it runs anew and yields 8.
		alg.setConfigurationValue("x", 4);
		AlgorithmRun other = queue(env, alg.getAlgorithmRunRequest());
		assertFalse(other.wasReused());
		assertEquals(8L, other.getLastOutputValueOnly("y"));

		// a cutoff below the archive's threshold is recorded but never answered from the archive
		FullAccessDataManager old = Global.getDataManager();
		// The picky environment takes no data manager argument, so the global one points at dm for
		// the loop and is restored in finally.
		Global.setDataManager(dm);
		try {
			Environment picky = new Environment("picky", env.getExecutionManager(), Environment.Preference.GLOBAL_DB_CPU_THRESH, 100.0);
			// Running twice shows that even a matching earlier record is not reused under the
			// threshold, while each result can still be read from dm.
			for(int i = 0; i < 2; i++) {
				AlgorithmRun run = queue(picky, alg.getAlgorithmRunRequest());
				assertFalse(run.wasReused());
				assertEquals(8L, dm.getRun(run.getId()).getLastOutputValueOnly("y"));
			}
		} finally {
			Global.setDataManager(old);
		}
	}

	/**
	 * A receipt's core is swapped while the receipt runs it; the swap waits for that run, whose
	 * completion visitor reads the receipt.
	 */
	@Test
	void testSwapWaitsForARunWhoseVisitorReadsTheReceipt() throws Exception {
		AlgorithmRunRequest req = alg.getAlgorithmRunRequest();
		// go holds the first core inside start until the swapper is waiting.
		CountDownLatch go = new CountDownLatch(1);
		// This core's start blocks on go, which keeps the receipt busy running it.
		AbstractAlgorithmRun first = new AbstractAlgorithmRun(req) {
			@Override
			protected void start() {
				try {
					go.await();
				} catch(InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		UpdateableWrappedAlgorithmRun receipt = new UpdateableWrappedAlgorithmRun(first);
		List<Double> seen = new CopyOnWriteArrayList<Double>();
		// The visitor reads the receipt's status when the first core completes, in the middle of
		// the swap.
		first.registerCompletionVisitor(r -> seen.add(receipt.getStatus()));
		// runner runs the receipt. swapper replaces its core with one whose start returns at once.
		Thread runner = new Thread(receipt), swapper = new Thread(() -> receipt.setCore(new AbstractAlgorithmRun(req) {
			@Override
			protected void start() {
			}
		}));
		// Daemon threads, so that a hang cannot keep the JVM alive after the joins time out.
		runner.setDaemon(true);
		swapper.setDaemon(true);
		runner.start();
		while(!first.wasRunCalled()) Thread.sleep(10);
		// The swapper starts only once run was called on the first core, and go opens only after
		// the swapper waits, so the swap overlaps the running core.
		swapper.start();
		while(swapper.getState() != Thread.State.WAITING) Thread.sleep(10);
		// Opening go lets the first core finish and its visitor fire, after which the swap can
		// proceed.
		go.countDown();
		swapper.join(10000);
		runner.join(10000);
		// Both threads must end within the ten-second joins.
		assertFalse(swapper.isAlive() || runner.isAlive());
		// The visitor is registered only on the first core, so it records exactly one status, 0.3.
		assertEquals(List.of(0.3), seen);
	}

	@Test
	void testQueuedOverSsh() throws Exception {
		// The URI carries the JVM's user name, localhost:2222 and the temporary folder as its
		// path.
		URI uri = URI.create("ssh://" + System.getProperty("user.name") + "@localhost:2222" + dir.getAbsolutePath());
		Environment env = new Environment("ssh", new SSHExecutionManager(uri, OutputHandlingOption.RETAIN, OutputHandlingOption.RETAIN), dm);
		checkStored(queue(env, alg.getAlgorithmRunRequest()));
	}

	@Test
	void testQueuedOnClusters() throws Exception {
		// Resolved against the working directory, so the stub scripts are found from where the
		// tests run.
		File stubs = new File("stubs/cluster").getAbsoluteFile();
		LocalExecutionManager local = new LocalExecutionManager();
		for(String flavour : new String[] { "sge", "torque" }) {
			// Each default qsub and qstat spec is rebuilt from its text, so setting its command
			// path changes a new object. qdel's default is taken from the SGE class for both
			// flavours.
			ParameterizedAlgorithm qsub = ParameterizedAlgorithm.fromSpec((flavour.equals("sge") ? SGEClusterExecutionManager.DFLT_QSUB_PARM
					: TORQUEClusterExecutionManager.DFLT_QSUB_PARM).toSpec());
			ParameterizedAlgorithm qstat = ParameterizedAlgorithm.fromSpec((flavour.equals("sge") ? SGEClusterExecutionManager.DFLT_QSTAT_PARM
					: TORQUEClusterExecutionManager.DFLT_QSTAT_PARM).toSpec());
			ParameterizedAlgorithm qdel = ParameterizedAlgorithm.fromSpec(SGEClusterExecutionManager.DFLT_QDEL_PARM.toSpec());
			// Each command points at the flavour's own stub script.
			qsub.setConfigurationValue("qsub", new File(stubs, flavour + "/qsub").getPath());
			qstat.setConfigurationValue("qstat", new File(stubs, flavour + "/qstat").getPath());
			qdel.setConfigurationValue("qdel", new File(stubs, flavour + "/qdel").getPath());
			// Both cluster managers are given the local manager to run their commands through.
			ExecutionManager xm = flavour.equals("sge")
					? new SGEClusterExecutionManager(local, qsub.getParameterlessAlgorithm(), qstat.getParameterlessAlgorithm(), qdel.getParameterlessAlgorithm(),
							OutputHandlingOption.RETAIN, OutputHandlingOption.RETAIN, 0L, Collections.<String, String>emptyMap())
					: new TORQUEClusterExecutionManager(local, qsub.getParameterlessAlgorithm(), qstat.getParameterlessAlgorithm(), qdel.getParameterlessAlgorithm(),
							OutputHandlingOption.RETAIN, OutputHandlingOption.RETAIN, 0L, Collections.<String, String>emptyMap());
			// x is set back to 3 on each pass, so checkStored's y = 6 holds.
			alg.setConfigurationValue("x", 3);
			AlgorithmRunRequest req = alg.getAlgorithmRunRequest();
			// Each request is named after its flavour, which leaves two run names in the store.
			req.setName(flavour);
			checkStored(queue(new Environment(flavour, xm, dm), req));
		}
		assertEquals(2, dm.getRunNames().size());
	}
}
