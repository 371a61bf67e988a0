/*
 * Runs LearnConfiguration and LearnLPGConfiguration each as a separate java process on a small
 * planning domain, two problems and spec files written into the temporary folder. The tests then
 * check the exit code, the printed log, the files left in the knowledge folder and the SQLite
 * database. inputs builds the files and the shared argument list. run launches a learner and
 * captures what it printed, and knowledge and arguments read the results. The last test calls the
 * private getTransformedArgumentString by reflection instead of starting a process.
 */
package ca.ubc.cs.beta.planning.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two learners, each run as the program runs, in a JVM of its own (they end with
 * System.exit) working in a temporary folder, on a domain, two problems, spec files and a
 * knowledge folder made there. The planner is the stand-in under stubs/planner, the configurator
 * program the one under stubs/resources/paramils.
 */
class LearnersTest {

	/**
	 * Resolved against the test's own working directory when the class loads. It is absolute
	 * because the learners run with the temporary folder as their working directory.
	 */
	private static final String PLANNER = new File("stubs/planner/planner.py").getAbsolutePath();

	/**
	 * Fresh for each test. It holds the inputs, the database, the knowledge folder, out.txt, and
	 * any working folders the learners make.
	 */
	@TempDir
	File dir;

	/**
	 * Writes the domain, the problems, an environment spec and the planner's spec; gives the
	 * arguments both learners take, with both environments read from that one spec.
	 */
	private List<String> inputs() throws IOException {
		// The learners receive this path as --domainFilename. The planner spec also fixes it as
		// the domainFile input.
		File domain = write("domain.pddl", "(define (domain d) (:action a :parameters (?x)) (:action b :parameters (?x ?y)))");
		// Must exist before the problem files are written into it; the problems folder is also the
		// --instancesFolder, so it yields exactly two instances.
		new File(dir, "problems").mkdir();
		write("problems/p1.pddl", "(define (problem p1) (:domain d) (:objects x y) (:goal (and (g x) (g y))))");
		write("problems/p2.pddl", "(define (problem p2) (:domain d) (:objects x y z) (:goal (and (g x) (not (g y)) (g z))))");
		// One environment spec, given as both the configuration and the analysis environment. This
		// is why LearnLPGConfiguration reports that the analysis environment already existed.
		write("env.json", "{'classname':'ca.ubc.cs.beta.hal.environments.Environment', 'name':'local', 'preferences':{'MAX_SIMULT_TARGET_RUNS':2},"
				+ " 'executionManager':{'classname':'ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager', 'stdout':'DISCARD', 'stderr':'DISCARD'}}");
		// The planner spec: domainFile is fixed to the written domain, noise is real in [0, 1]
		// with default 0.5, and lagrange is in [0, 1] with default 0. The solution quality is read
		// from a stdout line "plan steps <n>".
		write("planner.json", "{'classname':'ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm', 'name':'planner',"
				+ " 'implementation':{'classname':'ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation', 'name':'planner', 'command':'python',"
				+ " 'deterministic':false, 'inputFormat':{'callstring':['" + PLANNER + " -o $domainFile$ -f $problem$ -seed $seed$ -noise $noise$ -lagrange $lagrange$']},"
				+ " 'inputs':{'domainFile':{'domain':'File()', 'default':'" + domain + "', 'fixed':true}, 'problem':{'semantics':'INSTANCE_FILE'},"
				+ " 'seed':{'semantics':'SEED'}, 'noise':{'domain':'Real[0, 1]', 'default':0.5}, 'lagrange':{'domain':'[0, 1]', 'default':0}},"
				+ " 'outputFormat':{'stdout':['plan steps $SOLUTION_QUALITY$']}, 'outputs':{'SOLUTION_QUALITY':{'semantics':'SOLUTION_QUALITY', 'domain':'Real[0, inf)'}}}}");
		// A mutable list so tests can append options. The domain path sits at index 1, right after
		// --domainFilename, which is the entry the missing-domain test replaces. The cputime
		// limits of 2 and 3 keep each learner run short.
		return new ArrayList<String>(Arrays.asList("--domainFilename", domain.getPath(), "--instancesFolder", new File(dir, "problems").getPath(),
				"--knowledgeFolder", new File(dir, "knowledge").getPath(), "--dataManagerType", "sqlite", "--dataManagerURI", dbUri(),
				"--configurationEnvironmentFilename", new File(dir, "env.json").getPath(), "--analysisEnvironmentFilename", new File(dir, "env.json").getPath(),
				"--targetAlgorithmSpecFilename", new File(dir, "planner.json").getPath(), "--configurationStartingSeed", "1",
				"--configurationSubrunCputime", "2", "--configurationCputime", "3", "--configurationDiscretizationFactor", "2",
				"--validationAnalysisSubrunCputime", "2", "--validationAnalysisNumRunsPerInstance", "1"));
	}

