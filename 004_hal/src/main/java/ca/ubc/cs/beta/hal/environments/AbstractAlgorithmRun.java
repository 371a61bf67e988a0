package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputCrossSection;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValueTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.problems.Problem;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.AliasedMap;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.RunnableT;
import ca.ubc.cs.beta.hal.utils.ThreadStopwatch;
import ca.ubc.cs.beta.hal.utils.Visitor;

import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The machinery every run shares: status, outputs with their times, visitors, termination,
 * waiting, CPU time and subruns. A subclass does its work in {@link #start()}, reporting outputs
 * through {@link #updateOutput(Map)} and the final status through {@link #setStatus(double)}; a
 * run whose start returns with an unfinished status ends with its termination status, or 0.3.
 * Output values are cast to the domains of the request's output space and read by name or
 * semantic; a value outside its domain is dropped.
 */
public abstract class AbstractAlgorithmRun extends RunnableT implements AlgorithmRun {

	protected final AlgorithmRunRequest request;
	private final ReadOnlyDataManager dataManager;
	private volatile double status = 0.0;
	private volatile Date startTime = null, finishTime = null;
	private volatile long startNanos = 0;
	private volatile Double termStatus = null;
	private volatile Throwable exception = null;
	private volatile boolean runCalled = false, visitorsDone = false;
	private final AlgorithmOutputTrajectory outputs = new AlgorithmOutputTrajectory();
	private final List<Visitor<RunReceipt>> completionVisitors = new CopyOnWriteArrayList<Visitor<RunReceipt>>();
	private final List<Visitor<RunReceipt>> outputVisitors = new CopyOnWriteArrayList<Visitor<RunReceipt>>();
	private final List<Visitor<RunReceipt>> statusVisitors = new CopyOnWriteArrayList<Visitor<RunReceipt>>();
	private final List<Visitor<RunReceipt>> subrunVisitors = new CopyOnWriteArrayList<Visitor<RunReceipt>>();
	private final List<AlgorithmRun> subruns = new CopyOnWriteArrayList<AlgorithmRun>();
	private final Map<String, String> activeProperties = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private volatile int activeVisitors = 0;
	private volatile double visitorCpuTime = 0, overheadCpuTime = 0;
	private volatile URI rpcAddress = null;
	private volatile Thread executing = null;

	protected AbstractAlgorithmRun(AlgorithmRunRequest request) {
		this(request, null);
	}

	protected AbstractAlgorithmRun(AlgorithmRunRequest request, ReadOnlyDataManager dataManager) {
		this.request = request;
		this.dataManager = dataManager;
	}

	/**
	 * Does the work of the run; called once, on the thread that runs it.
	 */
	protected abstract void start();

	/**
	 * Stops the work of a started run; called by terminate while start has not returned.
	 */
	protected void interruptExecution() {
	}

	@Override
	protected final void innerrun() {
		synchronized(this) {
			if(runCalled) throw new IllegalStateException("already run: " + this);
			runCalled = true;
		}
		startNanos = System.nanoTime();
		startTime = new Date();
		executing = Thread.currentThread();
		try {
			if(termStatus == null) start();
		} catch(Throwable t) {
			if(exception == null) exception = t;
			if(termStatus == null) termStatus = 0.6;
		} finally {
			executing = null;
			finishTime = (finishTime == null) ? new Date() : finishTime;
			// a visitor that throws leaves the run done all the same, so no waiter hangs
			try {
				if(!RunStatus.isFinished(status)) setStatus(termStatus == null ? 0.3 : termStatus);
				for(Visitor<RunReceipt> v : completionVisitors) {
					callVisitor(v);
				}
			} finally {
				synchronized(this) {
					visitorsDone = true;
					notifyAll();
				}
			}
		}
	}

	/**
	 * Sets the status and calls the status-change visitors. A finished status also sets the finish
	 * time and wakes the threads waiting for the run.
	 */
	protected void setStatus(double s) {
		synchronized(this) {
			if(RunStatus.isFinished(status)) return;
			status = s;
			if(RunStatus.isFinished(s)) finishTime = new Date();
			notifyAll();
		}
		for(Visitor<RunReceipt> v : statusVisitors) {
			callVisitor(v);
		}
	}

	/**
	 * Adds output values, by name or semantic, at the current run time, and calls the output
	 * visitors.
	 */
	protected void updateOutput(Map<String, Object> values) {
		updateOutput(values, getRunTime());
	}

	/**
	 * Adds output values produced at the given run time.
	 */
	protected void updateOutput(Map<String, Object> values, double t) {
		ParameterSpace space = request.getOutputSpace();
		synchronized(outputs) {
			for(Map.Entry<String, Object> e : values.entrySet()) {
				String name = space.resolve(e.getKey());
				Domain d = space.get(name);
				Object v = e.getValue();
				if(d != null && v != null) {
					try {
						v = d.cast(v);
					} catch(RuntimeException x) {
						continue;
					}
					if(!d.contains(v)) continue;
				}
				AlgorithmOutputValueTrajectory tr = outputs.get(name);
				if(tr == null) outputs.put(name, tr = new AlgorithmOutputValueTrajectory());
				tr.add(new AlgorithmOutputValue(v, t));
			}
		}
		for(Visitor<RunReceipt> v : outputVisitors) {
			callVisitor(v);
		}
	}

	/**
	 * @return seconds since the run started, or 0 before
	 */
	protected double getRunTime() {
		return startNanos == 0 ? 0 : (System.nanoTime() - startNanos) / 1e9;
	}

	private void callVisitor(Visitor<RunReceipt> v) {
		ThreadStopwatch sw = new ThreadStopwatch().start();
		synchronized(this) {
			activeVisitors++;
		}
		try {
			v.visit(this);
		} finally {
			synchronized(this) {
				activeVisitors--;
				visitorCpuTime += sw.stop();
				notifyAll();
			}
		}
	}

	/**
	 * @return the thread doing the run's work while start has not returned, else null
	 */
	protected Thread getExecutingThread() {
		return executing;
	}

	/**
	 * @return the termination status asked for, or null while no termination was asked
	 */
	public Double getTerminationStatus() {
		return termStatus;
	}

	/**
	 * @return the CPU time the run's own work used: here that of the thread running it
	 */
	public double measureCpuTime() {
		return getThreadCpuTime();
	}

	/**
	 * @return the values a data manager stores for the run: the last value of each output
	 */
	public Map<String, Object> getOutputSnapshot() {
		return getLastOutputValueOnly();
	}

	@Override
	public boolean wasRunCalled() {
		return runCalled;
	}

	@Override
	public void accept(Visitor<? super AlgorithmRun> v) {
		v.visit(this);
	}

	@Override
	public AlgorithmRunRequest getAlgorithmRunRequest() {
		return request;
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public Date getFinishTime() {
		return finishTime;
	}

	@Override
	public String getHostName() {
		return Misc.getHostName();
	}

	@Override
	public List<String> getHostMACs() {
		List<String> out = new ArrayList<String>();
		try {
			for(NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = n.getHardwareAddress();
				if(mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				for(byte b : mac) {
					sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
				}
				out.add(sb.toString());
			}
		} catch(Exception e) {
			// no interfaces to read
		}
		if(out.isEmpty()) out.add(getHostName());
		Collections.sort(out);
		return out;
	}

	@Override
	public Long getId() {
		return request.getId();
	}

	@Override
	public Long getParentId() {
		return request.getParentId();
	}

	@Override
	public String getRunRequestHash() {
		return request.getHash();
	}

	@Override
	public double getStatus() {
		return status;
	}

	@Override
	public AlgorithmOutputValue getLastOutput(String variable) {
		AlgorithmOutputValueTrajectory t = getOutput(variable);
		return t == null ? null : t.getLast();
	}

	@Override
	public AlgorithmOutputCrossSection getLastOutput() {
		AlgorithmOutputCrossSection out = new AlgorithmOutputCrossSection();
		synchronized(outputs) {
			for(Map.Entry<String, AlgorithmOutputValueTrajectory> e : outputs.entrySet()) {
				out.put(e.getKey(), e.getValue().getLast());
			}
		}
		return out;
	}

	@Override
	public Object getLastOutputValueOnly(String variable) {
		if(!hasOutputVariable(variable)) throw new IllegalArgumentException("No output " + variable + " in " + request.getOutputSpace().keySet());
		AlgorithmOutputValue v = getLastOutput(variable);
		return v == null ? null : v.getValue();
	}

	@Override
	public AliasedMap<String, Object> getLastOutputValueOnly() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for(Map.Entry<String, AlgorithmOutputValue> e : getLastOutput().entrySet()) {
			m.put(e.getKey(), e.getValue().getValue());
		}
		return new AliasedMap<String, Object>(m, request.getOutputSpace().getSemantics());
	}

	@Override
	public AlgorithmOutputTrajectory getOutput() {
		AlgorithmOutputTrajectory out = new AlgorithmOutputTrajectory();
		synchronized(outputs) {
			for(Map.Entry<String, AlgorithmOutputValueTrajectory> e : outputs.entrySet()) {
				AlgorithmOutputValueTrajectory t = new AlgorithmOutputValueTrajectory();
				t.addAll(e.getValue());
				out.put(e.getKey(), t);
			}
		}
		return out;
	}

	@Override
	public AlgorithmOutputValueTrajectory getOutput(String variable) {
		return getOutput().get(request.getOutputSpace().resolve(variable));
	}

	/**
	 * Filters declare no test a value could be put to, so there is no first value to find.
	 */
	@Override
	public AlgorithmOutputValue getOutputAtFirstValue(String variable, String reference, Filter<AlgorithmOutputValue> f) {
		throw new UnsupportedOperationException("Filter declares no test for output values");
	}

	@Override
	public AlgorithmOutputCrossSection getOutputAtFirstValue(String reference, Filter<AlgorithmOutputValue> f) {
		throw new UnsupportedOperationException("Filter declares no test for output values");
	}

	/**
	 * @return the last value of the output produced at or before the given run time, or null
	 */
	@Override
	public AlgorithmOutputValue getOutputAtTime(String variable, double time) {
		AlgorithmOutputValue out = null;
		AlgorithmOutputValueTrajectory t = getOutput(variable);
		for(AlgorithmOutputValue v : t == null ? new AlgorithmOutputValueTrajectory() : t) {
			if(v.getTimestamp() <= time) out = v;
		}
		return out;
	}

	/**
	 * @return the last values of the outputs: a run's solution is what it produced last
	 */
	@Override
	public AlgorithmOutputCrossSection getSolution(Problem problem) {
		return getLastOutput();
	}

	@Override
	public boolean hasOutputVariable(String variable) {
		ParameterSpace space = request.getOutputSpace();
		return space.containsKey(space.resolve(variable));
	}

	@Override
	public ProblemInstance getProblemInstance() {
		return request.getProblemInstance();
	}

	@Override
	public void registerCompletionVisitor(Visitor<RunReceipt> v) {
		completionVisitors.add(v);
	}

	@Override
	public void registerOutputVisitor(Visitor<RunReceipt> v) {
		outputVisitors.add(v);
	}

	@Override
	public void registerStatusChangeVisitor(Visitor<RunReceipt> v) {
		statusVisitors.add(v);
	}

	@Override
	public void registerSubrunVisitor(Visitor<RunReceipt> v) {
		subrunVisitors.add(v);
	}

	@Override
	public boolean deregisterCompletionVisitor(Visitor<RunReceipt> v) {
		return completionVisitors.remove(v);
	}

	@Override
	public boolean deregisterOutputVisitor(Visitor<RunReceipt> v) {
		return outputVisitors.remove(v);
	}

	@Override
	public boolean deregisterStatusChangeVisitor(Visitor<RunReceipt> v) {
		return statusVisitors.remove(v);
	}

	@Override
	public boolean deregisterSubrunVisitor(Visitor<RunReceipt> v) {
		return subrunVisitors.remove(v);
	}

	/**
	 * Records a subrun and calls the subrun visitors with this run.
	 */
	@Override
	public void runVisitorsOnSubrun(AlgorithmRun subrun) {
		subruns.add(subrun);
		for(Visitor<RunReceipt> v : subrunVisitors) {
			callVisitor(v);
		}
	}

	@Override
	public int getActiveVisitors() {
		return activeVisitors;
	}

	@Override
	public boolean visitorsFinished() {
		return visitorsDone && activeVisitors == 0;
	}

	@Override
	public synchronized void waitForVisitors() throws InterruptedException {
		while(!visitorsFinished()) {
			wait();
		}
	}

	@Override
	public void terminate() {
		terminate(0.5);
	}

	/**
	 * Stops the run with the given status: at once if it is running, when it is run otherwise. A
	 * finished run is left as it is.
	 */
	@Override
	public void terminate(double s) {
		synchronized(this) {
			if(RunStatus.isFinished(status) || termStatus != null) return;
			termStatus = s;
		}
		if(runCalled) interruptExecution();
	}

	@Override
	public void terminate(Throwable t) {
		if(exception == null) exception = t;
		terminate(0.6);
	}

	@Override
	public synchronized double waitFor() throws InterruptedException {
		while(!RunStatus.isFinished(status)) {
			wait();
		}
		return status;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public boolean wasReused() {
		return false;
	}

	@Override
	public double getOverheadCpuTime() {
		return overheadCpuTime;
	}

	@Override
	public double getVisitorCpuTime() {
		return visitorCpuTime;
	}

	/**
	 * @return measured, overhead and visitor CPU time of this run and of its subruns; the measured
	 *         time of a run with subruns holds theirs
	 */
	@Override
	public double getTotalCpuTime() {
		return getMeasuredCpuTime() + getOverheadCpuTime() + getVisitorCpuTime() + getSubrunTotalCpuTime() - getSubrunMeasuredCpuTime();
	}

	@Override
	public double getMeasuredCpuTime() {
		return measureCpuTime();
	}

	@Override
	public double getSubrunMeasuredCpuTime() {
		double out = 0;
		for(AlgorithmRun r : getSubruns()) {
			out += r.getMeasuredCpuTime();
		}
		return out;
	}

	@Override
	public double getSubrunTotalCpuTime() {
		double out = 0;
		for(AlgorithmRun r : getSubruns()) {
			out += r.getTotalCpuTime();
		}
		return out;
	}

	@Override
	public double getSubrunOverheadCpuTime() {
		double out = 0;
		for(AlgorithmRun r : getSubruns()) {
			out += r.getOverheadCpuTime() + r.getSubrunOverheadCpuTime();
		}
		return out;
	}

	@Override
	public synchronized void addOverheadTime(double t) {
		overheadCpuTime += t;
	}

	/**
	 * @return 1 once finished; before, the share of the request's MAX_CPUTIME used, below 1
	 */
	@Override
	public double getFractionCompleted() {
		if(RunStatus.isFinished(getStatus())) return 1.0;
		Object max = request.getScenarioValue("MAX_CPUTIME");
		if(!(max instanceof Number) || ((Number) max).doubleValue() <= 0) return 0.0;
		return Math.min(getTotalCpuTime() / ((Number) max).doubleValue(), 0.99999);
	}

	@Override
	public List<AlgorithmRun> getSubruns() {
		return new ArrayList<AlgorithmRun>(subruns);
	}

	@Override
	public List<AlgorithmRun> getSubruns(Long offset, Integer limit) {
		List<AlgorithmRun> all = getSubruns();
		int from = (int) Math.min(all.size(), offset == null ? 0 : Math.max(0, offset));
		int to = (limit == null) ? all.size() : (int) Math.min(all.size(), (long) from + Math.max(0, limit));
		return all.subList(from, to);
	}

	@Override
	public long getSubrunCount() {
		return subruns.size();
	}

	@Deprecated
	@Override
	public URI getRpcAddress() {
		return rpcAddress;
	}

	@Deprecated
	@Override
	public void setRpcAddress(URI uri) {
		rpcAddress = uri;
	}

	@Override
	public Map<String, String> getActiveRunProperties() {
		synchronized(activeProperties) {
			return new LinkedHashMap<String, String>(activeProperties);
		}
	}

	@Override
	public void setActiveRunProperties(Map<String, String> props) {
		synchronized(activeProperties) {
			activeProperties.clear();
			activeProperties.putAll(props);
		}
	}

	@Override
	public void setActiveRunProperty(String key, String val) {
		activeProperties.put(key, val);
	}

	@Override
	public ReadOnlyDataManager getDataManager() {
		return dataManager;
	}

	@Override
	public Object getSettingValue(Algorithm.SpaceIndicator space, String variable) {
		switch(space) {
		case CONFIGURATION:
			return request.getConfiguration().get(variable);
		case SCENARIO:
			return request.getScenario().get(variable);
		default:
			return getLastOutputValueOnly(variable);
		}
	}

	@Override
	public synchronized long waitForId() throws InterruptedException {
		while(getId() == null) {
			wait(50);
		}
		return getId();
	}

	@Override
	public AlgorithmRun getRun() {
		return this;
	}

	@Override
	public synchronized void waitForStart() throws InterruptedException {
		while(!RunStatus.isStarted(status)) {
			wait();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getId() + ", " + request.getImplementation() + ", " + status + ")";
	}
}
