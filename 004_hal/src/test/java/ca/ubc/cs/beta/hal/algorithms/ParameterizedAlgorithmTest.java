/*
 * Checks ParameterizedAlgorithm against one shared spec. Algorithms, features and instance lists
 * must rebuild as equal objects from their spec text. Configuration and scenario settings are
 * checked against their parameter spaces, including a prohibited pair of values and a conditional
 * input. The command string is filled from the callstring template. Each test parses SPEC anew, so
 * a setting made in one test does not reach another.
 */
package ca.ubc.cs.beta.hal.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.parameters.FileDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Algorithms read from the spec format users write, their settings checked against their spaces,
 * and their command lines.
 */
class ParameterizedAlgorithmTest {

	/**
	 * In the callstring, brackets mark optional parts, and a backtick makes the next character
	 * literal. So `[ and `] print brackets, and ```$ prints `$, as the command string test
	 * expects. hitime is active only while its own value lies in Real(0, inf), so its default of 0
	 * leaves it inactive. The prohibited entry forbids time in [1, 2] together with hitime 3.
	 */
	private static final String SPEC = "{'command':'python', 'name':'algA', 'tags':[['dummy']], 'path':'test', 'deterministic':false,"
			+ " 'inputFormat':{'callstring':['test.py -i $file$ -c $cap$ $time$ [-h $hitime$] [-m `[$mode$`]] ```$']},"
			+ " 'inputs':{'time':{'domain':'Real[0, inf)', 'default':0.5}, 'file':{'semantics':'INSTANCE_FILE'},"
			+ " 'hitime':{'domain':'Real[0, inf)', 'default':0, 'conditional':[{'hitime':{'domain':'Real(0, inf)'}}]},"
			+ " 'mode':{'domain':'[a, b]', 'fixed':true}, 'cap':{'semantics':'MAX_CPUTIME'}},"
			+ " 'outputFormat':{'stdout':['foroutput $v$ $t$']}, 'outputs':{'v':{'domain':'Real()'}, 't':{'semantics':'CPUTIME'}},"
			+ " 'prohibited':[{'time':{'domain':'Real[1, 2]'}, 'hitime':{'domain':[3]}}]}";

	@Test
	void specsRoundTrip(@TempDir Path dir) throws Exception {
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(SPEC);
		alg.setConfigurationValue("time", 0.1);
		alg.setScenarioValue("MAX_CPUTIME", 2);
		// The scenario value is set under the semantic name MAX_CPUTIME. After the round trip it
		// reads back under the input name cap, as the double 2.0.
		ParameterizedAlgorithm back = Misc.fromSpec(alg.toSpec());
		assertEquals(alg, back);
		assertEquals(2.0, back.getScenarioValue("cap"));
		// The parameterless algorithm and the implementation must each round-trip on their own as
		// well.
		assertEquals(alg.getParameterlessAlgorithm("x"), Misc.fromSpec(alg.getParameterlessAlgorithm("x").toSpec()));
		assertEquals(alg.getImplementation(), Misc.fromSpec(alg.getImplementation().toSpec()));

		// The feature's domain is a FileDomain, so a value given as a path string comes back as a
		// File after the round trip.
		Feature domain = new Feature("Planning domain", Collections.singleton(Set.of("pddl", "strips")), new FileDomain(FileDomain.Restriction.ANY));
		assertEquals(domain, Misc.fromSpec(domain.toSpec()));
		File f = Files.writeString(dir.resolve("i1"), "p cnf 1 1").toFile();
		FileProblemInstance inst = new FileProblemInstance(f);
		inst.addTags("pddl");
		inst.addFeatureValue(domain, f.getPath());
		// The list holds one instance tagged pddl, so its common tags are just that one tag.
		InstanceList list = new InstanceList("set", Collections.singletonList(inst));
		InstanceList listBack = Misc.fromSpec(list.toSpec());
		assertEquals(list, listBack);
		assertEquals(f, listBack.get(0).getFeatureValue("Planning domain"));
		assertEquals(Set.of("pddl"), listBack.getCommonTags());
		// content identifies an instance, not its path
		assertEquals(inst, new FileProblemInstance(Files.writeString(dir.resolve("i2"), "p cnf 1 1").toFile()));
	}

