package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.environments.AbstractExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.problems.AbstractExternalProblemInstance;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

/**
 * Runs requests as jobs of an SGE cluster. A job is a script in the folder "cluster" under the
 * lab's root, which the cluster's nodes must share; it runs the command line under the time
 * command and leaves its output, error output and exit code beside it. qsub, qstat and qdel are
 * algorithms run through the submission execution manager: qsub gives the output clusterJobId,
 * qstat and qdel take it as a parameter, and qstat fails for a job the cluster no longer knows. A
 * job has finished once its exit code is written, or failed once qstat fails without one.
 */
public class SGEClusterExecutionManager extends AbstractTransformSupportingExecutionManager {

	public static final ParameterizedAlgorithm DFLT_QSUB_PARM = ParameterizedAlgorithm.fromSpec("{'name':'qsub', 'command':'$qsub$',"
			+ " 'inputFormat':{'callstring':['-terse -cwd [-q $queue$] [-l $resources$] -o /dev/null -e /dev/null $script$']},"
			+ " 'inputs':{'qsub':{'domain':'String()', 'default':'qsub'}, 'queue':{'domain':'String()'}, 'resources':{'domain':'String()'},"
			+ " 'script':{'semantics':'INSTANCE_FILE'}}, 'outputFormat':{'stdout':['$clusterJobId$']}, 'outputs':{'clusterJobId':{'domain':'Integer[0, inf)'}}}");
	public static final ParameterizedAlgorithm DFLT_QSTAT_PARM = ParameterizedAlgorithm.fromSpec("{'name':'qstat', 'command':'$qstat$',"
			+ " 'inputFormat':{'callstring':['-j $clusterJobId$']}, 'inputs':{'qstat':{'domain':'String()', 'default':'qstat'},"
			+ " 'clusterJobId':{'domain':'Integer[0, inf)'}}}");
	public static final ParameterizedAlgorithm DFLT_QDEL_PARM = ParameterizedAlgorithm.fromSpec("{'name':'qdel', 'command':'$qdel$',"
			+ " 'inputFormat':{'callstring':['$clusterJobId$']}, 'inputs':{'qdel':{'domain':'String()', 'default':'qdel'},"
			+ " 'clusterJobId':{'domain':'Integer[0, inf)'}}}");

	private static final long POLL_MS = 1000;

	private final ExecutionManager submission;
	private final ParameterlessAlgorithm qsub, qstat, qdel;

	public SGEClusterExecutionManager(ExecutionManager submission, ParameterlessAlgorithm qsub, ParameterlessAlgorithm qstat,
			ParameterlessAlgorithm qdel, OutputHandlingOption optStdout, OutputHandlingOption optStderr, long maxLaunchTime,
			Map<String, String> commands) {
		super(commands, optStdout, optStderr, maxLaunchTime);
		this.submission = submission;
		this.qsub = qsub;
		this.qstat = qstat;
		this.qdel = qdel;
	}

