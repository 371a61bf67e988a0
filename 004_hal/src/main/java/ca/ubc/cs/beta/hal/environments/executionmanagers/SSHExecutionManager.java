package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs requests on another machine over ssh: ssh://user@host:port/path, where path is the
 * directory relative paths of the lab start from there.
 */
public class SSHExecutionManager extends AbstractTransformSupportingExecutionManager {

	public static final List<String> DFLT_INIT_CMDS = Collections.emptyList();
	public static final File DFLT_KNOWN_HOSTS = new File(System.getProperty("user.home"), ".ssh/known_hosts");
	public static final File DFLT_PRIVATE_KEY = new File(System.getProperty("user.home"), ".ssh/id_rsa");

	public SSHExecutionManager(URI uri, OutputHandlingOption optStdout, OutputHandlingOption optStderr) {
		this(uri, DFLT_KNOWN_HOSTS, DFLT_PRIVATE_KEY, optStdout, optStderr, 0L, DFLT_INIT_CMDS, null);
	}

	public SSHExecutionManager(URI uri, File knownHosts, File privateKey, OutputHandlingOption optStdout, OutputHandlingOption optStderr,
			long maxLaunchTime, List<String> initCommands, Map<String, String> commands) {
		super(commands, optStdout, optStderr, maxLaunchTime);
	}

	@Override
	protected AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		throw new UnsupportedOperationException("not yet");
	}
}
