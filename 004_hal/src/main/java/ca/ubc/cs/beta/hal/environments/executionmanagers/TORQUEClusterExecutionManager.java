package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;

import java.util.Map;

/**
 * Runs requests as jobs of a TORQUE cluster: qsub, qstat and qdel are run through the submission
 * execution manager.
 */
public class TORQUEClusterExecutionManager extends AbstractTransformSupportingExecutionManager {

	public static final ParameterizedAlgorithm DFLT_QSUB_PARM = null, DFLT_QSTAT_PARM = null, DFLT_QDEL_PARM = null;

	public TORQUEClusterExecutionManager(ExecutionManager submission, ParameterlessAlgorithm qsub, ParameterlessAlgorithm qstat,
			ParameterlessAlgorithm qdel, OutputHandlingOption optStdout, OutputHandlingOption optStderr, long maxLaunchTime,
			Map<String, String> commands) {
		super(commands, optStdout, optStderr, maxLaunchTime);
	}

	@Override
	protected AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		throw new UnsupportedOperationException("not yet");
	}
}
