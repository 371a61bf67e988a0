/*
 * Tests for launching external programs through a local execution manager and reading back their
 * status, timing and parsed outputs. Each test builds a ParameterizedAlgorithm from a JSON spec,
 * sets the shared null instance and its input values, then gets a request and fetches a run from
 * one of two static environments. It hands the run to the global thread pool and blocks in waitFor
 * before asserting. All tests share those environments and a temporary SQLite data manager that is
 * installed once for the class and cleared before each test. Instance and values must be set
 * before getAlgorithmRunRequest, since the request is built from the algorithm's current state.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import static ca.ubc.cs.beta.hal.environments.Environment.Preference.GLOBAL_DB_CPU_THRESH;
import static ca.ubc.cs.beta.hal.environments.Environment.Preference.MAX_SIMULT_TARGET_RUNS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun.AlgorithmRunVisitor;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun.RunStatus;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.DataManagerFactory;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager.LocalExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager.NonHALExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.problems.AbstractExternalProblemInstance;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Runs small Java helper programs as external algorithms and checks status, timing, output parsing
 * and escaping. The classpaths "target/classes" and "target/test-classes" and the "test/..." path are relative, so the
 * tests must run from the directory that contains them.
 */
public class LocalExternalAlgorithmRunTest {
	/**
	 * Prefix of a spec whose callstring launches the Echo helper with "-e". It stops inside the
	 * quoted callstring, so each test appends the rest of that string, closes the list and adds
	 * its own inputs, outputs and output format.
	 */
	private static String echoJson;

	static {
		// The java -classpath separator follows the platform: ';' on Windows and ':' elsewhere.
		// Only the Echo-based specs switch on it; the others write ':' directly.
		String os = System.getProperty("os.name");
		if (os.toLowerCase().contains("windows")) {
			echoJson = "{'tags':[['dummy']], 'command':'java', "
					+ "'inputFormat':{'callstring':['-classpath target/classes;target/test-classes ca.ubc.cs.beta.hal.utils.Echo -e";
		} else {
			echoJson = "{'tags':[['dummy']], 'command':'java', "
					+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Echo -e";
		}

	}
	/**
	 * Both environments get this map, with null values for the two preferences.
	 */
	private static Map<Environment.Preference, Object> prefs = new HashMap<Environment.Preference, Object>();
	private static FullAccessDataManager olddm;
	/**
	 * The two managers differ only in the output handling options they receive. Every raw-output
	 * read in these tests (getRawOutput) is done on a run fetched from envR, which uses lemR.
	 */
	static private LocalExecutionManager lem;
	static private LocalExecutionManager lemR;
	static private Environment env;
	static private Environment envR;
	/**
	 * Problem instance set on every algorithm before its request is built.
	 */
	static private final ProblemInstance nullInst;
	static {
		prefs.put(GLOBAL_DB_CPU_THRESH, null);
		prefs.put(MAX_SIMULT_TARGET_RUNS, null);
		// Both output handling options are set to DISCARD here and to RETAIN for lemR on the next
		// line.
		lem = new LocalExecutionManager(ExecutionManager.OutputHandlingOption.DISCARD, ExecutionManager.OutputHandlingOption.DISCARD);
		lemR = new LocalExecutionManager(ExecutionManager.OutputHandlingOption.RETAIN, ExecutionManager.OutputHandlingOption.RETAIN);
		env = new Environment("discarder", lem, prefs);
		envR = new Environment("retainer", lemR, prefs);
		nullInst = AbstractExternalProblemInstance.NULL_INSTANCE;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		olddm = Global.getDataManager();
		// Only a unique path is needed. The empty file is deleted at once so the SQLite driver can
		// create the database there, and deleteOnExit removes whatever exists at that path when
		// the JVM exits.
		File f = File.createTempFile("learun", ".db");
		f.delete();
		f.deleteOnExit();
		// Replaces the global data manager for the whole class; setUp keeps the previous one in
		// olddm so tearDown can put it back.
		Global.setDataManager(DataManagerFactory.getDataManager(URI.create("jdbc:sqlite:" + f.getCanonicalPath())));
	}

