package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.racing.statistics.JscStatistics;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

/**
 * Where runs are executed: an execution manager, with the data manager that archives the runs
 * (the global one unless one is given) and preferences. When runs are archived, the execution
 * manager is decorated by the data manager, so requests and runs are recorded and a request that
 * was run before may be answered from the archive.
 * <ul>
 * <li>GLOBAL_DB_CPU_THRESH: the smallest MAX_CPUTIME for which the archive is searched, and the
 * CPU time after which outputs are stored while a run goes on (default 0); null archives nothing.
 * <li>MAX_SIMULT_TARGET_RUNS: how many queued runs are executed at once, and how many target
 * runs each meta-algorithm's run executes at once (null: no bound).
 * </ul>
 * A meta-algorithm's run runs in this process, whatever executes the target runs: it fetches its
 * subruns through this environment, which records them under the run's id.
 */
public class Environment implements JsonSerializable {

	public enum Preference { MAX_SIMULT_TARGET_RUNS, GLOBAL_DB_CPU_THRESH }

	private static final Logger log = Logger.getLogger(Environment.class.getCanonicalName());
	private static final double DFLT_DB_CPU_THRESH = 0.0;

	private final String name;
	private final ExecutionManager executionManager;
	private final FullAccessDataManager dataManager;
	private final Map<Preference, Object> preferences = Collections.synchronizedMap(new EnumMap<Preference, Object>(Preference.class));
	private volatile Semaphore slots = null;
	private ExecutionManager decorated = null;
	private FullAccessDataManager decoratedFor = null;

	/**
	 * An environment running on this machine, with output discarded.
	 */
	public Environment(String name) {
		this(name, new LocalExecutionManager());
	}

	public Environment(String name, ExecutionManager executionManager) {
		this(name, executionManager, (FullAccessDataManager) null);
	}

	public Environment(String name, ExecutionManager executionManager, FullAccessDataManager dataManager) {
		this.name = name;
		this.executionManager = executionManager;
		this.dataManager = dataManager;
	}

	public Environment(String name, ExecutionManager executionManager, Map<Preference, Object> preferences) {
		this(name, executionManager);
		this.preferences.putAll(preferences);
	}

	/**
	 * @param preferences alternating preferences and their values
	 */
	public Environment(String name, ExecutionManager executionManager, Object... preferences) {
		this(name, executionManager, Misc.<Preference, Object>asMap(preferences));
	}

	public String getName() {
		return name;
	}

	public ExecutionManager getExecutionManager() {
		return executionManager;
	}

	/**
	 * @return the data manager given, or else the global one
	 */
	public FullAccessDataManager getDataManager() {
		return (dataManager != null) ? dataManager : Global.getDataManager();
	}

	public Object getPreference(Preference p) {
		return preferences.containsKey(p) ? preferences.get(p) : (p == Preference.GLOBAL_DB_CPU_THRESH ? DFLT_DB_CPU_THRESH : null);
	}

	/**
	 * @return the execution manager runs are fetched from: decorated by the data manager when
	 *         runs are archived
	 */
	protected synchronized ExecutionManager getRunningExecutionManager() {
		FullAccessDataManager dm = getDataManager();
		Object thresh = getPreference(Preference.GLOBAL_DB_CPU_THRESH);
		if(dm == null || thresh == null) return executionManager;
		if(decorated == null || decoratedFor != dm) {
			decorated = dm.decorate(executionManager, ((Number) thresh).doubleValue(), false, true);
			decoratedFor = dm;
		}
		return decorated;
	}

	/**
	 * @return a run of the request, not yet started
	 */
	public AlgorithmRun fetchRun(AlgorithmRunRequest request) {
		return fetchRun(request, false);
	}

	public AlgorithmRun fetchRun(AlgorithmRunRequest request, boolean newProcess) {
		if(request.getRequestedEnvironment() == null) request.setRequestedEnvironment(this);
		return getRunningExecutionManager().fetchRun(request, this, newProcess);
	}

	/**
	 * @return a run of the meta-algorithm's request, not yet started, whose subruns are fetched
	 *         through this environment
	 */
	AlgorithmRun fetchMetaRun(AlgorithmRunRequest request) {
		Subruns runner = new Subruns(request);
		FullAccessDataManager dm = getDataManager();
		runner.parent = ((MetaAlgorithmImplementation) request.getImplementation()).getRun(request, runner,
				dm == null ? null : new ReadOnlyDataManagerWrapper(dm), JscStatistics.getInstance());
		return runner.parent;
	}

	/**
	 * The subruns of one meta-algorithm's run: each is recorded with the run's id as its parent and
	 * added to the run's subruns. A target run is fetched once fewer than MAX_SIMULT_TARGET_RUNS of
	 * them are unfinished; once terminated, every subrun fetched is terminated too.
	 */
	private final class Subruns implements SubrunRunner {

		private final AlgorithmRunRequest parentRequest;
		private volatile AlgorithmRun parent = null;
		private final List<AlgorithmRun> runs = new ArrayList<AlgorithmRun>();
		private Double termStatus = null;

