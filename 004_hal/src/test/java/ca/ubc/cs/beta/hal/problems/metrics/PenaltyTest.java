package ca.ubc.cs.beta.hal.problems.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.lang.reflect.Proxy;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/**
 * Penalties and censoring of the run evaluators at the cutoff. Runs are test doubles answering
 * only what the evaluators ask.
 */
class PenaltyTest {

	private static final String SPEC = "{'command':'solver', 'inputs':{'cap':{'semantics':'MAX_CPUTIME'}},"
			+ " 'outputs':{'t':{'semantics':'CPUTIME'}, 'q':{'domain':'Integer[0, inf)', 'semantics':'SOLUTION_QUALITY'}}}";

	/**
	 * @param output the last value of the outputs asked for, or null for none
	 */
	private static AlgorithmRun run(double status, double measured, Object output) {
		ParameterizedAlgorithm alg = ParameterizedAlgorithm.fromSpec(SPEC);
		alg.setScenarioValue("MAX_CPUTIME", 2.0);
		AlgorithmRunRequest req = alg.getAlgorithmRunRequest();
		return (AlgorithmRun) Proxy.newProxyInstance(AlgorithmRun.class.getClassLoader(), new Class<?>[] { AlgorithmRun.class },
				(p, m, a) -> switch(m.getName()) {
					case "getStatus" -> status;
					case "getMeasuredCpuTime" -> measured;
					case "hasOutputVariable" -> output != null;
					case "getLastOutputValueOnly" -> output;
					case "getAlgorithmRunRequest" -> req;
					default -> throw new UnsupportedOperationException(m.getName());
				});
	}

	@Test
	void par10PenalizesRunsCutOffAtMaxCpuTime() {
		Evaluator<AlgorithmRun> par10 = PerformanceMetric.PAR10.getEvaluator();
		CensoringEvaluator<AlgorithmRun> censoring = (CensoringEvaluator<AlgorithmRun>) par10;
		// finished normally: the larger of measured and reported time
		assertEquals(1.5, par10.evaluate(run(0.3, 1.0, 1.5)), 1e-9);
		assertFalse(censoring.isCensored(run(0.3, 1.0, 1.5)));
		// reaching the cutoff counts as censored
		assertTrue(censoring.isCensored(run(0.3, 2.0, null)));
		assertEquals(20, par10.evaluate(run(0.3, 2.0, null)), 1e-9);
		// timed out, or failed with exit code 1
		assertEquals(20, par10.evaluate(run(0.4, 2.3, null)), 1e-9);
		assertEquals(20, par10.evaluate(run(1.3, 0.1, null)), 1e-9);
		// terminated and unfinished runs are not penalized
		assertEquals(0.7, par10.evaluate(run(0.5, 0.7, null)), 1e-9);
		assertEquals(0.4, par10.evaluate(run(0.2, 0.4, null)), 1e-9);
		assertEquals(2, PerformanceMetric.PAR1.evaluate(run(0.4, 2.3, null)), 1e-9);
		assertEquals(20, ((NumericalDomain<?>) censoring.getDomain(run(0.3, 1, null))).getUpperBound().doubleValue(), 1e-9);
	}

	@Test
	void fixedThresholdPenaltyCensorsAboveIt() {
		PenalizedSemanticAlgorithmRunEvaluator ev = new PenalizedSemanticAlgorithmRunEvaluator("SOLUTION_QUALITY", 5.0, 3,
				ConstantEvaluator.RETURN_NULL, ConstantEvaluator.RETURN_NULL);
		assertEquals(5, ev.evaluate(run(0.3, 0, 5L)), 1e-9);
		assertFalse(ev.isCensored(run(0.3, 0, 5L)));
		assertEquals(15, ev.evaluate(run(0.3, 0, 6L)), 1e-9);
		assertEquals(15, ev.evaluate(run(0.3, 0, null)), 1e-9);
		assertEquals(null, ev.evaluate(run(0.5, 0, 1L)));
		// a whole maximum keeps the output's integer domain
		NumericalDomain<?> d = ev.getDomain(run(0.3, 0, 1L));
		assertEquals(Long.valueOf(15), d.getUpperBound());
		assertEquals(ev, Misc.fromSpec(ev.toSpec()));
		assertEquals(PerformanceMetric.PAR10, Misc.fromSpec(PerformanceMetric.PAR10.toSpec()));
		assertEquals(PerformanceMetric.ASQ, Misc.fromSpec(PerformanceMetric.ASQ.toSpec()));
	}

	@Test
	void evaluationsHoldRuntimeToMaxCpuTime() {
		// as the configurator plug-in reports a run's runtime: the cutoff for a censored run, else
		// the cost, at most the cutoff
		Evaluation cut = PerformanceMetric.PAR10.getEvaluator().getEvaluation(run(0.4, 2.3, null));
		assertEquals(Evaluation.Certainty.CENSORED, cut.getCertainty());
		assertEquals(2, Evaluation.getCapValue(cut, "MAX_CPUTIME").doubleValue(), 1e-9);
		Evaluation done = PerformanceMetric.PAR1.getEvaluator().getEvaluation(run(0.3, 1.0, 1.5));
		assertEquals(Evaluation.Certainty.CERTAIN, done.getCertainty());
		assertEquals(1.5, Evaluation.getCapValue(done, "MAX_CPUTIME").doubleValue(), 1e-9);
		assertEquals(2, Evaluation.getCapValue(PerformanceMetric.maxCpu.getEvaluation(run(0.4, 2.3, null)), "MAX_CPUTIME").doubleValue(), 1e-9);
		assertThrows(NoSuchElementException.class, () -> Evaluation.getCapValue(done, "MAX_RUNLENGTH"));
	}
}