	@AfterClass
	public static void tearDown() {
		// Restores the data manager saved in setUp so later test classes see the original one.
		Global.setDataManager(olddm);
	}

	@Before
	public void cleardb() {
		// Runs before every test, so runs and outputs stored by one test do not show up in the
		// next.
		Global.getDataManager().clear();
	}

    @Test
	public void testStatus() throws InterruptedException {
		// The Sleep helper receives $time$ as its only argument. The input has a Real domain from
		// 0 with no upper bound, so 0.05 is valid.
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Sleep $time$']}, "
				+ "'inputs':{'time':{'domain':'Real[0, inf)'}}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("time", 0.05);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		// A freshly fetched run has not started until something executes it.
		assertFalse(RunStatus.isStarted(ar.getStatus()));
		Global.getThreadPool().execute(ar);
		// Gives the pool thread 250 ms to launch the process; by then the status must count as
		// started, whether or not the 0.05 s sleep has already ended.
		Thread.sleep(250);
		assertTrue(RunStatus.isStarted(ar.getStatus()));
		// After waitFor the run must have finished without error and no longer be running.
		ar.waitFor();
		assertFalse(RunStatus.isRunning(ar.getStatus()));
		assertTrue(RunStatus.isFinished(ar.getStatus()));
		assertTrue(RunStatus.finishedWithoutError(ar.getStatus()));
	}

	@Test
	public void testDelayedOutput() throws InterruptedException {
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Py 0.5']}, "
				+ "'outputFormat':{'stdout':['foroutput $val$']}, "
				+ "'outputs':{'val':{'domain':'Integer()'}}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		// Monitor used only to wake the polling loop below when the run reports new output.
		final Object o = new Object();
		// The visitor is registered after execute, so a notification can arrive before
		// registration. The timed wait below still rechecks every 10 ms, so a missed notifyAll
		// only delays the loop.
		ar.registerOutputVisitor(new AlgorithmRunVisitor() {

			@Override
			public void visit(AlgorithmRun r) {
				synchronized (o) {
					o.notifyAll();
				}
			}

		});

		AlgorithmOutputValue n = null;
		synchronized (o) {
			// getLastOutput returns null until the first "foroutput" line has been parsed, so the
			// loop exits on the first parsed value.
			while (n == null) {
				n = ar.getLastOutput("val");
				o.wait(10);
			}
		}
		assertEquals(0, ((Number) n.getValue()).intValue());
		// A delta of .24 accepts any first timestamp from 0.01 to 0.49. This includes the 0.25 the
		// test expects, but the value must come well before the run's end at about 0.5.
		assertEquals(.25, n.getTimestamp().doubleValue(), .24);

		ar.waitFor();
		// After the run ends, the last value must be 1, with a timestamp within 0.1 of 0.5.
		assertEquals(1, ((Number) ar.getLastOutputValueOnly("val")).intValue());
		assertEquals(.5, ar.getLastOutput("val").getTimestamp().doubleValue(), .1);
	}

	@Test
	public void testStartFinishTime() throws InterruptedException {
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Sleep $time$']}, "
				+ "'inputs':{'time':{'domain':'Real[0, inf)'}}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("time", 0.2);

		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);
		ar.waitFor();