	/**
	 * The name is relative to the temporary folder, and any subfolder in it must already exist.
	 */
	private File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * The same path serves the learners and the later reopening of their database by the test.
	 */
	private String dbUri() {
		return "jdbc:sqlite:" + new File(dir, "learn.db").getAbsolutePath();
	}

	/**
	 * Runs the learner in a new JVM working in the temporary folder; checks its exit code and gives
	 * what it printed.
	 */
	private String run(Class<?> learner, List<String> args, int exit) throws Exception {
		// The child uses the test JVM's own java executable and class path, so the learner classes
		// and their libraries resolve; the main class is named by its binary name.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), learner.getName()));
		command.addAll(args);
		File out = new File(dir, "out.txt");
		// Stderr is merged into out.txt, so stack traces can be searched too. The working
		// directory is the temporary folder, so working folders made under relative paths appear
		// there.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// Fails with "still running" if the learner has not exited within five minutes.
		assertTrue(p.waitFor(5, TimeUnit.MINUTES), "still running");
		String printed = new String(Files.readAllBytes(out.toPath()));
		// The printed text is the failure message, so a wrong exit code shows the learner's log.
		assertEquals(exit, p.exitValue(), printed);
		return printed;
	}

	private String knowledge(String name) throws IOException {
		// Trimmed, so a trailing newline does not affect the comparisons.
		return new String(Files.readAllBytes(new File(dir, "knowledge/" + name).toPath())).trim();
	}

	/**
	 * @return the parameters of an argument string "-a 1 -b 2" (or with two dashes), in order
	 */
	private static Map<String, String> arguments(String s) {
		// Splits on single spaces and pairs each token with the next. For example, "-noise 0.5
		// -lagrange 1" gives {-noise=0.5, -lagrange=1} in that order. A trailing unpaired token is
		// dropped, and a flag with no value shifts every later pair.
		Map<String, String> out = new LinkedHashMap<String, String>();
		String[] t = s.trim().split(" ");
		for(int i = 0; i + 1 < t.length; i += 2) {
			out.put(t[i], t[i + 1]);
		}
		return out;
	}

	@Test
	void testLearnConfigurationWritesTheBestValidatedDesign() throws Exception {
		List<String> args = inputs();
		// Two dashes and a transformed output are asked for, and the two configuration runs go in
		// parallel.
		args.addAll(Arrays.asList("--configurationObjective", "runtime", "--numberOfConfigurationRuns", "2", "--doConfigurationRunsInParallel", "true",
				"--useTwoDashes", "true", "--outputTransformedConfiguration", "true"));
		String printed = run(LearnConfiguration.class, args, 0);

		// the winner is the design whose validation scored lowest
		List<Double> scores = new ArrayList<Double>();
		// Collects one score per "Performance was" line; between one and two such lines are
		// accepted.
		Matcher m = Pattern.compile("Performance was (\\S+)").matcher(printed);
		while(m.find()) {
			scores.add(Double.valueOf(m.group(1)));
		}
		assertTrue(scores.size() >= 1 && scores.size() <= 2, printed);
		m = Pattern.compile("Winning design had solution quality: (\\S+)").matcher(printed);
		assertTrue(m.find(), printed);
		// The reported winner must equal the lowest score exactly, with a tolerance of 0, so lower
		// scores are better.
		assertEquals(scores.stream().mapToDouble(d -> d).min().getAsDouble(), Double.parseDouble(m.group(1)), 0);

		// The keys carry two dashes because --useTwoDashes is true, and noise comes before
		// lagrange.
		Map<String, String> design = arguments(knowledge("winningDesignUntransformedArgumentString.txt"));
		assertEquals(Arrays.asList("--noise", "--lagrange"), new ArrayList<String>(design.keySet()));
		// The test accepts only these noise values and only 0 or 1 for lagrange.
		assertTrue(Arrays.asList("0.0", "0.5", "1.0").contains(design.get("--noise")), design.toString());
		assertTrue(Arrays.asList("0", "1").contains(design.get("--lagrange")), design.toString());
		String callstring = knowledge("winningDesignSampleCallstring.txt");
		// The \Q...\E parts match the planner path, domain path and unfilled $problem$ literally.
		// The seed may be any digits, and the noise value is quoted because it contains a dot.
		assertTrue(callstring.matches("python \\Q" + PLANNER + " -o " + new File(dir, "domain.pddl") + " -f $problem$\\E -seed \\d+ -noise "
				+ Pattern.quote(design.get("--noise")) + " -lagrange " + design.get("--lagrange")), callstring);
		// the lagrange flag is given only when set
		assertEquals("-noise " + design.get("--noise") + ("1".equals(design.get("--lagrange")) ? " -lagrange" : ""),
				knowledge("winningDesignArgumentString.txt"));

		// its working folders are gone
		assertFalse(new File(dir, "PILS_scratch").exists());
		// Neither working folder may remain in the temporary folder after the learner exits.
		assertFalse(new File(dir, "native").exists());
	}

