package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.paramils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun.RunStatus;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.CreateSingleAlgorithmConfigurationForm;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single algorithm configuration, queued the way the front end's form queues it: the plug-in
 * listed by the data manager configures a script made here on two instances, through the
 * configurator program's stand-in and the ruby wrapper. The lab's reference point is a temporary
 * folder, where the plug-in writes its scratch files and the program's files.
 */
class ExternalParamILSImplementationTest {

	/**
	 * Its arguments are x, mode, the instance file and y, given when mode is a. The quality is
	 * (x-3)^2 + (y-2)^2 with mode a, and (x-3)^2 + 1 with mode b, plus the number in the instance
	 * file; x=1 with mode a is prohibited. The best design is x=3, y=2, mode a.
	 */
	private static final String SCRIPT = "awk -v x=$1 -v m=$2 -v c=$(cat $3) -v y=$4"
			+ " 'BEGIN { print \"quality\", (x-3)^2 + (m == \"a\" ? (y-2)^2 : 1) + c }'\n";

	@TempDir
	File dir;
	String oldDir;
	SQLiteDataManager dm;

	@BeforeEach
	void setUp() throws Exception {
		oldDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getAbsolutePath());
		dm = new SQLiteDataManager(URI.create("jdbc:sqlite:" + new File(dir, "hal.db").getAbsolutePath()));
		// as the front end's server does
		Global.setDataManager(dm);
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.dir", oldDir);
		Global.setDataManager(null);
	}

	@Test
	void testConfigurationFromTheFormFindsTheBestDesign() throws Exception {
		Pair<String, String> pils = new Pair<String, String>(ExternalParamILSImplementation.NAME, ExternalParamILSImplementation.VERSION);
		assertTrue(dm.getCompatibleAlgorithmImplementationNameVersions("SingleAlgorithmConfiguration").contains(pils));
		assertFalse(dm.getCompatibleAlgorithmImplementationNameVersions("SingleAlgorithmAnalysis").contains(pils));

		File script = new File(dir, "quad.sh");
		Files.write(script.toPath(), SCRIPT.getBytes());
		ParameterizedAlgorithm target = ParameterizedAlgorithm.fromSpec("{'name':'quad', 'version':'1', 'command':'sh',"
				+ " 'inputFormat':{'callstring':['" + script.getAbsolutePath() + " $x$ $mode$ $instance$ [$y$]']},"
				+ " 'inputs':{'x':{'domain':'Integer[1, 4]', 'default':1}, 'y':{'domain':'Real[0, 4]', 'default':0.5, 'conditional':[{'mode':{'domain':'[a]'}}]},"
				+ " 'mode':{'domain':'[a, b]', 'default':'b'}, 'instance':{'semantics':'INSTANCE_FILE'}},"
				+ " 'prohibited':[{'x':{'domain':'[1]'}, 'mode':{'domain':'[a]'}}],"
				+ " 'outputFormat':{'stdout':['quality $q$']}, 'outputs':{'q':{'semantics':'SOLUTION_QUALITY', 'domain':'Real[0, inf)'}}}");
		dm.addAlgorithm(target);
		InstanceList instances = new InstanceList("two");
		for(int i = 0; i < 2; i++) {
			File f = new File(dir, "inst" + i);
			Files.write(f.toPath(), String.valueOf(i).getBytes());
			instances.add(new FileProblemInstance(f));
		}
		dm.addInstanceDistribution(instances);
		dm.addEnvironment(new Environment("local", new LocalExecutionManager()));

		Map<String, String[]> form = new HashMap<String, String[]>();
		String p = "newSingleAlgorithmConfiguration_";
		form.put(p + "experimentName", new String[] { "tune quad" });
		form.put(p + "metaAlgorithmPluginName", new String[] { ExternalParamILSImplementation.NAME + "_xXxversionxXx_" + ExternalParamILSImplementation.VERSION });
		form.put(p + "instanceDistributionName", new String[] { "two" });
		form.put(p + "algorithms_0_id", new String[] { "quad_xXxversionxXx_1_xXxversionxXx_quad" });
		form.put(p + "environmentName", new String[] { "local" });
		form.put(p + "metric_metricName", new String[] { "ASQ" });
		Map<String, Object> scenario = new HashMap<String, Object>(new ExternalParamILSImplementation().getScenarioSpace().getDefaults());
		scenario.put("MAX_CPUTIME", 600);
		scenario.put("trainingSetSize", 0);
		for(Map.Entry<String, Object> e : scenario.entrySet()) {
			form.put(p + "scenarioSpace_" + e.getKey() + "_value", new String[] { String.valueOf(e.getValue()) });
		}
		form.put(p + "supportedInstanceOptionSpace_MAX_SUBRUN_CPUTIME_value", new String[] { "10" });
		form.put(p + "supportedInstanceOptionSpace_MAX_SUBRUN_RUNLENGTH_value", new String[] { "1000" });
		CreateSingleAlgorithmConfigurationForm f = new CreateSingleAlgorithmConfigurationForm();
		f.registerDataManager(dm);
		JSONObject answer = JSONObject.fromObject(f.processSnippet("createSingleAlgorithmConfiguration", form));
		assertTrue(answer.getBoolean("successful"), answer.toString());

		AlgorithmRun run = dm.getRun(answer.getLong("runId"));
		while(!RunStatus.isFinished(run.getStatus())) {
			Thread.sleep(200);
			run = dm.getRun(answer.getLong("runId"));
		}
		assertTrue(RunStatus.finishedWithoutError(run.getStatus()), "status " + run.getStatus());
		ParameterlessAlgorithm design = (ParameterlessAlgorithm) run.getLastOutputValueOnly("DESIGN");
		assertEquals(3L, design.getConfiguration().get("x"));
		assertEquals(2.0, design.getConfiguration().get("y"));
		assertEquals("a", design.getConfiguration().get("mode"));
		assertEquals(0.5, ((Number) run.getLastOutputValueOnly("SOLUTION_QUALITY")).doubleValue(), 1e-9);
		// the design's cost is over both instances
		assertEquals(2L, run.getLastOutputValueOnly("incumbentRuns"));
		assertTrue(run.getSubrunCount() >= 2);
		for(AlgorithmRun sub : run.getSubruns()) {
			assertEquals("quad", sub.getAlgorithmRunRequest().getImplementation().getName());
		}

		// the configurator program was given the condition on y and the prohibited combination
		File[] scratch = new File(dir, "PILS_scratch").listFiles();
		String parameters = new String(Files.readAllBytes(new File(scratch[0], "parameters.txt").toPath()));
		assertTrue(parameters.contains("y | mode in {a}") && parameters.matches("(?s).*Forbidden:\\s+\\{(x=1,mode=a|mode=a,x=1)\\}.*"), parameters);
	}
}
