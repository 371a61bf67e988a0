package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AbstractExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.NonHALAlgorithmRun;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Runs requests as processes on this machine, with the command line of
 * {@link AbstractTransformSupportingExecutionManager#getCommandLine}. The CPU time of the process and its children is polled from
 * /proc while it runs, so it can be stopped at its cutoff.
 */
public class LocalExecutionManager extends AbstractTransformSupportingExecutionManager {

	private static final long POLL_MS = 50;

	public LocalExecutionManager() {
		this(OutputHandlingOption.DISCARD, OutputHandlingOption.DISCARD);
	}

	public LocalExecutionManager(OutputHandlingOption optStdout, OutputHandlingOption optStderr) {
		this(optStdout, optStderr, null);
	}

	public LocalExecutionManager(OutputHandlingOption optStdout, OutputHandlingOption optStderr, Map<String, String> commands) {
		super(commands, optStdout, optStderr, 0L);
	}

	@Override
	protected AlgorithmRun fetch(AlgorithmRunRequest request, Environment environment, boolean newproc) {
		if(!request.getHalRunnable()) return new NonHALExternalAlgorithmRun(request, this);
		return new LocalExternalAlgorithmRun(request, this);
	}

	/**
	 * @return CPU seconds used so far by a process and all its descendants, read from /proc
	 */
	static double getCpuTime(long pid) {
		double out = 0;
		List<ProcessHandle> all = new ArrayList<ProcessHandle>();
		ProcessHandle.of(pid).ifPresent(all::add);
		ProcessHandle.of(pid).ifPresent(p -> p.descendants().forEach(all::add));
		for(ProcessHandle p : all) {
			try {
				String stat = new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/stat")), StandardCharsets.US_ASCII);
				String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				out += (Long.parseLong(f[11]) + Long.parseLong(f[12])) / 100.0;
			} catch(IOException | RuntimeException e) {
				// the process ended meanwhile
			}
		}
		return out;
	}

	/**
	 * Kills the descendants of a process, so a time command above them still reports, and the
	 * process itself when asked.
	 */
	static void kill(long pid, boolean withProcess) {
		ProcessHandle.of(pid).ifPresent(p -> {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			if(withProcess) p.destroyForcibly();
		});
	}

	/**
	 * Starts a thread passing what the stream delivers to the run, a line at a time.
	 */
	static Thread pipe(final InputStream in, final String stream, final OutputSink sink) {
		Thread t = new Thread(() -> {
			try(Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				StringBuilder line = new StringBuilder();
				char[] buf = new char[4096];
				for(int n; (n = r.read(buf)) >= 0;) {
					for(int i = 0; i < n; i++) {
						line.append(buf[i]);
						if(buf[i] == '\n') {
							sink.read(stream, line.toString());
							line.setLength(0);
						}
					}
				}
				if(line.length() > 0) sink.read(stream, line.toString());
			} catch(IOException e) {
				// the stream was closed
			}
		}, "output " + stream);
		t.setDaemon(true);
		t.start();
		return t;
	}

	interface OutputSink {
		void read(String stream, String text);
	}

	public static LocalExecutionManager fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(LocalExecutionManager.class, spec);
		return new LocalExecutionManager(stdoutOf(o), stderrOf(o), commandsOf(o));
	}

	/**
	 * A request run as a process on this machine.
	 */
	public static class LocalExternalAlgorithmRun extends AbstractExternalAlgorithmRun {

		private final LocalExecutionManager xm;
		private volatile Process process = null;

		public LocalExternalAlgorithmRun(AlgorithmRunRequest request, LocalExecutionManager xm) {
			super(request, xm.getOptStdout(), xm.getOptStderr());
			this.xm = xm;
		}

		@Override
		protected void start() {
			ExternalAlgorithmImplementation impl = (ExternalAlgorithmImplementation) request.getImplementation();
			ProcessBuilder pb = new ProcessBuilder(xm.getCommandLine(getAlgorithmCommand()));
			pb.directory(new File(impl.resolvePath(impl.getWorkingDir())));
			Process p;
			try {
				synchronized(this) {
					if(getTerminationStatus() != null) return;
					p = pb.start();
					process = p;
				}
				p.getOutputStream().close();
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
			setStatus(0.2);
			Thread out = pipe(p.getInputStream(), "stdout", this::readOutput);
			Thread err = pipe(p.getErrorStream(), "stderr", this::readOutput);
			try {
				// A terminated process is killed again at every poll, so a child it started late
				// is caught too; after a second the process itself goes.
				for(int kills = 0; !p.waitFor(POLL_MS, java.util.concurrent.TimeUnit.MILLISECONDS);) {
					double cpu = getCpuTime(p.pid());
					setPolledCpuTime(cpu);
					if(isPastCutoff(cpu)) terminate(0.4);
					if(getTerminationStatus() != null) kill(p.pid(), ++kills > 1000 / POLL_MS);
				}
				out.join();
				err.join();
			} catch(InterruptedException e) {
				kill(p.pid(), true);
				Thread.currentThread().interrupt();
			}
			endOutput();
			setStatus(getFinalStatus(p.exitValue()));
		}

		@Override
		protected synchronized void interruptExecution() {
			if(process != null) kill(process.pid(), false);
		}

		/**
		 * @return the CPU time the process has used, while it runs
		 */
		@Override
		protected double getRunTime() {
			Process p = process;
			return (p != null && p.isAlive()) ? getCpuTime(p.pid()) : measureCpuTime();
		}

		/**
		 * @return the process id of the run's process, or -1 before it started
		 */
		public int getPID() {
			Process p = process;
			return p == null ? -1 : (int) p.pid();
		}
	}

	/**
	 * A request whose process someone else runs, on this machine; see {@link NonHALAlgorithmRun}.
	 */
	public static class NonHALExternalAlgorithmRun extends AbstractExternalAlgorithmRun implements NonHALAlgorithmRun {

		private final LocalExecutionManager xm;
		private volatile int pid = -1;
		private Map<String, String> rawOutput = null;
		private int exitCode;
		private Double halStatus;

		public NonHALExternalAlgorithmRun(AlgorithmRunRequest request, LocalExecutionManager xm) {
			super(request, xm.getOptStdout(), xm.getOptStderr());
			this.xm = xm;
		}

		@Override
		protected void start() {
			Map<String, String> raw;
			try {
				synchronized(this) {
					while(rawOutput == null && getTerminationStatus() == null) {
						wait(POLL_MS);
						if(pid > 0 && rawOutput == null) {
							double cpu = getCpuTime(pid);
							setPolledCpuTime(cpu);
							if(isPastCutoff(cpu)) terminate(0.4);
							if(getTerminationStatus() != null) kill(pid, false);
						}
					}
					if(rawOutput == null) return;
					raw = rawOutput;
				}
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			for(Map.Entry<String, String> e : raw.entrySet()) {
				if(e.getValue() != null) readOutput(e.getKey(), e.getValue());
			}
			endOutput();
			setStatus(halStatus != null ? halStatus : getFinalStatus(exitCode));
		}

		@Override
		protected void interruptExecution() {
			if(pid > 0) kill(pid, false);
		}

		@Override
		public void reportStarted(int pid) {
			this.pid = pid;
			setStatus(0.2);
		}

		@Override
		public long getTruePID() {
			return pid;
		}

		@Override
		public void reportFinalOutput(Map<String, String> rawOutput, int exitCode) {
			reportFinalOutput(rawOutput, exitCode, null);
		}

		@Override
		public synchronized void reportFinalOutput(Map<String, String> rawOutput, int exitCode, Double halStatus) {
			this.exitCode = exitCode;
			this.halStatus = halStatus;
			this.rawOutput = rawOutput;
			notifyAll();
		}

		@Override
		public String[] getCommandString() {
			return xm.getCommandLine(getAlgorithmCommand());
		}
	}
}
