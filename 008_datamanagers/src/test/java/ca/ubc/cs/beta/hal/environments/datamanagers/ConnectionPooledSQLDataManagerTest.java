/*
 * Stores each kind of lab record through the data manager that a subclass's getDB returns, reads
 * it back and compares. The first test covers execution managers, environments, algorithms,
 * configurations, features, instance distributions, metrics and a finished run. The second expects
 * RecordExistsException for a clashing insert and NoSuchRecordException for an absent name. It
 * also checks that clear empties the store. Each test starts and ends with clear, so the tests
 * share no rows.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager.OutputHandlingOption;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.DistributionBean;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each kind of record the lab stores, stored and read back, through a data manager that a
 * subclass makes; the same tests run on every database.
 */
abstract class ConnectionPooledSQLDataManagerTest {

	/**
	 * An algorithm spec whose command echoes "result <x> <instance path>", where the output
	 * pattern "result $q$" reads q. Setting x to 2.5 is why the finished run is expected to report
	 * a solution quality of 2.5. Its tag "txt" is what the "txt" compatibility query finds and the
	 * "cnf" query does not.
	 */
	static final String ALG = "{'name':'echoer', 'version':'1', 'command':'echo', 'tags':[['txt']],"
			+ " 'inputFormat':{'callstring':['result $x$ $in$']}, 'inputs':{'x':{'domain':'Real[0, 10]', 'default':1},"
			+ " 'in':{'semantics':'INSTANCE_FILE'}, 'cap':{'semantics':'MAX_CPUTIME'}},"
			+ " 'outputFormat':{'stdout':['result $q$']}, 'outputs':{'q':{'domain':'Real[0, 10]', 'semantics':'SOLUTION_QUALITY'}}}";

	/**
	 * JUnit gives each test a fresh folder; instances writes its files here, and a subclass may
	 * put its database here too.
	 */
	@TempDir
	File dir;
	/**
	 * Replaced before every test by open; each test works only through this field.
	 */
	ConnectionPooledSQLDataManager dm;

	/**
	 * Called once before each test; the manager it returns is cleared straight away, so it may
	 * point at a database that already holds rows.
	 */
	abstract ConnectionPooledSQLDataManager getDB() throws InvalidURIException;

	@BeforeEach
	void open() throws Exception {
		dm = getDB();
		// Clearing first means each test starts empty whatever the database held before.
		dm.clear();
	}

	@AfterEach
	void close() {
		// Clearing afterwards keeps a shared database empty for whichever test runs next.
		dm.clear();
	}

	/**
	 * Writes one file per content string, named name + content and holding that content. For
	 * example, instances("set", "a", "b") gives files "seta" and "setb" holding "a" and "b", in
	 * that order in the list.
	 */
	private InstanceList instances(String name, String... contents) throws Exception {
		InstanceList l = new InstanceList(name);
		for(String c : contents) {
			File f = new File(dir, name + c);
			Files.write(f.toPath(), c.getBytes());
			l.add(new FileProblemInstance(f));
		}
		return l;
	}

