/*
 * Configures cluster runs for TORQUE by reusing the SGE manager's submit, poll and delete flow
 * with TORQUE-specific command templates. The qsub template reads the job id as the integer in
 * front of a dot in qsub's output, and the qstat template polls by that id alone. The qdel
 * template is shared unchanged with the parent. fromSpec rebuilds an instance from its JSON spec
 * through the same helper routines the parent uses.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Runs requests as jobs of a TORQUE cluster, as {@link SGEClusterExecutionManager} does; its
 * qsub prints the job id with the server's name after a dot.
 */
public class TORQUEClusterExecutionManager extends SGEClusterExecutionManager {

	/**
	 * The queue and resources options are bracketed as optional in the callstring, and the job's
	 * stdout and stderr go to /dev/null. The output format '$clusterJobId$.' takes the id that
	 * ends at the dot, so an output of 4711.server gives 4711.
	 */
	public static final ParameterizedAlgorithm DFLT_QSUB_PARM = ParameterizedAlgorithm.fromSpec("{'name':'qsub', 'command':'$qsub$',"
			+ " 'inputFormat':{'callstring':['[-q $queue$] [-l $resources$] -o /dev/null -e /dev/null $script$']},"
			+ " 'inputs':{'qsub':{'domain':'String()', 'default':'qsub'}, 'queue':{'domain':'String()'}, 'resources':{'domain':'String()'},"
			+ " 'script':{'semantics':'INSTANCE_FILE'}}, 'outputFormat':{'stdout':['$clusterJobId$.']}, 'outputs':{'clusterJobId':{'domain':'Integer[0, inf)'}}}");
	/**
	 * Polls by the bare job id, with no extra options.
	 */
	public static final ParameterizedAlgorithm DFLT_QSTAT_PARM = ParameterizedAlgorithm.fromSpec("{'name':'qstat', 'command':'$qstat$',"
			+ " 'inputFormat':{'callstring':['$clusterJobId$']}, 'inputs':{'qstat':{'domain':'String()', 'default':'qstat'},"
			+ " 'clusterJobId':{'domain':'Integer[0, inf)'}}}");
	public static final ParameterizedAlgorithm DFLT_QDEL_PARM = SGEClusterExecutionManager.DFLT_QDEL_PARM;

	public TORQUEClusterExecutionManager(ExecutionManager submission, ParameterlessAlgorithm qsub, ParameterlessAlgorithm qstat,
			ParameterlessAlgorithm qdel, OutputHandlingOption optStdout, OutputHandlingOption optStderr, long maxLaunchTime,
			Map<String, String> commands) {
		super(submission, qsub, qstat, qdel, optStdout, optStderr, maxLaunchTime, commands);
	}

	public static TORQUEClusterExecutionManager fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(TORQUEClusterExecutionManager.class, spec);
		// partsOf yields the submission manager, qsub, qstat and qdel in that order, as the casts
		// below rely on.
		Object[] p = partsOf(o);
		// A spec without maxLaunchTime gives 0 here, through optLong.
		return new TORQUEClusterExecutionManager((ExecutionManager) p[0], (ParameterlessAlgorithm) p[1], (ParameterlessAlgorithm) p[2],
				(ParameterlessAlgorithm) p[3], stdoutOf(o), stderrOf(o), o.optLong("maxLaunchTime"), commandsOf(o));
	}
}
