package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ObjectDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.SampleableDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.analysis.Plot;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.racing.statistics.Statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * What the analyses share. An analysis runs each target algorithm of its meta-instance
 * RUNS_PER_INSTANCE times on each instance, with MAX_SUBRUN_CPUTIME as their MAX_CPUTIME, a round
 * of one run per algorithm and instance at a time; a target with a SEED gets a new one for each
 * run, drawn from the analysis's SEED, and a nondeterministic target without one is never
 * answered by a stored run. Each algorithm's cost on an instance is its metric's aggregate over
 * the runs there that were not terminated. It stops fetching runs at MAX_RUNLENGTH, and at
 * MAX_CPUTIME it terminates its subruns and ends timed out. At its start, every
 * minOutputInterval seconds and at its end, it outputs what the costs so far show, and
 * RUNLENGTH, its number of subruns.
 */
abstract class AnalysisImplementation extends MetaAlgorithmImplementation {

	static final ParameterSpace OPTIONS;
	static {
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		b.put("MAX_SUBRUN_CPUTIME", new RealDomain(0.0, null, 60.0));
		b.put("RUNS_PER_INSTANCE", new IntegerDomain(1, null, 1));
		OPTIONS = b.build();
	}

	AnalysisImplementation(String name, String version, ParameterSpace scenarioSpace, ParameterSpace outputSpace) {
		super(name, version, Misc.<String, Object>asMap("deterministic", false, "cutoffAgnostic", false), new ParameterSpaceBuilder().build(),
				scenarioSpace, outputSpace, OPTIONS);
	}

	/**
	 * @return a builder of the scenario every analysis has
	 */
	static ParameterSpaceBuilder scenario() {
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		b.put("MAX_CPUTIME", new RealDomain(0.0, null, 86400.0));
		b.put("MAX_RUNLENGTH", new IntegerDomain(1, null, Integer.MAX_VALUE));
		b.put("SEED", new IntegerDomain(1, Integer.MAX_VALUE, 1));
		b.put("minOutputInterval", new RealDomain(0.0, null, 10.0));
		return b;
	}

	/**
	 * @return a builder of the outputs every analysis has: RUNLENGTH
	 */
	static ParameterSpaceBuilder outputs() {
		ParameterSpaceBuilder b = new ParameterSpaceBuilder();
		b.put("RUNLENGTH", Semantics.getDomain("RUNLENGTH"));
		return b;
	}

	static Domain plotDomain() {
		return new ObjectDomain(Plot.class);
	}

	static Domain algorithmDomain() {
		return new ObjectDomain(ParameterlessAlgorithm.class);
	}

	/**
	 * A run of an analysis; a subclass tells what the costs show.
	 */
	static abstract class AnalysisRun extends MetaAlgorithmRun {

		protected final Statistics stats;
		protected final ParameterlessAlgorithmList algorithms;
		protected final List<ProblemInstance> instances;
		private final SubrunRunner runner;
		protected final PerformanceMetric<AlgorithmRun> metric;
		private final Map<String, Object> options = new LinkedHashMap<String, Object>();
		private final Random rng;
		/** runs.get(a).get(i): algorithm a's runs on instance i */
		private final List<List<List<AlgorithmRun>>> runs = new ArrayList<List<List<AlgorithmRun>>>();
		private volatile long planned = 1;

		/**
		 * @param combine whether an instance listed more than once is run as one
		 */
		AnalysisRun(AlgorithmRunRequest request, SubrunRunner runner, Statistics stats, boolean combine) {
			super(request, runner);
			this.runner = runner;
			this.stats = stats;
			InstanceMetricMetaProblemInstance inst = (InstanceMetricMetaProblemInstance) request.getProblemInstance();
			algorithms = (ParameterlessAlgorithmList) inst.getAlgorithms();
			List<ProblemInstance> l = new ArrayList<ProblemInstance>();
			for(ProblemInstance p : inst.getInstanceDistribution()) {
				l.add(p);
			}
			instances = combine ? new ArrayList<ProblemInstance>(new LinkedHashSet<ProblemInstance>(l)) : l;
			metric = inst.getMetric();
			options.putAll(OPTIONS.getDefaults());
			options.putAll(inst.getOptions());
			rng = Global.getRandom(((Number) request.getScenarioValue("SEED")).longValue());
			for(int a = 0; a < algorithms.size(); a++) {
				List<List<AlgorithmRun>> byInstance = new ArrayList<List<AlgorithmRun>>();
				for(int i = 0; i < instances.size(); i++) {
					byInstance.add(new ArrayList<AlgorithmRun>());
				}
				runs.add(byInstance);
			}
		}

		/**
		 * @param costs costs[a][i], algorithm a's cost on instance i, null where it has none
		 * @return the outputs the costs give
		 */
		protected abstract Map<String, Object> getOutputs(Double[][] costs);