	@Test
	void testRecordsReadBack() throws Exception {
		LocalExecutionManager xm = new LocalExecutionManager(OutputHandlingOption.RETAIN, OutputHandlingOption.DISCARD, Misc.asMap("time", "/usr/bin/time -p"));
		xm.setName("local");
		dm.addExecutionManager(xm);
		// Specs are compared, not the managers themselves; the non-default output options and the
		// "time" entry must survive storage.
		assertEquals(xm.toSpec(), dm.getExecutionManager("local").toSpec());
		assertEquals("local", dm.getExecutionManager("local").getName());
		Environment env = new Environment("here", xm, Environment.Preference.MAX_SIMULT_TARGET_RUNS, 2);
		dm.addEnvironment(env);
		assertEquals(env, dm.getEnvironment("here"));

		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(ALG);
		alg.setConfigurationValue("x", 2.5);
		dm.addAlgorithm(alg);
		assertEquals(alg, dm.getAlgorithm("echoer"));
		assertEquals(Arrays.asList("echoer"), dm.getAlgorithmNames("echoer", "1"));
		// The space is stored under "all" and the configuration under "mine"; only "mine" must be
		// listed as a configuration name.
		dm.addConfigurationSpace(alg.getConfigurationSpace(), "echoer", "1", "all");
		dm.addConfiguration(alg.getConfiguration(), "echoer", "1", "mine");
		assertEquals(alg.getConfiguration(), dm.getConfiguration("echoer", "1", "mine"));
		assertEquals(Arrays.asList("mine"), dm.getConfigurationNames("echoer", "1"));
		assertEquals(Arrays.asList("echoer"), dm.getCompatibleImplementationNameVersions(Collections.singleton("txt")).stream().map(p -> p.first()).toList());
		assertTrue(dm.getCompatibleImplementationNameVersions(Collections.singleton("cnf")).isEmpty());

		Feature size = new Feature("size", Misc.asSet(Misc.asSet("txt")), new RealDomain(0.0, 100.0));
		dm.addFeature(size);
		assertEquals(size, dm.getFeature("size"));
		InstanceList set = instances("set", "a", "b");
		set.addTagsToAllInstances("txt");
		// Only the first instance gets a value. The loop below checks that each instance's size
		// value, present or not, reads back the same.
		set.get(0).addFeatureValue(size, 1.0);
		dm.addInstanceDistribution(set);
		InstanceDistribution back = dm.getInstanceDistribution("set");
		// Walks the stored distribution beside the original, so stored instances must keep their
		// order.
		Iterator<ProblemInstance> it = back.iterator();
		for(ProblemInstance p : set) {
			ProblemInstance q = it.next();
			assertEquals(p.getHash(), q.getHash());
			assertEquals(p.getTags(), q.getTags());
			assertEquals(p.getFeatureValue("size"), q.getFeatureValue("size"));
		}
		assertEquals(Arrays.asList("size"), dm.getCompatibleFeatureNames(Set.of("txt")));

		// The test never adds these metrics, so the manager must supply them even after clear.
		assertTrue(dm.getMetricNames().containsAll(Arrays.asList("PAR1", "PAR10")));
		assertEquals(PerformanceMetric.PAR10, dm.getMetric("PAR10"));

		alg.setProblemInstance(set.get(0));
		alg.setScenarioValue("MAX_CPUTIME", 5.0);
		ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest req = alg.getAlgorithmRunRequest();
		req.setName("first");
		// The environment built on dm is what records the run, so it can be read back by its
		// request's id.
		AlgorithmRun run = new Environment("archived", xm, dm).fetchRun(req);
		run.run();
		dm.getRun(req.getId()); // the live run while it is active, the stored one after
		assertEquals(Arrays.asList("first"), dm.getRunNames());
		AlgorithmRun stored = dm.getRun(req.getId());
		assertTrue(AlgorithmRun.RunStatus.finishedWithoutError(stored.getStatus()));
		assertEquals(2.5, stored.getLastOutputValueOnly("SOLUTION_QUALITY"));
		assertEquals(req, stored.getAlgorithmRunRequest());
		assertEquals("first", stored.getAlgorithmRunRequest().getName());
	}

	@Test
	void testDuplicatesAndMissing() throws Exception {
		LocalExecutionManager xm = new LocalExecutionManager();
		xm.setName("local");
		dm.addExecutionManager(xm);
		assertThrows(RecordExistsException.class, () -> dm.addExecutionManager(xm));
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(ALG);
		dm.addAlgorithm(alg);
		// Same name and version but a different x: the insert must still clash.
		ParameterizedAlgorithm other = ParameterizedAlgorithm.fromSpec(ALG);
		other.setConfigurationValue("x", 3.0);
		assertThrows(RecordExistsException.class, () -> dm.addAlgorithm(other));
		InstanceList set = instances("set", "a");
		dm.addInstanceDistribution(set);
		// "setb" holds "b", so its hash is new and only the name "set" clashes; the message names
		// that column.
		RecordExistsException byName = assertThrows(RecordExistsException.class, () -> dm.addInstanceDistribution(instances("set", "b")));
		assertTrue(byName.getMessage().endsWith("(column name is not unique)"));
		// A new name over the same single instance, so only the hash clashes with "set".
		InstanceList copy = new InstanceList("copy", Arrays.asList(set.get(0)));
		RecordExistsException byHash = assertThrows(RecordExistsException.class, () -> dm.addInstanceDistribution(copy));
		assertTrue(byHash.getMessage().endsWith("(column hash is not unique)"));
		// The hash of the copy finds the distribution stored first, "set".
		assertEquals("set", dm.getInstanceDistributionNameHashFromHash(new DistributionBean(copy).getHash()).first());

		assertThrows(NoSuchRecordException.class, () -> dm.getExecutionManager("remote"));
		assertThrows(NoSuchRecordException.class, () -> dm.getInstanceDistribution("none"));
		assertThrows(NoSuchRecordException.class, () -> dm.getConfigurationNames("none", "1"));
		assertThrows(NoSuchRecordException.class, () -> dm.setDistributionDescription("none", "d"));
		// No run with this id was stored after clear.
		assertThrows(NoSuchRecordException.class, () -> dm.getRun(12345L));

		dm.clear();
		assertTrue(dm.getExecutionManagerNames().isEmpty());
		assertTrue(dm.getInstanceDistributionNames().isEmpty());
		assertThrows(NoSuchRecordException.class, () -> dm.getAlgorithm("echoer"));
		// Re-adding "set" succeeds, so clear must also have dropped its name and hash.
		dm.addInstanceDistribution(set);
	}
}