		// The helper sleeps 0.2 s, but process start-up adds time. The window .5 ± .3 accepts any
		// wall time from 0.2 s to 0.8 s between the recorded start and finish.
		assertEquals(.5, (ar.getFinishTime().getTime() - ar.getStartTime().getTime()) / 1000.0, .3);
	}

	@Test
	public void testGetOptionalOutput() throws InterruptedException {
		// With number = -0.2, the echoed line is "blah -0.2 2 blah 3". The format "blah $result$
		// [$opt$]" matches twice: first result -0.2 with opt 2, then result 3 with the bracketed
		// opt absent.
		String json = echoJson
				+ " \"blah $number$ 2 blah 3\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'Integer(0,2)'}}, "
				+ "'outputFormat':{'stdout':['blah $result$ [$opt$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		System.out.println(ar.getRawOutput());
		// Last values are tracked per output: result ends at 3 from the second match, while opt
		// keeps 2 from the first match because the second match had none.
		assertEquals(Double.valueOf(3), ar.getLastOutputValueOnly("result"));
		// An Integer domain yields a Long, so the comparison must use Long.valueOf rather than an
		// Integer.
		assertEquals(Long.valueOf(2), ar.getLastOutputValueOnly("opt"));
	}
	
	/**
	 * A test that ensures that when the algorithm produces a value not in its optional domain (but actually its domain)
	 * nothing bad happens.
	 */
	@Test
	public void testGetOptionalOutputOutOfDomain() throws InterruptedException {
		// Same echoed line as the previous test, but opt's domain Integer(0,1) excludes the 2 that
		// is printed.
		String json = echoJson
				+ " \"blah $number$ 2 blah 3\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'Integer(0,1)'}}, "
				+ "'outputFormat':{'stdout':['blah $result$ [$opt$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(3), ar.getLastOutputValueOnly("result"));
		// The out-of-domain 2 leaves opt with no value, while result still parses to 3.
		assertEquals(null, ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testGetSemanticOutput() throws Exception {
		// The result output carries only semantics and no domain; the assertions below read it by
		// its semantics name, not by "result".
		String json = echoJson
				+ " \"blah $number$ 2 blah 3\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'semantics':'SOLUTION_QUALITY'}, 'opt':{'domain':'Integer(0,2)'}}, "
				+ "'outputFormat':{'stdout':['blah $result$ [$opt$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// Lookup by semantics name: "SOLUTION_QUALITY" returns the value parsed for the output
		// named result, which is 3 from the last match.
		assertEquals(Double.valueOf(3), ar.getLastOutputValueOnly("SOLUTION_QUALITY"));
		assertEquals(Long.valueOf(2), ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testGetSemanticWithDomainOutput() throws Exception {
		// Same as the previous test, but with a domain of Real(0, inf) on the semantic output,
		// which excludes the first match's -0.2 and includes the final 3.
		String json = 
				echoJson
				+ " \"blah $number$ 2 blah 3\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'semantics':'SOLUTION_QUALITY', 'domain':'Real(0, inf)'}, 'opt':{'domain':'Integer(0,2)'}}, "
				+ "'outputFormat':{'stdout':['blah $result$ [$opt$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// Only the last value is checked, and 3 lies inside Real(0, inf).
		assertEquals(Double.valueOf(3), ar.getLastOutputValueOnly("SOLUTION_QUALITY"));
		assertEquals(Long.valueOf(2), ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedDollarsInInput() throws InterruptedException {
		// In the callstring, a backtick before '$' gives a literal dollar. The echoed line is
		// "blah $3 -0.2", so opt must take "$3" and result -0.2.
		String json = echoJson
				+ " \"blah `$3 $number$\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah $opt$ [$result$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// The parsed string keeps the literal dollar sign.
		assertEquals("$3", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedBracketsInInput() throws InterruptedException {
		// Backtick-escaped brackets in the callstring become literal brackets around "3 -0.2". The
		// assertions expect opt "[3" and result -0.2.
		String json = echoJson
				+ " \"blah `[3 $number$`]\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah $opt$ [$result$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// The opening bracket stays in opt because it was passed to the program as plain text, not
		// as an optional-part marker.
		assertEquals("[3", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedTicksInInput() throws InterruptedException {
		// A doubled backtick gives one literal backtick, so "``3``" reaches the program as "`3`".
		// The unescaped brackets around " $number$" still let -0.2 through, as the result
		// assertion shows.
		String json = echoJson
				+ " \"blah ``3``[ $number$]\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah $opt$ [$result$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// opt must keep both literal backticks.
		assertEquals("`3`", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedBracketsInOutput() throws InterruptedException {
		// Input "`[3`]" echoes as "[3]", and the output format escapes its brackets the same way.
		// The brackets are therefore matched as text, and only the 3 between them goes to opt.
		String json = echoJson
				+ " \"blah `[3`] $number$\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah `[$opt$`] $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// opt is "3" without brackets, because in this format the brackets are literal text around
		// $opt$.
		assertEquals("3", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedDollarsInOutput() throws InterruptedException {
		// Input and format both contain "`$opt`$". The callstring passes the literal text "$opt$",
		// and the format matches that text literally instead of treating it as the opt variable.
		String json = echoJson
				+ " \"blah `$opt`$ $number$\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah `$opt`$ $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// With the only $opt$ in the format escaped, opt never gets a value and stays null.
		assertEquals(null, ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testEscapedTicksInOutput() throws InterruptedException {
		// "``3" echoes as "`3", and the format's "``" matches that single literal backtick before
		// $opt$.
		String json =  echoJson
				+ " \"blah ``3 $number$\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()'}}, "
				+ "'outputFormat':{'stdout':['blah ``$opt$ [$result$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// The matched backtick is consumed by the format, so opt is just "3".
		assertEquals("3", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testMixedVarOutput() throws InterruptedException {
		// opt declares a default of 'foo', but the echoed line "blah hello -0.2" supplies a value
		// for it.
		String json =  echoJson
				+ " \"blah hello $number$\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'opt':{'domain':'String()', 'default':'foo'}}, "
				+ "'outputFormat':{'stdout':['blah $opt$ [$result$]']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
		// The parsed "hello" is returned, not the declared default.
		assertEquals("hello", ar.getLastOutputValueOnly("opt"));
	}

	@Test
	public void testTerminate() throws InterruptedException {
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Sleep $time$']}, "
				+ "'inputs':{'time':{'domain':'Real[0, inf)'}}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		// A 3 s sleep is far longer than the time window asserted below, so the run can only end
		// that fast if terminate stops it.
		c.setConfigurationValue("time", 3);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) 
			env.fetchRun(c.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);
		// Lets the pool thread start the run before terminate is called. The time window below
		// accepts a stop at any point from launch to shortly after.
		Thread.yield();
		ar.terminate();
		ar.waitFor();

		// Wall time of 0 to 0.6 s, well under the 3 s requested, and a terminated status.
		assertEquals(.3, (ar.getFinishTime().getTime() - ar.getStartTime().getTime()) / 1000.0, .3);
		assertTrue(RunStatus.terminated(ar.getStatus()));
		// Fetches a run again for the same request and terminates it before it is executed.
		ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c.getAlgorithmRunRequest());
		// Terminating before execute means that, once the pool runs it, it finishes almost at once
		// (0 to 0.3 s) with a terminated status.
		ar.terminate();
		Global.getThreadPool().execute(ar);
		ar.waitFor();
		assertEquals(.0, (ar.getFinishTime().getTime() - ar.getStartTime().getTime()) / 1000.0, .3);
		assertTrue(RunStatus.terminated(ar.getStatus()));
	}

	@Test
	public void testAutoTerminate() throws InterruptedException {
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Py $time$']}, "
				+ "'inputs':{'time':{'domain':'Real[0, inf)'}, 'MAX_CPUTIME':{'semantics':'MAX_CPUTIME'}}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);

		// MAX_CPUTIME is declared as an input with that semantics and set as a scenario value,
		// capping CPU time at 0.2 s while the helper is asked for 2.
		c.setScenarioValue("MAX_CPUTIME", .2);
		c.setConfigurationValue("time", 2);

		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();

		// Measured CPU time must fall between 1.0 and 1.4 s, and the status must show a timeout.
		assertEquals(1.2, ar.getMeasuredCpuTime(), .2);
		assertTrue(RunStatus.timedOut(ar.getStatus()));
		// This request is taken before MAX_CPUTIME is raised to 0.3 on the next line.
		AlgorithmRunRequest ar2 = c.getAlgorithmRunRequest();
		c.setScenarioValue("MAX_CPUTIME", .3);
		// With max-time enforcement off for this request, the same helper run must not end with a
		// timed-out status.
		ar2.setEnforceMaxTime(false);
		ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(ar2);
		Global.getThreadPool().execute(ar);
		ar.waitFor();
		assertFalse(RunStatus.timedOut(ar.getStatus()));
	}

	@Test
	public void testGetRawOutput() throws InterruptedException {
		// The Java escape "\\n" puts backslash-n into the spec, and the assertion shows it
		// reaching stdout as a real newline. The quoted "a b" is appended as one more argument.
		String json = echoJson
				+ " \"foroutput $number$  \\n blah\" \"a b\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, 'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		System.out.println(((ExternalAlgorithmImplementation) c.getImplementation()).getInputFormat());
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// Expected stdout, exactly as retained: the "-e" flag echoed first, the two spaces after
		// -0.2 kept, the newline, then "a b" and a final newline.
		assertEquals("-e foroutput -0.2  \n blah a b\n", ar.getRawOutput("stdout"));
	}

	@Test
	public void testRepeatedGetRawOutput() throws InterruptedException {
		String json = echoJson + " \"foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// Reading the raw output a second time must give the same text, so a read does not consume
		// it.
		assertEquals(ar.getRawOutput(), ar.getRawOutput());
	}

	@Test
	public void testGetParsedOutputValueReal() throws InterruptedException {
		String json = echoJson
				+ " \"foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$']}"
				+ "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(Double.valueOf(-.2), ar.getLastOutputValueOnly("result"));
	}

	@Test
	public void testGetOutputForInput() throws InterruptedException {
		String json = echoJson
				+ " \"foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$']}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		try {
			// Asking for an input name ("number") as an output must throw
			// IllegalArgumentException; any other outcome reaches fail.
			ar.getLastOutputValueOnly("number");
			fail("accepted an input as output");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void testGetParsedOutputValueInteger() throws InterruptedException {
		// Integer-domain version of the Real test: -2 is printed on the middle line, between two
		// "blah" lines.
		String json = echoJson
				+ " \"blah \\n foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Integer(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Integer(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);

		c.setConfigurationValue("number", -2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// Integer-domain outputs come back as Long, here -2.
		assertEquals(Long.valueOf(-2), ar.getLastOutputValueOnly("result"));
	}

	@Test
	public void testGetLastOutput() throws InterruptedException {
		// The second output pattern never matches the echoed text, so neverproduced is declared
		// but gets no values.
		String json = echoJson
				+ " \"blah \\n foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'neverproduced':{'domain':'Real(0,1)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$', 'fdgjkdsldskj $neverproduced$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -0.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(ar.getLastOutput("result"), ar.getOutput("result").get(0));
		// For an output that never matched, every accessor returns null, including the list form
		// getOutput(name), which does not return an empty list.
		assertNull(ar.getOutput("neverproduced"));
		assertNull(ar.getLastOutputValueOnly("neverproduced"));
		assertNull(ar.getLastOutput("neverproduced"));
		assertNull(ar.getOutput().getLast("neverproduced"));
	}

	@Test
	public void testNonhalEnforceTimeout() throws InterruptedException {
		// Used both as the CPU cap and as the helper's argument, so the helper asks for the same
		// time it is capped at.
		final double captime = .5;
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Py $time$']}, "
				+ "'inputs':{'time':{'semantics':'MAX_CPUTIME'}}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);

		c.setProblemInstance(nullInst);

		// Both 'time' and MAX_CPUTIME are set as scenario values, because 'time' here is the input
		// declared with MAX_CPUTIME semantics.
		c.setScenarioValue("MAX_CPUTIME", captime);
		c.setScenarioValue("time", captime);

		AlgorithmRunRequest arr = c.getAlgorithmRunRequest();
		// A request marked not HAL-runnable makes fetchRun return a NonHALExternalAlgorithmRun.
		// This run does not launch the process itself; it takes a PID, raw output and status
		// reported to it from outside.
		arr.setHalRunnable(false);
		NonHALExternalAlgorithmRun ar = (LocalExecutionManager.NonHALExternalAlgorithmRun) env.fetchRun(arr);

		Global.getThreadPool().execute(ar);

		// The companion run that really executes the helper is given a 1000 s cap, so the 0.5 s
		// limit is judged only on the non-HAL run. It is fetched from envR so its raw output can
		// be forwarded.
		c.setScenarioValue("MAX_CPUTIME", 1000.0);
		LocalExternalAlgorithmRun ar2 = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());

		final Object o4 = new Object();
		// Wakes the wait loop below whenever the companion run parses output.
		ar2.registerOutputVisitor(new AlgorithmRunVisitor() {
			public void visit(AlgorithmRun r) {
				synchronized (o4) {
					o4.notifyAll();
				}
			}
		});

		Global.getThreadPool().execute(ar2);

		// Polls until the companion process is running, so that getPID returns a live process id
		// to hand to the non-HAL run.
		while (!RunStatus.isRunning(ar2.getStatus())) {
			synchronized (o4) {
				o4.wait(10);
			}
		}
		// Feeding the companion's PID, then its final raw output and status, is the sequence the
		// non-HAL run needs before its own waitFor can return.
		ar.reportStarted(ar2.getPID());
		ar2.waitFor();
		ar.reportFinalOutput(ar2.getRawOutput(), (int) ar2.getStatus());
		ar.waitFor();

		assertTrue(RunStatus.timedOut(ar.getStatus()));
		// 4/3 × 0.5 + 1 ≈ 1.667 s of total CPU time, within 0.1. The non-HAL run must report a
		// timeout because this exceeds its 0.5 s cap.
		assertEquals(4 / 3.0 * captime + 1, ar.getTotalCpuTime(), .1);
		// The non-HAL run must report the same total CPU time as the run that actually executed
		// the process.
		assertEquals(ar2.getTotalCpuTime(), ar.getTotalCpuTime(), .1);
	}

	@Test
	public void testNonhalGetLastOutput() throws InterruptedException {
		// Each thread that passes all its assertions adds one entry. An AssertionError in a worker
		// thread only ends that thread and does not fail the test, so the final size check is what
		// catches failures. Vector's methods are synchronized, so adds from several threads are
		// all counted.
		final Vector<Integer> cnt = new Vector<Integer>();
		final String json2 = echoJson
				+ " \"blah \\n foroutput $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, " + "'outputFormat':{'stdout':['foroutput $result$']}}";
		int n = 10;
		Thread[] t = new Thread[n];
		// Ten threads fetch and drive non-HAL runs at the same time on the shared discarding
		// environment.
		for (int i = 0; i < n; i++) {
			class R extends Thread {
				public void run() {
					ParameterizedAlgorithm c2 = ParameterizedAlgorithm.fromSpec(json2);
					c2.setProblemInstance(nullInst);
					c2.setConfigurationValue("number", -0.2);

					AlgorithmRunRequest arr2 = c2.getAlgorithmRunRequest();
					arr2.setHalRunnable(false);
					arr2.setEnforceMaxTime(false);
					NonHALExternalAlgorithmRun ar2 = (LocalExecutionManager.NonHALExternalAlgorithmRun) env
							.fetchRun(arr2);
					Global.getThreadPool().execute(ar2);
					// A PID of -1 is reported because no process exists; the output map below
					// stands in for what the process would have printed.
					ar2.reportStarted(-1);
					Map<String, String> fakeout = new HashMap<String, String>();
					fakeout.put("stdout", "blah \n foroutput -0.2 \n blah");
					// stderr carries time-style real/user/sys lines. The measured CPU time
					// asserted below is user + sys = 0.01 + 0.02 = 0.03, not the real 0.12.
					fakeout.put("stderr", "real 0.12\n" + "user 0.01\n" + "sys 0.02\n");
					ar2.reportFinalOutput(fakeout, 0);

					try {
						ar2.waitFor();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}

					assertEquals(Double.valueOf(-0.2), ar2.getOutput("result").get(0).getValue());
					assertEquals(ar2.getLastOutput("result"), ar2.getOutput("result").get(0));
					// Exact to 1e-5, so the value is taken from user and sys alone, with real
					// ignored.
					assertEquals(.03, ar2.getMeasuredCpuTime(), .00001);
					// Reached only if every assertion above passed in this thread.
					cnt.add(null);
				}
			}
			;
			t[i] = new R();
		}
		for (Thread th : t)
			th.start();
		for (Thread th : t)
			th.join();
		// All ten threads must have reached the end of their run method.
		assertEquals(n, cnt.size());

	}

	@Test
	public void testRepeatedGetOutput() throws InterruptedException {
		String json = echoJson + " \"foroutput $number$ \\n blah\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$']"
				+ "}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);

		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -0.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);
		ar.waitFor();
		// Two reads of the full output set must be equal, so reading does not consume parsed
		// values.
		assertEquals(ar.getOutput(), ar.getOutput());
	}

	@Test
	public void testMultipleOutput() throws InterruptedException {
		// The echoed text is "foroutput 3 2", then "foroutput 4 foroutput -0.2", then "blah". The
		// first line yields 3 (the trailing 2 is ignored), and the second line yields two matches,
		// 4 and -0.2, for three values in all.
		String json = echoJson
				+ " \"foroutput 3 2 \\n foroutput 4 foroutput $number$ \\n blah\"']}, 'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, " + "'outputFormat':{'stdout':['foroutput $result$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);

		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -0.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		assertEquals(3, ar.getOutput("result").size());
		// Index 1 is the second match in output order, which is 4.
		assertEquals(Double.valueOf(4), ar.getOutput("result").get(1).getValue());
	}

	@Test
	public void testCpuTimesOutput() throws InterruptedException {
		// Three lines print a result and a CPU time each: (3, 1), (4, 2) and (-0.2, 3). The time
		// output carries CPUTIME semantics.
		String json = echoJson
				+ " \"foroutput 3 1 \\n foroutput 4 2 \\n foroutput $number$ 3\\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'time':{semantics='CPUTIME'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$ $time$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -0.2);

		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();

		// Read by semantics name, the last CPU time is 3.0 from the third line.
		assertEquals(3.0, ((Double) ar.getLastOutputValueOnly("CPUTIME")).doubleValue(), 0.0);
		assertEquals(2.0, ((Number) ar.getOutput("time").get(1).getValue()).doubleValue(), 0.0);

		// Repeated lookups by semantics name must return equal lists.
		assertEquals(ar.getOutput("CPUTIME"), ar.getOutput("CPUTIME"));
	}

	@Test
	public void testProgressUpdating() throws Exception {
		// The helper is called with a fixed 0.5; the INSTANCE_FILE input 'class' gets no explicit
		// value, and the null instance is set below.
		String json = "{'tags':[['external']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Py 0.5']}, "
				+ "'inputs':{'class':{'semantics':'INSTANCE_FILE'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'time':{semantics='CPUTIME'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$ $time$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);

		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		final Object o = new Object();
		ar.registerOutputVisitor(new AlgorithmRunVisitor() {

			@Override
			public void visit(AlgorithmRun r) {
				synchronized (o) {
					o.notifyAll();
				}
			}

		});

		// The first read happens inside the lock, and later reads happen after each 10 ms wait, so
		// an update between reads is still picked up on the next pass.
		synchronized (o) {
			Object out = ar.getLastOutputValueOnly("result");
			while (out == null) {
				o.wait(10);
				out = ar.getLastOutputValueOnly("result");
			}
			// The first progress report must be result 0 with CPU time 0.0, taken before the run
			// finishes.
			assertEquals(0.0, ((Number) out).doubleValue(), 0);
			assertEquals(0.0, ((Double) ar.getLastOutputValueOnly("CPUTIME")).doubleValue(), 0.0);
		}

		ar.waitFor();
		assertEquals(1, ((Number) ar.getLastOutputValueOnly("result")).doubleValue(), 0.0);
		// Final values: result 1 and a reported CPUTIME of exactly 0.02. The run's own total CPU
		// time, asserted next, is about 0.5 s.
		assertEquals(0.02, ((Double) ar.getLastOutputValueOnly("CPUTIME")).doubleValue(), 0);
		// getTotalCpuTime is checked separately from the CPUTIME output above and is expected to
		// be about 0.5 s, within 0.1.
		assertEquals(.5, ar.getTotalCpuTime(), .1);
	}

	@Test
	public void testError() throws Exception {
		// The callstring passes an option the java launcher rejects, so the process fails at
		// start-up and writes its error text to stderr.
		String json =  "{'tags':[['external']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classds']}, 'inputs':{'script':{'semantics':'INSTANCE_FILE'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'time':{semantics='CPUTIME'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$ $time$']}}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) envR.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// envR keeps stderr, and the launcher's error text must contain "Java".
		assertTrue(ar.getRawOutput("stderr").contains("Java"));

	}

	@Test
	public void testNullLastOutput() throws InterruptedException {
		// Sleep with 0 prints no "foroutput" line, so no output pattern can match.
		String json = "{'tags':[['dummy']], 'command':'java', "
				+ "'inputFormat':{'callstring':['-classpath target/classes:target/test-classes ca.ubc.cs.beta.hal.utils.Sleep 0']}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}, 'time':{semantics='CPUTIME'}}, "
				+ "'outputFormat':{'stdout':['foroutput $result$ $time$']"
				+ "}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);

		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());
		Global.getThreadPool().execute(ar);

		ar.waitFor();

		// A declared output that never matched reads as null, not as zero.
		assertEquals(null, ar.getLastOutputValueOnly("result"));

	}

	@Test
	public void testGetParsedMultilineOutput() throws InterruptedException {
		// Both the echoed text and the output pattern contain a newline between "foroutput" and
		// the value, so the match has to span lines.
		String json = echoJson
				+ " \"foroutput \\n $number$ \\n blah\"']}, "
				+ "'inputs':{'number':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputs':{'result':{'domain':'Real(-inf, inf)'}}, "
				+ "'outputFormat':{'stdout':['foroutput \\n $result$']"
				+ "}" + "}";
		ParameterizedAlgorithm c = ParameterizedAlgorithm.fromSpec(json);
		c.setProblemInstance(nullInst);
		c.setConfigurationValue("number", -.2);
		LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(c
				.getAlgorithmRunRequest());

		Global.getThreadPool().execute(ar);

		ar.waitFor();
		// The value on the line after "foroutput" must still be parsed as -0.2.
		assertEquals(Double.valueOf(-.2), ar.getOutput("result").get(0).getValue());
	}
	
	@Test
	@Ignore("its spec and instance, weirdAlgBugJSON.json, are missing")
	public void testAlgorithmRegexPlusInvert() throws InterruptedException
	{
		try {
			// Reads the spec from a classpath resource. The same file name, under a relative
			// "test/..." path, is used as the problem instance.
			String spec = Misc
					.readResourceToString("/ca/ubc/cs/beta/hal/environments/executionmanagers/"
							+ "weirdAlgBugJSON.json");
			Algorithm alg = (Algorithm) Misc.fromSpec(spec);
			alg.setProblemInstance(new FileProblemInstance(new File("test/ca/ubc/cs/beta/hal/environments/executionmanagers/"
					+ "weirdAlgBugJSON.json")));
			AlgorithmRunRequest req = alg.getAlgorithmRunRequest();
			LocalExternalAlgorithmRun ar = (LocalExecutionManager.LocalExternalAlgorithmRun) env.fetchRun(req);
			Global.getThreadPool().execute(ar);
			ar.waitFor();
			// Expects a parsed boolean result, runtime 12.85, no runlength, cost 156.0 and seed
			// 98765 as a Long. Any exception is printed and then turned into a plain fail.
			assertEquals(false, ar.getLastOutput("result").getValue());
			assertEquals(12.85, ar.getLastOutput("runtime").getValue());
			assertEquals(null, ar.getLastOutput("runlength"));
			assertEquals(156.0, ar.getLastOutput("cost").getValue());
			assertEquals(98765L, ar.getLastOutput("seed").getValue());
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
}
