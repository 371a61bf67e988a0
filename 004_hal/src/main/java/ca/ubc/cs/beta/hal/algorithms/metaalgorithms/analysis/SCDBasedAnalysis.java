package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.BooleanDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.racing.statistics.Statistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Single algorithm analysis: the solution cost distribution (SCD) of the target over the
 * instances, each instance's cost a point of the plot (a layer per target), and the metric's
 * aggregate of the first target's costs as SOLUTION_QUALITY. With combineIdenticalInstances, an
 * instance listed more than once is run, and plotted, once.
 */
public class SCDBasedAnalysis extends AnalysisImplementation {

	public static final String NAME = "SCDBasedAnalysis", VERSION = "1.0.0";

	public SCDBasedAnalysis() {
		super(NAME, VERSION, scenarioSpace(), outputSpace());
	}

	private static ParameterSpace scenarioSpace() {
		ParameterSpaceBuilder b = scenario();
		b.put("combineIdenticalInstances", new BooleanDomain(false));
		return b.build();
	}

	private static ParameterSpace outputSpace() {
		ParameterSpaceBuilder b = outputs();
		b.put("SCD", plotDomain());
		b.put("SOLUTION_QUALITY", Semantics.getDomain("SOLUTION_QUALITY"));
		return b.build();
	}

	@Override
	public MetaAlgorithmRun getRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager dataManager, Statistics stats) {
		return new AnalysisRun(request, runner, stats, Boolean.TRUE.equals(request.getScenarioValue("combineIdenticalInstances"))) {
			@Override
			protected Map<String, Object> getOutputs(Double[][] costs) {
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				out.put("SCD", getSCD(costs));
				out.put("SOLUTION_QUALITY", metric.getAggregator().aggregate(known(costs, 0)));
				return out;
			}
		};
	}

	public static SCDBasedAnalysis fromSpec(String spec) {
		JsonHelper.readSpecStub(SCDBasedAnalysis.class, spec);
		return new SCDBasedAnalysis();
	}
}
