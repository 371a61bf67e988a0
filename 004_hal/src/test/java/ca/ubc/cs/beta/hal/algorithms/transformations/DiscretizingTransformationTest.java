package ca.ubc.cs.beta.hal.algorithms.transformations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.DiscreteDomain;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * The finite domains a configurator is given, over the linear ones of a LOG parameter, as the
 * configurator plug-in transforms its target.
 */
class DiscretizingTransformationTest {

	@Test
	void testDiscretizedLinearizedAlgorithmSetsItsCore() {
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec("{'inputs':{'a':{'domain':'Real[1, 100]', 'default':5, 'scale':'LOG'},"
				+ " 'b':{'domain':'Integer[0, 3]', 'default':1}, 'c':{'domain':'Real[0, 1]', 'default':0.5}}}");
		alg.setConfigurationValue("c", 0.3);
		TransformedAlgorithm t = (TransformedAlgorithm) new DiscretizingTransformation(3).transform(new LinearizingTransformation().transform(alg));
		assertSame(alg, t.getCore());
		assertTrue(DiscretizingTransformation.isFiniteDiscrete(t));
		// a: three values evenly from log 1 to log 100, and its default's image, log 5
		assertEquals(4, ((DiscreteDomain<?>) t.getConfigurationDomain("a")).size());
		assertEquals(Math.log(5), ((Number) t.getConfigurationValue("a")).doubleValue(), 1e-9);
		assertEquals(alg.getConfigurationDomain("b"), t.getConfigurationDomain("b"));
		// the core's value off the grid is seen as the nearest value
		assertEquals(0.5, ((Number) t.getConfigurationValue("c")).doubleValue(), 1e-9);
		assertEquals(BigInteger.valueOf(4 * 4 * 3), t.getConfigurationSpace().numDiscreteConfigurations());

		// a setting goes to the core whole, mapped back
		t.setConfigurationValue("a", Math.log(100));
		assertEquals(100, ((Number) alg.getConfigurationValue("a")).doubleValue(), 1e-9);
		assertEquals(0.5, ((Number) alg.getConfigurationValue("c")).doubleValue(), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> t.setConfigurationValue("c", 0.25));
		assertThrows(IllegalArgumentException.class,
				() -> new DiscretizingTransformation(3).transform(ParameterizedAlgorithm.fromSpec("{'inputs':{'d':{'domain':'Real[0, inf)', 'default':1}}}")));
	}
}
