package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.AbstractAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.racing.statistics.Statistics;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * An algorithm that solves meta-problems, such as analysing or configuring target algorithms, by
 * running them. Besides its own spaces it declares the options a meta-instance may set for it.
 * Each subclass is fully defined by its class, so its spec holds only its class name.
 */
public abstract class MetaAlgorithmImplementation extends AlgorithmImplementation {

	private final ParameterSpace supportedInstanceOptionSpace;

	protected MetaAlgorithmImplementation(String name, String version, Map<String, Object> properties, ParameterSpace configurationSpace,
			ParameterSpace scenarioSpace, ParameterSpace outputSpace, ParameterSpace supportedInstanceOptionSpace) {
		super(name, version, properties, new HashSet<Set<String>>(), configurationSpace, scenarioSpace, outputSpace);
		this.supportedInstanceOptionSpace = supportedInstanceOptionSpace;
	}

	/**
	 * @return the options a meta-instance may set for runs of this implementation
	 */
	public ParameterSpace getSupportedInstanceOptionSpace() {
		return supportedInstanceOptionSpace;
	}

	/**
	 * @return a new algorithm of this implementation, named after it, with default settings
	 */
	public ParameterizedAlgorithm getDefaultParameterizedAlgorithm() {
		return new ParameterizedAlgorithm(this);
	}

	/**
	 * @param runner fetches the run's subruns in the environment it runs in
	 * @param dataManager where the run may read stored runs and objects
	 * @param stats the statistical tests the run uses
	 * @return a run of the request, not yet started
	 */
	public abstract MetaAlgorithmRun getRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager dataManager, Statistics stats);

	@Override
	public JSONObject buildSpec() {
		return new JsonHelper<MetaAlgorithmImplementation>(this).getStubSpec();
	}

	/**
	 * A run of a meta-algorithm: its work, in start, runs target algorithms as subruns fetched
	 * from the runner, and reports outputs and status as any run does. Terminating it terminates
	 * the subruns fetched so far and interrupts the thread doing that work, which then finds the
	 * termination status set. Its measured CPU time holds its subruns'.
	 */
	public static abstract class MetaAlgorithmRun extends AbstractAlgorithmRun {

		private final SubrunRunner runner;

		public MetaAlgorithmRun(AlgorithmRunRequest request, SubrunRunner runner) {
			super(request);
			this.runner = runner;
		}

		/**
		 * @return the CPU time of the run's own work and the measured CPU time of its subruns
		 */
		@Override
		public double measureCpuTime() {
			return super.measureCpuTime() + getSubrunMeasuredCpuTime();
		}

		@Override
		protected void interruptExecution() {
			runner.terminate(getTerminationStatus());
			Thread t = getExecutingThread();
			if(t != null) t.interrupt();
		}
	}
}
