package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AbstractExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs requests on another machine over ssh: ssh://user@host:port/path, where path is the
 * directory relative paths of the lab start from there. The host must be in the known-hosts
 * file, and the private key is the login. Each run runs the init commands, then its command line
 * under the time command, and reports its process id first, so it can be stopped. A cutoff is
 * enforced by a CPU time limit of the remote shell (ulimit -t).
 */
public class SSHExecutionManager extends AbstractTransformSupportingExecutionManager {

	public static final List<String> DFLT_INIT_CMDS = Collections.emptyList();
	public static final File DFLT_KNOWN_HOSTS = new File(System.getProperty("user.home"), ".ssh/known_hosts");
	public static final File DFLT_PRIVATE_KEY = new File(System.getProperty("user.home"), ".ssh/id_rsa");

	private final URI uri;
	private final File knownHosts, privateKey;
	private final List<String> initCommands;

	public SSHExecutionManager(URI uri, OutputHandlingOption optStdout, OutputHandlingOption optStderr) {
		this(uri, DFLT_KNOWN_HOSTS, DFLT_PRIVATE_KEY, optStdout, optStderr, 0L, DFLT_INIT_CMDS, null);
	}

	public SSHExecutionManager(URI uri, File knownHosts, File privateKey, OutputHandlingOption optStdout, OutputHandlingOption optStderr,
			long maxLaunchTime, List<String> initCommands, Map<String, String> commands) {
		super(commands, optStdout, optStderr, maxLaunchTime);
		this.uri = uri;
		this.knownHosts = knownHosts;
		this.privateKey = privateKey;
		this.initCommands = Collections.unmodifiableList(new ArrayList<String>(initCommands == null ? DFLT_INIT_CMDS : initCommands));
	}

	@Override
	protected AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		return new SSHExternalAlgorithmRun(request, this);
	}

	/**
	 * @return a session to the host, logged in
	 */
	Session connect() throws JSchException {
		JSch jsch = new JSch();
		jsch.setKnownHosts(knownHosts.getPath());
		jsch.addIdentity(privateKey.getPath());
		String user = (uri.getUserInfo() == null) ? System.getProperty("user.name") : uri.getUserInfo();
		Session s = jsch.getSession(user, uri.getHost(), uri.getPort() < 0 ? 22 : uri.getPort());
		s.setConfig("StrictHostKeyChecking", "yes");
		s.connect(maxLaunch());
		return s;
	}

	private int maxLaunch() {
		return getMaxLaunchTime() > 0 ? (int) Math.min(Integer.MAX_VALUE, getMaxLaunchTime() * 1000) : 60000;
	}

	/**
	 * @return the word quoted for the remote shell
	 */
	static String quote(String word) {
		return "'" + word.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs a command on the host and waits for it.
	 *
	 * @return its standard output
	 */
	String execute(Session s, String command) throws JSchException, IOException {
		ChannelExec ch = (ChannelExec) s.openChannel("exec");
		ch.setCommand(command);
		InputStream in = ch.getInputStream();
		ch.connect(maxLaunch());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		ch.disconnect();
		return out.toString();
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = super.buildSpec();
		o.put("uri", uri.toString());
		o.put("knownHosts", knownHosts.getPath());
		o.put("privateKey", privateKey.getPath());
		o.put("initCommands", JSONArray.fromObject(initCommands));
		return o;
	}

	@SuppressWarnings("unchecked")
	public static SSHExecutionManager fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(SSHExecutionManager.class, spec);
		return new SSHExecutionManager(URI.create(o.getString("uri")), new File(o.getString("knownHosts")), new File(o.getString("privateKey")),
				stdoutOf(o), stderrOf(o), o.optLong("maxLaunchTime"), new ArrayList<String>(o.getJSONArray("initCommands")), commandsOf(o));
	}

	/**
	 * A request run on the host of an SSHExecutionManager.
	 */
	public static class SSHExternalAlgorithmRun extends AbstractExternalAlgorithmRun {

		private static final String PID = "HALPID ";
		private final SSHExecutionManager xm;
		private volatile Session session = null;
		private volatile String pid = null;

		public SSHExternalAlgorithmRun(AlgorithmRunRequest request, SSHExecutionManager xm) {
			super(request, xm.getOptStdout(), xm.getOptStderr());
			this.xm = xm;
		}

		/**
		 * @return the remote command: init commands, the working directory, the CPU limit, the
		 *         process id, then the command line
		 */
		String getRemoteCommand() {
			ExternalAlgorithmImplementation impl = (ExternalAlgorithmImplementation) request.getImplementation();
			StringBuilder sb = new StringBuilder("cd " + quote(xm.uri.getPath()));
			for(String c : xm.initCommands) {
				sb.append(" && ").append(c);
			}
			sb.append(" && cd ").append(quote(impl.getWorkingDir().getPath()));
			Double stop = getStopCutoff();
			if(stop != null) sb.append(" && ulimit -t ").append((long) Math.ceil(stop));
			sb.append(" && echo " + PID + "$$ >&2 && exec");
			for(String w : xm.getCommandLine(getAlgorithmCommand())) {
				sb.append(' ').append(quote(w));
			}
			return sb.toString();
		}

		@Override
		protected void start() {
			ChannelExec ch = null;
			try {
				synchronized(this) {
					if(getTerminationStatus() != null) return;
					session = xm.connect();
				}
				ch = (ChannelExec) session.openChannel("exec");
				ch.setCommand(getRemoteCommand());
				InputStream out = ch.getInputStream(), err = ch.getErrStream();
				ch.connect(xm.maxLaunch());
				setStatus(0.2);
				Thread to = LocalExecutionManager.pipe(out, "stdout", this::readOutput);
				Thread te = LocalExecutionManager.pipe(err, "stderr", (stream, text) -> {
					if(pid == null && text.startsWith(PID)) {
						pid = text.substring(PID.length()).trim();
						if(getTerminationStatus() != null) interruptExecution();
					} else {
						readOutput(stream, text);
					}
				});
				to.join();
				te.join();
				while(!ch.isClosed()) {
					Thread.sleep(10);
				}
				endOutput();
				setStatus(getFinalStatus(ch.getExitStatus()));
			} catch(JSchException | IOException e) {
				throw new RuntimeException(e);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				if(ch != null) ch.disconnect();
				if(session != null) session.disconnect();
			}
		}

		/**
		 * Kills the children of the remote process, so its time command still reports.
		 */
		@Override
		protected void interruptExecution() {
			Session s = session;
			if(s == null || pid == null) return;
			try {
				xm.execute(s, "pkill -KILL -P " + pid);
			} catch(JSchException | IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getHostName() {
			return xm.uri.getHost();
		}

		@Override
		public List<String> getHostMACs() {
			return Collections.singletonList(xm.uri.getHost());
		}
	}
}
