/*
 * Tests LinearizingTransformation, which wraps a ParameterizedAlgorithm in a TransformedAlgorithm.
 * In the wrapper, LOG-scaled inputs appear as the natural log of the core value, and EXP-scaled
 * inputs appear as its exponential. Unscaled inputs and scenario values pass through unchanged.
 * Each test builds a core from a spec string, transforms it, writes through the wrapper and checks
 * what the core then holds, since the wrapper reads and writes the core returned by getCore.
 * Defaults, conditional domains and prohibitions are checked to be remapped into the wrapper's
 * space. A final test runs an Echo program to show that the mapped value reaches the command line.
 */
package ca.ubc.cs.beta.hal.algorithms.transformations;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.AbstractNumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class LinearizingTransformTest
{

	/**
	 * Shared by most tests and built once in setUp. The no-argument form turns integer LOG and EXP
	 * inputs into RealDomain inputs in the wrapper.
	 */
	private static Transformation XFORM;

	/**
	 * Holds only the opening of an algorithm spec, up to the Echo class name inside an unclosed
	 * callstring entry. testRunAlgorithmCorrectly appends the argument, the closing brackets and
	 * the rest of the spec.
	 */
	private static String echoJson;

	/**
	 * Runs once when the class loads, so echoJson is set before any test uses it.
	 */
	static
	{
		// Build OS-specific Echo invocation
		String os = System.getProperty("os.name");
		// The Java classpath separator is ';' on Windows and ':' elsewhere. The class paths are
		// relative to the working directory.
		if (os.toLowerCase().contains("windows"))
		{
			echoJson = "{'command':'java', 'inputFormat':{'callstring':['-classpath target/classes;target/test-classes "
			        + "ca.ubc.cs.beta.hal.utils.Echo ";
		} else
		{
			echoJson = "{'command':'java', 'inputFormat':{'callstring':['-classpath target/classes:target/test-classes "
			        + "ca.ubc.cs.beta.hal.utils.Echo ";
		}
	}

	@BeforeClass
	public static void setUp()
	{
		XFORM = new LinearizingTransformation();
	}

	// Simple tests with scalars

	@Test
	public void testAlgorithmFixedParams()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real(1,10)', 'scale':'LOG'}, 'var2':{'domain':'Real(1,10)'},"
		                + " 'var3':{'domain':'Real(1, 10)', 'scale':'EXP'}}}");
		// Scenario values aren't affected
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		// The value set on the wrapper is read back from the core too, so the core shares scenario
		// values rather than keeping its own.
		algX.setScenarioValue("MAX_CPUTIME", 1.01);
		Assert.assertEquals(1.01, algX.getScenarioValue("MAX_CPUTIME"));
		Assert.assertEquals(1.01, alg.getScenarioValue("MAX_CPUTIME"));
	}

	@Test
	public void testAlgorithmTransformReal()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real(1,10)', 'scale':'LOG'}, 'var2':{'domain':'Real(1,10)'}, 'var3':{'domain':'Real(1, 10)', 'scale':'EXP'}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		// Transforming keeps the same parameter names in both spaces; only domains and values
		// differ.
		Assert.assertEquals(alg.getConfigurationSpace().keySet(), algX.getConfigurationSpace().keySet());
		Assert.assertEquals(alg.getScenarioSpace().keySet(), algX.getScenarioSpace().keySet());
		// The wrapper wraps the very object it was built from, so writes through algX are visible
		// when reading alg below.
		Assert.assertSame(((TransformedAlgorithm) algX).getCore(), alg);

		// var1
		algX.setConfigurationValue("var1", 1.0);
		Assert.assertEquals(1.0, (Double) algX.getConfigurationValue("var1"), 1e-9);
		// var1 is LOG-scaled, so writing 1.0 in the wrapper stores exp(1.0) ≈ 2.718 in the core.
		Assert.assertEquals(Math.exp(1.0), (Double) alg.getConfigurationValue("var1"), 1e-9);

		// var2
		algX.setConfigurationValue("var2", 2.0);
		Assert.assertEquals(2.0, (Double) algX.getConfigurationValue("var2"), 1e-9);
		// var2 has no scale, so the value passes through as is.
		Assert.assertEquals(2.0, (Double) alg.getConfigurationValue("var2"), 1e-9);

		// var3
		algX.setConfigurationValue("var3", 20.0);
		Assert.assertEquals(20.0, (Double) algX.getConfigurationValue("var3"), 1e-9);
		// var3 is EXP-scaled, the inverse mapping: writing 20.0 stores ln(20) ≈ 2.996 in the core.
		// 20 lies outside the core's 1 to 10 range; only its log has to fit there.
		Assert.assertEquals(Math.log(20.0), (Double) alg.getConfigurationValue("var3"), 1e-9);

		// Check domains
		Assert.assertTrue(algX.getConfigurationDomain("var1").contains(0.1));
		// The wrapper's var1 domain spans the logs of 1 to 10, about 0 to 2.30, so 0.1 fits.
		// Unscaled var2 and the core's domains start at 1 and reject it.
		Assert.assertFalse(algX.getConfigurationDomain("var2").contains(0.1));
		Assert.assertFalse(alg.getConfigurationDomain("var1").contains(0.1));
		Assert.assertFalse(alg.getConfigurationDomain("var2").contains(0.1));

	}
	
	
	
	@Test
	public void testSpearBug() throws IOException
	{
		// The file path is resolved against the working directory. The test makes no assertions
		// and passes as long as the read, cast, fitting and set below throw nothing.
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(
				FileUtils.readFileToString(new File("004_hal/src/test/resources/ca/ubc/cs/beta/hal/algorithms/testalg.cfg")));
		
		alg = new LinearizingTransformation().transform(alg);
		
		
		// The value starts as a String. d.cast converts it to the domain's numeric type, and the
		// result of fitInEndpoints is what gets set.
		Object value = "0.693147";
		// This cast throws ClassCastException unless the transformed domain of poo is a
		// RealDomain.
		RealDomain d =  (RealDomain) alg.getConfigurationDomain("poo");
		value = AbstractNumericalDomain.fitInEndpoints( d, d.cast(value));
		
		alg.setConfigurationValue("poo", value);
		
	}

	@Test
	public void testAlgorithmTransformIntUpconvert()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Integer(1,10)', 'scale':'LOG'}, 'var2':{'domain':'Integer(1,10)'}, 'var3':{'domain':'Integer(1, 10)', 'scale':'EXP'}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		Assert.assertEquals(alg.getConfigurationSpace().keySet(), algX.getConfigurationSpace().keySet());
		Assert.assertEquals(alg.getScenarioSpace().keySet(), algX.getScenarioSpace().keySet());
		Assert.assertSame(((TransformedAlgorithm) algX).getCore(), alg);

		// var1
		Assert.assertTrue(alg.getConfigurationDomain("var1") instanceof IntegerDomain);
		// With upconversion, the LOG-scaled integer input becomes real in the wrapper, while the
		// core keeps its IntegerDomain.
		Assert.assertTrue(algX.getConfigurationDomain("var1") instanceof RealDomain);
		// Set with an int
		algX.setConfigurationValue("var1", 1);
		Assert.assertEquals(1.0, ((Number) algX.getConfigurationValue("var1")).doubleValue(), 1e-9);
		// The core holds an integer: exp(1) ≈ 2.718 lands on 3, the nearest integer.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var1")).doubleValue(), 1e-9);
		// Set with a double
		algX.setConfigurationValue("var1", 1.01);
		Assert.assertEquals(1.01, ((Number) algX.getConfigurationValue("var1")).doubleValue(), 1e-9);
		// exp(1.01) ≈ 2.746 also lands on 3. The wrapper still reads 1.01, not ln(3) ≈ 1.099, so
		// its reading is not recomputed from the core.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var1")).doubleValue(), 1e-9);

		// var2
		Assert.assertTrue(alg.getConfigurationDomain("var2") instanceof IntegerDomain);
		// Unscaled integer inputs stay IntegerDomain even with upconversion.
		Assert.assertTrue(algX.getConfigurationDomain("var2") instanceof IntegerDomain);
		algX.setConfigurationValue("var2", 2);
		Assert.assertEquals(2.0, ((Number) algX.getConfigurationValue("var2")).doubleValue(), 1e-9);
		Assert.assertEquals(2.0, ((Number) alg.getConfigurationValue("var2")).doubleValue(), 1e-9);

		// var3
		Assert.assertTrue(alg.getConfigurationDomain("var3") instanceof IntegerDomain);
		Assert.assertTrue(algX.getConfigurationDomain("var3") instanceof RealDomain);
		algX.setConfigurationValue("var3", 20);
		Assert.assertEquals(20.0, ((Number) algX.getConfigurationValue("var3")).doubleValue(), 1e-9);
		// ln(20) ≈ 2.996 lands on 3 in the core.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var3")).doubleValue(), 1e-9);

		// Set with a double
		algX.setConfigurationValue("var3", 20.1);
		Assert.assertEquals(20.1, ((Number) algX.getConfigurationValue("var3")).doubleValue(), 1e-9);
		// ln(20.1) ≈ 3.0007 also gives 3, so distinct wrapper values can leave the core unchanged.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var3")).doubleValue(), 1e-9);

		// Check domains
		Assert.assertTrue(algX.getConfigurationDomain("var1").contains(0));
		Assert.assertFalse(algX.getConfigurationDomain("var2").contains(0));
		Assert.assertFalse(alg.getConfigurationDomain("var1").contains(0));
		Assert.assertFalse(alg.getConfigurationDomain("var2").contains(0));
	}

	@Test
	public void testAlgorithmTransformIntNoUpconvert()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Integer(1,10)', 'scale':'LOG'}, 'var2':{'domain':'Integer(1,10)'}, 'var3':{'domain':'Integer(1, 10)', 'scale':'EXP'}}}");

		// Passing false keeps integer inputs as IntegerDomain in the wrapper. This local shadows
		// the shared XFORM.
		Transformation XFORM = new LinearizingTransformation(false);

		ParameterizedAlgorithm algX = XFORM.transform(alg);
		Assert.assertEquals(alg.getConfigurationSpace().keySet(), algX.getConfigurationSpace().keySet());
		Assert.assertEquals(alg.getScenarioSpace().keySet(), algX.getScenarioSpace().keySet());
		Assert.assertSame(((TransformedAlgorithm) algX).getCore(), alg);

		// var1
		Assert.assertTrue(alg.getConfigurationDomain("var1") instanceof IntegerDomain);
		Assert.assertTrue(algX.getConfigurationDomain("var1") instanceof IntegerDomain);
		// Set with an int
		algX.setConfigurationValue("var1", 1);
		Assert.assertEquals(1.0, ((Number) algX.getConfigurationValue("var1")).doubleValue(), 1e-9);
		// Without upconversion the mapping still applies: 1 becomes exp(1) ≈ 2.718 and reaches the
		// core as 3.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var1")).doubleValue(), 1e-9);

		// var2
		Assert.assertTrue(alg.getConfigurationDomain("var2") instanceof IntegerDomain);
		Assert.assertTrue(algX.getConfigurationDomain("var2") instanceof IntegerDomain);
		algX.setConfigurationValue("var2", 2);
		Assert.assertEquals(2.0, ((Number) algX.getConfigurationValue("var2")).doubleValue(), 1e-9);
		Assert.assertEquals(2.0, ((Number) alg.getConfigurationValue("var2")).doubleValue(), 1e-9);

		// var3
		Assert.assertTrue(alg.getConfigurationDomain("var3") instanceof IntegerDomain);
		Assert.assertTrue(algX.getConfigurationDomain("var3") instanceof IntegerDomain);
		algX.setConfigurationValue("var3", 20);
		Assert.assertEquals(20.0, ((Number) algX.getConfigurationValue("var3")).doubleValue(), 1e-9);
		// 20 maps to ln(20) ≈ 2.996 and reaches the core as 3.
		Assert.assertEquals(3.0, ((Number) alg.getConfigurationValue("var3")).doubleValue(), 1e-9);

		// Check domains
		Assert.assertTrue(algX.getConfigurationDomain("var1").contains(0));
		Assert.assertFalse(algX.getConfigurationDomain("var2").contains(0));
		Assert.assertFalse(alg.getConfigurationDomain("var1").contains(0));
		Assert.assertFalse(alg.getConfigurationDomain("var2").contains(0));
	}

	/**
	 * Skipped by JUnit. var1's domain is given as the name of another input, var2, which the
	 * ignore reason marks as unsupported.
	 */
	@Test
	@Ignore("expected to fail: a domain given by another parameter's name is not supported")
	public void XFAILtestAlgorithmTransformResolveScaleByReference()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'var2'}, 'var2':{'domain':'Real(1,10)', 'scale':'LOG'}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		Assert.assertEquals(alg.getConfigurationSpace().keySet(), algX.getConfigurationSpace().keySet());
		Assert.assertEquals(alg.getScenarioSpace().keySet(), algX.getScenarioSpace().keySet());
		Assert.assertSame(((TransformedAlgorithm) algX).getCore(), alg);

		// var1
		algX.setConfigurationValue("var1", 1.0);
	}

	// Ensure things get remapped properly in all fields

	@Test
	public void testTransformWithDefault()
	{
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real(1,10)', 'default':5, 'scale':'LOG'}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		// The default is remapped too: the core's 5 appears in the wrapper as ln(5) ≈ 1.609.
		Assert.assertEquals(5, ((Number) alg.getDefaultConfigurationValue("var1")).doubleValue(), 1e-9);
		Assert.assertEquals(Math.log(5), ((Number) algX.getDefaultConfigurationValue("var1")).doubleValue(), 1e-9);
	}

	@Test
	public void testTransformWithNumericalConditionals()
	{
		// var2 is active only while var1 lies in [1,2).
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real[1,10)', 'default':9, 'scale':'LOG'}, 'var2':{'domain':'Real[1,10)', 'conditional':[{'var1':{'domain':'Real[1,2)'}}]}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		Assert.assertTrue(alg.getConfigurationSpace().getConditionalConfigs().get("var2").get(0)
		        .get("var1").contains(1));
		// The condition is mapped into log space, about [0, 0.693). 1 corresponds to e ≈ 2.718 in
		// the core, outside [1,2), so it is rejected, while 0 = ln(1) is accepted.
		Assert.assertFalse(algX.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(1));
		Assert.assertFalse(alg.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(0));
		Assert.assertTrue(algX.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(0));

		// var1's default of 9 is outside [1,2), so var2 starts inactive, and the wrapper has to
		// report the same.
		Assert.assertFalse(alg.isActiveInConfiguration("var2"));
		Assert.assertEquals(alg.isActiveInConfiguration("var2"), algX.isActiveInConfiguration("var2"));

		// Writing 0 stores exp(0) = 1 in the core, which lies in [1,2) and makes var2 active in
		// both views.
		algX.setConfigurationValue("var1", 0);
		Assert.assertTrue(alg.isActiveInConfiguration("var2"));
		Assert.assertEquals(alg.isActiveInConfiguration("var2"), algX.isActiveInConfiguration("var2"));
	}

	@Test
	public void testTransformWithCategoricalConditionals()
	{
		// Here the condition is the categorical set [1]; the split string simply concatenates.
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real[1,10)', 'default':9, 'scale':'LOG'}, 'var2':{'domain':'Real[1,10)', 'conditional':[{'var1':{'domain':'["
		                + "1]"
		                + "'}}]}}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);
		Assert.assertTrue(alg.getConfigurationSpace().getConditionalConfigs().get("var2").get(0)
		        .get("var1").contains(1));
		// The set is mapped element by element: 1 becomes ln(1) = 0, so the wrapper's set holds 0
		// and not 1.
		Assert.assertFalse(algX.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(1));
		Assert.assertFalse(alg.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(0));
		Assert.assertTrue(algX.getConfigurationSpace().getConditionalConfigs().get("var2")
		        .get(0).get("var1").contains(0));

		Assert.assertFalse(alg.isActiveInConfiguration("var2"));
		Assert.assertEquals(alg.isActiveInConfiguration("var2"), algX.isActiveInConfiguration("var2"));

		// exp(0) = 1 is exactly the listed value, so var2 becomes active.
		algX.setConfigurationValue("var1", 0);
		Assert.assertTrue(alg.isActiveInConfiguration("var2"));
		Assert.assertEquals(alg.isActiveInConfiguration("var2"), algX.isActiveInConfiguration("var2"));
	}

	@Test
	public void testTransformWithCategoricalProhibitions()
	{
		// The core forbids var1 = 1 together with var2 = 1.
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real[1,10)', 'default':9, 'scale':'LOG'}, 'var2':{'domain':'Real[1,10)'}},"
		                + " 'prohibited':[{'var1':{'domain':[1]}, 'var2':{'domain':[1]}}]}");

		ParameterizedAlgorithm algX = XFORM.transform(alg);
		ParameterSettingBuilder c = new ParameterSettingBuilder();
		c.put("var1", 0);
		c.put("var2", 0);
		// The update is expected to throw IllegalArgumentException; Assert.fail runs only if
		// nothing is thrown. var1 = 0 maps to 1 in the core, and var2 = 0 lies below var2's own
		// domain.
		try
		{
			algX.updateConfiguration(c.build());
			Assert.fail();
		} catch (IllegalArgumentException e)
		{
		}

		// put overwrites the earlier entries of the reused builder. var1 = 1.0 maps to e ≈ 2.718
		// in the core, so the prohibited pair is not matched and the update is accepted.
		c.put("var1", 1.0);
		c.put("var2", 1.0);
		algX.updateConfiguration(c.build());
		// The wrapper reports its configuration in its own space, so it equals what was put, not
		// the core's values.
		Assert.assertEquals(c.build(), algX.getConfiguration());
	}

	@Test
	public void testTransformWithNumericalProhibitions()
	{
		// The prohibited region here is var1 in [1,2) together with var2 = 1.
		ParameterizedAlgorithm alg = ParameterizedAlgorithm
		        .fromSpec("{'inputs':{'var1':{'domain':'Real[1,10)', 'default':9, 'scale':'LOG'}, 'var2':{'domain':'Real[1,10)'}},"
		                + " 'prohibited':[{'var1':{'domain':'Real[1,2)'}, 'var2':{'domain':[1]}}]}");

		ParameterizedAlgorithm algX = XFORM.transform(alg);
		ParameterSettingBuilder c = new ParameterSettingBuilder();
		c.put("var1", 0);
		c.put("var2", 0);
		try
		{
			algX.updateConfiguration(c.build());
			Assert.fail();
		} catch (IllegalArgumentException e)
		{
		}

		// e ≈ 2.718 lies outside [1,2), so this pair is allowed.
		c.put("var1", 1.0);
		c.put("var2", 1.0);
		algX.updateConfiguration(c.build());
		Assert.assertEquals(c.build(), algX.getConfiguration());
	}

	@Test
	public void testRunAlgorithmCorrectly() throws InterruptedException
	{
		// Completes echoJson. $number$ places the core's value on the Echo command line, and $out$
		// reads a value back from stdout into the out output.
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(echoJson
		        + " $number$']}, 'inputs':{'number':{'domain':'Real[1,10)', 'default':5, 'scale':'LOG'}}, "
		        + "'outputs':{'out':{'domain':'Real[1,10)'}}, 'outputFormat':{'stdout':['$out$']}}");
		ParameterizedAlgorithm algX = XFORM.transform(alg);

		// Writing 0 gives the core exp(0) = 1, inside Real[1,10). The run request is then taken
		// from the wrapper.
		algX.setConfigurationValue("number", 0);
		LocalExecutionManager xm = new LocalExecutionManager();
		AlgorithmRunRequest arr = algX.getAlgorithmRunRequest();
		AlgorithmRun ar = xm.fetchRun(arr, null);
		// The run executes on the shared thread pool, and waitFor blocks this thread until it ends
		// so that its output is ready for the asserts.
		Global.getThreadPool().execute(ar);
		ar.waitFor();

		// An out of 1.0 shows that the core's value exp(0), not the wrapper's 0, was passed to the
		// program.
		Assert.assertEquals(1.0, ((Number) ar.getLastOutput("out").getValue()).doubleValue(), 1e-9);
		Assert.assertEquals(arr, ar.getAlgorithmRunRequest());
	}
}