	@Test
	void settingsAreCheckedAgainstTheirSpace() {
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(SPEC);
		// Each of these is refused with IllegalArgumentException: -1 lies outside time's Real[0,
		// inf), c lies outside mode's [a, b], and nope names no input.
		assertThrows(IllegalArgumentException.class, () -> alg.setConfigurationValue("time", -1));
		assertThrows(IllegalArgumentException.class, () -> alg.setScenarioValue("mode", "c"));
		assertThrows(IllegalArgumentException.class, () -> alg.setConfigurationValue("nope", 1));
		// mode is marked fixed in SPEC and is set here through setScenarioValue.
		alg.setScenarioValue("mode", "b");
		assertEquals("b", alg.getScenarioValue("mode"));
		// strings are cast; a prohibited combination is refused and leaves the configuration as it was
		alg.updateConfiguration(new ParameterSettingBuilder().put("hitime", "3").build());
		// With hitime already 3, time 1.5 hits the prohibited entry, so the update throws and time
		// keeps its default of 0.5.
		assertThrows(IllegalArgumentException.class, () -> alg.updateConfiguration(new ParameterSettingBuilder().put("time", 1.5).build()));
		assertEquals(0.5, alg.getConfigurationValue("time"));
		// SEED is no input of SPEC. It is refused unless the second argument true is given. With
		// true, the update goes through and sets time to 4, read back as 4.0; 4 lies outside [1,
		// 2], so it is not prohibited.
		assertThrows(IllegalArgumentException.class, () -> alg.updateConfiguration(new ParameterSettingBuilder().put("SEED", 1).build()));
		alg.updateConfiguration(new ParameterSettingBuilder().put("SEED", 1).put("time", 4).build(), true);
		assertEquals(4.0, alg.getConfigurationValue("time"));

		ParameterSpace space = alg.getConfigurationSpace();
		assertTrue(space.isValidSetting(alg.getConfiguration()));
		// The same prohibited pair makes isValidSetting return false without throwing.
		assertFalse(space.isValidSetting(new ParameterSettingBuilder().put("time", 1.5).put("hitime", 3).build()));
		// hitime is inactive at 0, so it needs no value; time always does
		assertTrue(space.isValidSetting(new ParameterSettingBuilder().put("time", 1.5).build()));
		// hitime 1 is active, but the required time is missing.
		assertFalse(space.isValidSetting(new ParameterSettingBuilder().put("hitime", 1).build()));
		// An unknown key x makes a setting invalid even when time is valid.
		assertFalse(space.isValidSetting(new ParameterSettingBuilder().put("time", 1).put("x", 1).build()));
		// cast turns the text "2" into time's real type, 2.0.
		assertEquals(2.0, space.cast(new ParameterSettingBuilder().put("time", "2")).build().get("time"));
	}

	@Test
	void commandStringFillsPlaceholders(@TempDir Path dir) throws Exception {
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(SPEC);
		ExternalAlgorithmImplementation impl = (ExternalAlgorithmImplementation) alg.getImplementation();
		// The spec's path becomes the working directory.
		assertEquals(new File("test"), impl.getWorkingDir());
		File f = Files.writeString(dir.resolve("inst"), "x").toFile();
		alg.setProblemInstance(new FileProblemInstance(f));
		// The cutoff 3 fills $cap$ as 3.0. In the expected string, the three spaces after 0.5 are
		// the separators that remain around the two optional parts that were left out, followed by
		// the escaped `$.
		alg.setScenarioValue("MAX_CPUTIME", 3);
		// hitime is inactive and mode unset, so their optional parts are left out
		assertEquals("python test.py -i " + f.getAbsolutePath() + " -c 3.0 0.5   `$", impl.getCommandString(alg.getAlgorithmRunRequest()));
		// Once hitime is 0.2 it is active and mode is a, so both optional parts appear, with mode
		// in literal brackets.
		alg.setConfigurationValue("hitime", 0.2);
		alg.setScenarioValue("mode", "a");
		assertEquals("python test.py -i " + f.getAbsolutePath() + " -c 3.0 0.5 -h 0.2 -m [a] `$", impl.getCommandString(alg.getAlgorithmRunRequest()));
		// With the scenario value and the instance cleared, $cap$ and $file$ stay in the string
		// unfilled.
		alg.setScenarioValue("MAX_CPUTIME", null);
		alg.setProblemInstance(null);
		assertEquals("python test.py -i $file$ -c $cap$ 0.5 -h 0.2 -m [a] `$", impl.getCommandString(alg.getAlgorithmRunRequest()));
	}
}