	@Override
	protected AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		return new ClusterAlgorithmRun(request, this, environment);
	}

	/**
	 * Runs qsub, qstat or qdel through the submission manager and waits for it.
	 *
	 * @param instanceOrJob the instance to run on; a job id is set as the parameter clusterJobId
	 * @param check whether a run that fails is an error
	 */
	AlgorithmRun command(ParameterlessAlgorithm a, Object instanceOrJob, Environment env, boolean check) {
		ParameterSettingBuilder b = new ParameterSettingBuilder(a.getConfiguration());
		if(instanceOrJob instanceof Long) b.put("clusterJobId", instanceOrJob);
		AlgorithmRunRequest request = new AlgorithmRunRequest(a.getImplementation(), b.build(), a.getScenario(),
				instanceOrJob instanceof ProblemInstance ? (ProblemInstance) instanceOrJob : AbstractExternalProblemInstance.NULL_INSTANCE);
		request.setArchiveRun(false);
		AlgorithmRun r = submission.fetchRun(request, env);
		r.run();
		if(check && !AlgorithmRun.RunStatus.finishedWithoutError(r.getStatus())) {
			throw new IllegalStateException(a.getName() + " failed with status " + r.getStatus() + (r.getException() == null ? "" : ": " + r.getException()));
		}
		return r;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = super.buildSpec();
		o.put("submission", JSONObject.fromObject(submission.toSpec()));
		o.put("submissionName", submission.getName());
		o.put("qsub", JSONObject.fromObject(qsub.toSpec()));
		o.put("qstat", JSONObject.fromObject(qstat.toSpec()));
		o.put("qdel", JSONObject.fromObject(qdel.toSpec()));
		return o;
	}

	/**
	 * @return the parts of a cluster manager's spec, for fromSpec: submission manager, qsub, qstat
	 *         and qdel
	 */
	protected static Object[] partsOf(JSONObject o) {
		ExecutionManager xm = Misc.fromSpec(o.getString("submission"));
		if(o.has("submissionName")) xm.setName(o.getString("submissionName"));
		return new Object[] { xm, ParameterlessAlgorithm.fromSpec(o.getString("qsub")), ParameterlessAlgorithm.fromSpec(o.getString("qstat")),
				ParameterlessAlgorithm.fromSpec(o.getString("qdel")) };
	}

	public static SGEClusterExecutionManager fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(SGEClusterExecutionManager.class, spec);
		Object[] p = partsOf(o);
		return new SGEClusterExecutionManager((ExecutionManager) p[0], (ParameterlessAlgorithm) p[1], (ParameterlessAlgorithm) p[2],
				(ParameterlessAlgorithm) p[3], stdoutOf(o), stderrOf(o), o.optLong("maxLaunchTime"), commandsOf(o));
	}

	/**
	 * A request run as a job of the cluster.
	 */
	public static class ClusterAlgorithmRun extends AbstractExternalAlgorithmRun {

		private final SGEClusterExecutionManager xm;
		private final Environment env;
		private volatile Long jobId = null;

		public ClusterAlgorithmRun(AlgorithmRunRequest request, SGEClusterExecutionManager xm, Environment env) {
			super(request, xm.getOptStdout(), xm.getOptStderr());
			this.xm = xm;
			this.env = env;
		}

		@Override
		protected void start() {
			File dir = new File(Global.getReferencePoint(), "cluster");
			String job = "hal-" + UUID.randomUUID();
			File script = new File(dir, job + ".sh"), out = new File(dir, job + ".out"), err = new File(dir, job + ".err"), exit = new File(dir, job + ".exit");
			ExternalAlgorithmImplementation impl = (ExternalAlgorithmImplementation) request.getImplementation();
			StringBuilder sb = new StringBuilder("#!/bin/bash\ncd " + SSHExecutionManager.quote(impl.resolvePath(impl.getWorkingDir())) + " || exit 1\n");
			Double stop = getStopCutoff();
			if(stop != null) sb.append("ulimit -t ").append((long) Math.ceil(stop)).append('\n');
			for(String w : xm.getCommandLine(getAlgorithmCommand())) {
				sb.append(SSHExecutionManager.quote(w)).append(' ');
			}
			sb.append("> ").append(SSHExecutionManager.quote(out.getPath())).append(" 2> ").append(SSHExecutionManager.quote(err.getPath()));
			sb.append("\necho $? > ").append(SSHExecutionManager.quote(exit.getPath() + ".part")).append(" && mv ")
					.append(SSHExecutionManager.quote(exit.getPath() + ".part")).append(' ').append(SSHExecutionManager.quote(exit.getPath())).append('\n');
			try {
				synchronized(this) {
					if(getTerminationStatus() != null) return;
					dir.mkdirs();
					Files.write(script.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
					script.setExecutable(true);
					AlgorithmRun r = xm.command(xm.qsub, new FileProblemInstance(script), env, true);
					jobId = ((Number) r.getLastOutputValueOnly("clusterJobId")).longValue();
				}
				setStatus(0.2);
				while(!exit.exists()) {
					Thread.sleep(POLL_MS);
					if(!exit.exists() && !listed()) {
						Thread.sleep(POLL_MS);
						if(!exit.exists()) throw new IllegalStateException("Job " + jobId + " left the queue without an exit code");
					}
				}
				readOutput("stdout", Files.readString(out.toPath()));
				readOutput("stderr", Files.readString(err.toPath()));
				endOutput();
				setStatus(getFinalStatus(Integer.parseInt(Files.readString(exit.toPath()).trim())));
			} catch(IOException e) {
				throw new RuntimeException(e);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				for(File f : new File[] { script, out, err, exit }) {
					f.delete();
				}
			}
		}

		/**
		 * @return whether qstat knows the job
		 */
		private boolean listed() {
			return AlgorithmRun.RunStatus.finishedWithoutError(xm.command(xm.qstat, jobId, env, false).getStatus());
		}

		/**
		 * Deletes the job with qdel.
		 */
		@Override
		protected void interruptExecution() {
			Long id = jobId;
			if(id != null) xm.command(xm.qdel, id, env, true);
		}
	}
}