		@Override
		protected void start() {
			setStatus(0.2);
			// the outputs of no runs yet: an analysis unfit for its targets fails here
			output();
			long maxRuns = ((Number) request.getScenarioValue("MAX_RUNLENGTH")).longValue();
			int perInstance = ((Number) options.get("RUNS_PER_INSTANCE")).intValue();
			planned = Math.max(1, Math.min(maxRuns, (long) perInstance * instances.size() * algorithms.size()));
			List<AlgorithmRun> fetched = new ArrayList<AlgorithmRun>();
			boolean timedOut = false;
			long lastOutput = System.nanoTime();
			try {
				fetching:
				for(int r = 0; r < perInstance; r++) {
					for(int i = 0; i < instances.size(); i++) {
						for(int a = 0; a < algorithms.size(); a++) {
							timedOut = pastCutoff();
							if(timedOut || getTerminationStatus() != null || fetched.size() >= maxRuns) break fetching;
							AlgorithmRun run = runner.fetchRun(getRequest(algorithms.get(a), instances.get(i)));
							synchronized(runs) {
								runs.get(a).get(i).add(run);
							}
							fetched.add(run);
							Global.getThreadPool().execute(run);
							lastOutput = outputIfDue(lastOutput);
						}
					}
				}
				if(timedOut) runner.terminate(0.5);
				for(AlgorithmRun run : fetched) {
					while(!run.visitorsFinished()) {
						if(!timedOut && (timedOut = pastCutoff())) runner.terminate(0.5);
						lastOutput = outputIfDue(lastOutput);
						sleep(50);
					}
				}
			} catch(InterruptedException e) {
				// terminated: the runner has terminated the subruns
			}
			for(AlgorithmRun run : fetched) {
				while(!run.visitorsFinished()) {
					try {
						run.waitForVisitors();
					} catch(InterruptedException e) {
						// wait until the terminated subruns are done
					}
				}
			}
			output();
			if(timedOut && getTerminationStatus() == null) setStatus(0.4);
		}

		private boolean pastCutoff() {
			return getTotalCpuTime() >= ((Number) request.getScenarioValue("MAX_CPUTIME")).doubleValue();
		}

		private long outputIfDue(long last) {
			if(System.nanoTime() - last < ((Number) request.getScenarioValue("minOutputInterval")).doubleValue() * 1e9) return last;
			output();
			return System.nanoTime();
		}

		/**
		 * @return a request for a run of the algorithm on the instance
		 */
		private AlgorithmRunRequest getRequest(ParameterlessAlgorithm alg, ProblemInstance instance) {
			ParameterSettingBuilder scenario = new ParameterSettingBuilder(alg.getScenario());
			scenario.put("MAX_CPUTIME", ((Number) options.get("MAX_SUBRUN_CPUTIME")).doubleValue());
			Domain seeds = alg.getScenarioDomain("SEED");
			if(seeds != null) {
				Object seed = 1L + rng.nextInt(Integer.MAX_VALUE - 1);
				if(!seeds.contains(seed) && seeds instanceof SampleableDomain) seed = ((SampleableDomain<?>) seeds).getSample(rng);
				scenario.put("SEED", seed);
			}
			AlgorithmRunRequest out = new AlgorithmRunRequest(alg.getImplementation(), alg.getConfiguration(), scenario.build(), instance);
			out.setTargetRun(true);
			if(seeds == null && !alg.isDeterministic()) out.setReusedRunOK(false);
			return out;
		}

		/**
		 * Outputs what the costs of the runs done so far show.
		 */
		private void output() {
			Double[][] costs = new Double[algorithms.size()][instances.size()];
			synchronized(runs) {
				for(int a = 0; a < costs.length; a++) {
					for(int i = 0; i < instances.size(); i++) {
						List<Double> c = new ArrayList<Double>();
						for(AlgorithmRun r : runs.get(a).get(i)) {
							double s = r.getStatus();
							Double v = AlgorithmRun.RunStatus.isFinished(s) && !AlgorithmRun.RunStatus.terminated(s) ? metric.evaluate(r) : null;
							if(v != null) c.add(v);
						}
						costs[a][i] = metric.getAggregator().aggregate(c);
					}
				}
			}
			Map<String, Object> out = new LinkedHashMap<String, Object>(getOutputs(costs));
			out.values().removeIf(v -> v == null);
			out.put("RUNLENGTH", getSubrunCount());
			updateOutput(out);
		}

		/**
		 * @return the costs of algorithm a on the instances where it has one
		 */
		protected static List<Double> known(Double[][] costs, int a) {
			List<Double> out = new ArrayList<Double>();
			for(Double c : costs[a]) {
				if(c != null) out.add(c);
			}
			return out;
		}

		/**
		 * @return a plot of the distribution of each algorithm's costs over the instances
		 */
		protected Plot getSCD(Double[][] costs) {
			Plot out = new Plot();
			for(int a = 0; a < costs.length; a++) {
				out.addLayer(Plot.makeCDF(known(costs, a), true), null, algorithms.get(a).getName());
			}
			return out;
		}

		/**
		 * @return 1 once finished, else the larger of the shares of subruns finished and of
		 *         MAX_CPUTIME used, below 1
		 */
		@Override
		public double getFractionCompleted() {
			double cpu = super.getFractionCompleted();
			long done = 0;
			for(AlgorithmRun r : getSubruns()) {
				if(AlgorithmRun.RunStatus.isFinished(r.getStatus())) done++;
			}
			return cpu >= 1 ? cpu : Math.min(0.99999, Math.max(cpu, done / (double) planned));
		}
	}

	/**
	 * @return the indices of the instances where every algorithm has a cost
	 */
	static List<Integer> complete(Double[][] costs) {
		List<Integer> out = new ArrayList<Integer>();
		for(int i = 0; i < costs[0].length; i++) {
			boolean all = true;
			for(Double[] c : costs) {
				all &= c[i] != null;
			}
			if(all) out.add(i);
		}
		return Collections.unmodifiableList(out);
	}
}