		Subruns(AlgorithmRunRequest parentRequest) {
			this.parentRequest = parentRequest;
		}

		private boolean full(AlgorithmRunRequest request) {
			Object max = getPreference(Preference.MAX_SIMULT_TARGET_RUNS);
			if(!request.getTargetRun() || !(max instanceof Number)) return false;
			int busy = 0;
			for(AlgorithmRun r : runs) {
				if(r.getAlgorithmRunRequest().getTargetRun() && !AlgorithmRun.RunStatus.isFinished(r.getStatus())) busy++;
			}
			return busy >= ((Number) max).intValue();
		}

		@Override
		public AlgorithmRun fetchRun(AlgorithmRunRequest request) {
			synchronized(this) {
				try {
					while(termStatus == null && full(request)) {
						wait(100);
					}
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			request.setParentId(parentRequest.getId());
			AlgorithmRun run = Environment.this.fetchRun(request);
			run.registerStatusChangeVisitor(r -> {
				synchronized(Subruns.this) {
					Subruns.this.notifyAll();
				}
			});
			synchronized(this) {
				runs.add(run);
				if(termStatus != null) run.terminate(termStatus);
			}
			parent.runVisitorsOnSubrun(run);
			return run;
		}

		@Override
		public void terminate(double status) {
			List<AlgorithmRun> l;
			synchronized(this) {
				if(termStatus == null) termStatus = status;
				l = new ArrayList<AlgorithmRun>(runs);
				notifyAll();
			}
			for(AlgorithmRun r : l) {
				r.terminate(status);
			}
		}

		@Override
		public synchronized long getNumRequestedRuns() {
			return runs.size();
		}
	}

	/**
	 * Queues the request and returns at once. It is recorded as queued (status 0.1) by the data
	 * manager, then fetched and executed as soon as fewer than MAX_SIMULT_TARGET_RUNS queued runs
	 * are executing. The receipt follows the run through these steps.
	 */
	public RunReceipt queueRun(final AlgorithmRunRequest request) throws InterruptedException {
		if(request.getRequestedEnvironment() == null) request.setRequestedEnvironment(this);
		ExecutionManager xm = getRunningExecutionManager();
		final AlgorithmRun queued = (xm instanceof AbstractTransformSupportingExecutionManager)
				? ((AbstractTransformSupportingExecutionManager) xm).prepareRemoteRun(request, this)
				: ((AbstractTransformSupportingExecutionManager) executionManager).prepareRemoteRun(request, this);
		final UpdateableWrappedAlgorithmRun receipt = new UpdateableWrappedAlgorithmRun(queued);
		Global.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Semaphore s = getSlots();
				try {
					if(s != null) s.acquire();
					AlgorithmRun run;
					try {
						run = fetchRun(request);
					} catch(RuntimeException e) {
						log.log(Level.SEVERE, "Could not fetch queued run " + request.getId(), e);
						queued.terminate(e);
						queued.run();
						return;
					}
					receipt.setCore(run);
					queued.run();
					if(!run.wasRunCalled()) run.run();
				} catch(InterruptedException e) {
					queued.terminate(e);
				} finally {
					if(s != null) s.release();
				}
			}
		});
		return receipt;
	}

	private synchronized Semaphore getSlots() {
		Object max = getPreference(Preference.MAX_SIMULT_TARGET_RUNS);
		if(slots == null && max instanceof Number) slots = new Semaphore(((Number) max).intValue());
		return slots;
	}

	/**
	 * @return where the runs of this environment are executed from: this process on this host
	 */
	public RPC getRPC() {
		return RPC.LOCAL;
	}

	/**
	 * The address of the process that executes an environment's runs.
	 */
	public static final class RPC {

		private static final RPC LOCAL = new RPC();
		private final URI uri;

		private RPC() {
			uri = URI.create("hal://" + Misc.getHostName() + "/" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("@.*", ""));
		}

		public URI getRpcUri() {
			return uri;
		}
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<Environment>(this).getStubSpec();
		o.put("name", name);
		o.put("executionManager", JSONObject.fromObject(executionManager.toSpec()));
		JSONObject p = new JSONObject();
		synchronized(preferences) {
			for(Map.Entry<Preference, Object> e : preferences.entrySet()) {
				p.put(e.getKey().name(), e.getValue() == null ? "null" : e.getValue());
			}
		}
		o.put("preferences", p);
		return o;
	}

	public static Environment fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(Environment.class, spec);
		Environment out = new Environment(o.getString("name"), Misc.<ExecutionManager>fromSpec(o.getString("executionManager")));
		JSONObject p = o.optJSONObject("preferences");
		for(Object k : p == null ? Collections.emptySet() : p.keySet()) {
			Object v = p.get(k);
			out.preferences.put(Preference.valueOf((String) k), "null".equals(String.valueOf(v)) ? null : v);
		}
		return out;
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<Environment>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}

	@Override
	public String toString() {
		return "Environment(" + name + ", " + executionManager + ")";
	}
}
