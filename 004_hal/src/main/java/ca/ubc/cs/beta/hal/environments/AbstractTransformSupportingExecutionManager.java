package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;

/**
 * The base of the execution managers: the commands runs are made with, what is done with their
 * raw output, and how long a run may take to launch (in seconds, 0 for no bound). Fetching goes
 * to {@link #fetch}, but a meta-algorithm's request gets its run from the environment, in this
 * process; a queued request gets a placeholder run that stands for it until it is fetched, and
 * that ends once the request is handed on.
 */
public abstract class AbstractTransformSupportingExecutionManager implements ExecutionManager {

	/**
	 * Names of the native commands that give the java command and its arguments.
	 */
	public static final String JAVA_CMD = "JAVA_CMD", JAVA_ARGS = "JAVA_ARGS";
	public static final String DFLT_JAVA_CMD = "java", DFLT_JAVA_ARGS = "";

	private final Map<String, String> nativeCommands;
	private final OutputHandlingOption optStdout, optStderr;
	private final long maxLaunchTime;
	private volatile String name = null;

	protected AbstractTransformSupportingExecutionManager(Map<String, String> nativeCommands, OutputHandlingOption optStdout,
			OutputHandlingOption optStderr, long maxLaunchTime) {
		this.nativeCommands = Collections.unmodifiableMap(new TreeMap<String, String>(nativeCommands == null ? Collections.<String, String>emptyMap() : nativeCommands));
		this.optStdout = optStdout;
		this.optStderr = optStderr;
		this.maxLaunchTime = maxLaunchTime;
	}

	protected abstract AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc);

	@Override
	public AlgorithmRun fetchRun(AlgorithmRunRequest request, Environment environment) {
		return fetchRun(request, environment, false);
	}

	@Override
	public AlgorithmRun fetchRun(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		if(request.getImplementation() instanceof MetaAlgorithmImplementation) return environment.fetchMetaRun(request);
		return fetch(request, environment, newproc);
	}

	/**
	 * @return a placeholder for the queued request, with status 0.1: running it ends it with 0.3,
	 *         and terminating it ends it with an error
	 */
	public AlgorithmRun prepareRemoteRun(AlgorithmRunRequest request, Environment environment) {
		AbstractAlgorithmRun out = new AbstractAlgorithmRun(request) {
			@Override
			protected void start() {
			}
		};
		out.setStatus(0.1);
		return out;
	}

	@Override
	public Map<String, String> getNativeCommands() {
		return nativeCommands;
	}

	/**
	 * @return the native command of that name, or the default when none is set
	 */
	public String getNativeCommand(String command, String dflt) {
		String c = nativeCommands.get(command);
		return (c == null || c.trim().length() == 0) ? dflt : c;
	}

	/**
	 * @return the words to run for a command line: under the "time" command (default
	 *         {@link AbstractExternalAlgorithmRun#TIME_CMD}), with a command "java" replaced by
	 *         the JAVA_CMD command and its JAVA_ARGS
	 */
	public String[] getCommandLine(String[] command) {
		List<String> out = new ArrayList<String>();
		String time = getNativeCommand("time", null);
		out.addAll(Arrays.asList(time == null ? AbstractExternalAlgorithmRun.TIME_CMD : AbstractExternalAlgorithmRun.tokenize(time)));
		for(int i = 0; i < command.length; i++) {
			if(i == 0 && command[0].equals(DFLT_JAVA_CMD)) {
				out.addAll(Arrays.asList(AbstractExternalAlgorithmRun.tokenize(getNativeCommand(JAVA_CMD, DFLT_JAVA_CMD))));
				out.addAll(Arrays.asList(AbstractExternalAlgorithmRun.tokenize(getNativeCommand(JAVA_ARGS, DFLT_JAVA_ARGS))));
			} else {
				out.add(command[i]);
			}
		}
		return out.toArray(new String[0]);
	}

	@Override
	public OutputHandlingOption getOptStdout() {
		return optStdout;
	}

	@Override
	public OutputHandlingOption getOptStderr() {
		return optStderr;
	}

	public long getMaxLaunchTime() {
		return maxLaunchTime;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the spec parts every execution manager shares: output handling, launch time and
	 *         native commands
	 */
	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ExecutionManager>(this).getStubSpec();
		o.put("stdout", String.valueOf(optStdout));
		o.put("stderr", String.valueOf(optStderr));
		o.put("maxLaunchTime", maxLaunchTime);
		o.put("commands", JsonHelper.keySortedObject(nativeCommands));
		return o;
	}

	/**
	 * @return the spec with the name the manager is stored under, as exported objects carry it
	 */
	@Override
	public String toFullSpec() {
		JSONObject o = buildSpec();
		if (name != null) {
			o.put("name", name);
		}
		return o.toString();
	}

	protected static OutputHandlingOption stdoutOf(JSONObject spec) {
		return OutputHandlingOption.valueOf(spec.getString("stdout"));
	}

	protected static OutputHandlingOption stderrOf(JSONObject spec) {
		return OutputHandlingOption.valueOf(spec.getString("stderr"));
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, String> commandsOf(JSONObject spec) {
		return spec.has("commands") ? new TreeMap<String, String>(spec.getJSONObject("commands")) : new TreeMap<String, String>();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + (name == null ? "" : name) + ")";
	}
}