	@Test
	void testLearnLPGConfigurationStoresKnownQualitiesAndWritesTheWinner() throws Exception {
		List<String> args = inputs();
		// Adds the initial-analysis options this learner reads; one configuration run, not in
		// parallel.
		args.addAll(Arrays.asList("--initialAnalysisSubrunCputime", "2", "--initialAnalysisNumRunsPerInstance", "1", "--numberOfConfigurationRuns", "1",
				"--doConfigurationRunsInParallel", "false"));
		String printed = run(LearnLPGConfiguration.class, args, 0);
		// both environments come from one spec: the second is already stored, and the run goes on
		assertTrue(printed.contains("Analysis environment already existed"), printed);
		assertTrue(printed.contains("Winning design had solution quality: "), printed);

		// This learner writes single-dash keys, again noise then lagrange.
		Map<String, String> design = arguments(knowledge("winningDesignArgumentString.txt"));
		assertEquals(Arrays.asList("-noise", "-lagrange"), new ArrayList<String>(design.keySet()));
		// The sample callstring carries both flags with their values.
		assertTrue(knowledge("winningDesignSampleCallstring.txt").endsWith("-noise " + design.get("-noise") + " -lagrange " + design.get("-lagrange")));

		// each instance holds the quality the default configuration reached on it
		SQLiteDataManager dm = new SQLiteDataManager(URI.create(dbUri()));
		int n = 0;
		for(ProblemInstance i : dm.getInstanceDistribution("problems instance set")) {
			assertTrue(((Number) i.getFeatureValue("Known solution quality")).doubleValue() >= 2, i.toString());
			n++;
		}
		// Both problem files must have become instances of the stored set.
		assertEquals(2, n);
	}

	@Test
	void testMissingDomainFileStopsBeforeAnyRun() throws Exception {
		List<String> args = inputs();
		// Index 1 is the value after --domainFilename; it now names a file that was never written.
		args.set(1, new File(dir, "none.pddl").getPath());
		args.addAll(Arrays.asList("--initialAnalysisSubrunCputime", "2", "--initialAnalysisNumRunsPerInstance", "1", "--numberOfConfigurationRuns", "1",
				"--doConfigurationRunsInParallel", "false"));
		for(Class<?> learner : Arrays.asList(LearnConfiguration.class, LearnLPGConfiguration.class)) {
			// the error is printed, and the program exits with 1
			String printed = run(learner, args, 1);
			assertTrue(printed.contains("IllegalArgumentException: Specfied domain file " + args.get(1) + " either doesn't exist"), printed);
			assertFalse(printed.contains("Defined instance distribution."), printed);
			// The knowledge folder must exist, since File.list gives null for a missing one, and
			// must stay empty. The second learner also sees whatever the first left there.
			assertEquals(0, new File(dir, "knowledge").list().length);
		}
	}

	@Test
	void testTransformedArgumentStringUsesThePlannersFlags() throws Exception {
		// The method is private and static, so access is forced and invoke gets a null receiver.
		Method m = LearnConfiguration.class.getDeclaredMethod("getTransformedArgumentString", ParameterSetting.class);
		m.setAccessible(true);
		ParameterSettingBuilder b = new ParameterSettingBuilder();
		b.put("maximize", "1").put("lagrange", 0L).put("walkplan", 1L).put("vicinato", 2L).put("triomemory", 2L).put("lpar", 3L);
		b.put("ncut", 4L).put("no_cut", 1L).put("hpar", 5L).put("noise", 0.1);
		// Every emitted item ends with a space. In the expected string lagrange 0 emits nothing,
		// lpar 3 becomes "-lpar_cut_neighb 3", and noise 0.1 becomes "-noise 0.1".
		assertEquals("-maximize -walkplan -lowmemory -lpar_cut_neighb 3 -ncut_neighb -npar_cut_neighb 4 -no_lcut_neighb -no_hcut_neighb -hpar_cut_neighb 5 -noise 0.1 ",
				m.invoke(null, b.build()));
		b = new ParameterSettingBuilder();
		b.put("triomemory", "1").put("no_cut", 0L);
		// With only triomemory "1" and no_cut 0, the one emitted item is "-nomutex".
		assertEquals("-nomutex ", m.invoke(null, b.build()));
	}
}
