package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputCrossSection;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValueTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.problems.Problem;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.AliasedMap;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.Visitor;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One run of an algorithm for an {@link AlgorithmRunRequest}: its status, outputs, CPU time,
 * subruns and the visitors called as it progresses. A run is its own receipt.
 * <p>
 * The status is a double. Its integer part is the exit code of the process run, and its
 * fractional part the state of the run: see {@link RunStatus}.
 */
public interface AlgorithmRun extends RunReceipt, Runnable {

	public boolean wasRunCalled();

	public void accept(Visitor<? super AlgorithmRun> v);

	public AlgorithmRunRequest getAlgorithmRunRequest();

	public Date getStartTime();

	public Date getFinishTime();

	public String getHostName();

	public List<String> getHostMACs();

	public Long getParentId();

	public String getRunRequestHash();

	public double getStatus();

	public AlgorithmOutputValue getLastOutput(String variable);

	public AlgorithmOutputCrossSection getLastOutput();

	/**
	 * @return the last value of an output, read under its name or its semantic, or null if it was
	 *         never produced
	 * @throws IllegalArgumentException if the run has no such output
	 */
	public Object getLastOutputValueOnly(String variable);

	public AliasedMap<String, Object> getLastOutputValueOnly();

	public AlgorithmOutputTrajectory getOutput();

	public AlgorithmOutputValueTrajectory getOutput(String variable);

	public AlgorithmOutputValue getOutputAtFirstValue(String variable, String reference, Filter<AlgorithmOutputValue> f);

	public AlgorithmOutputCrossSection getOutputAtFirstValue(String reference, Filter<AlgorithmOutputValue> f);

	public AlgorithmOutputValue getOutputAtTime(String variable, double time);

	public AlgorithmOutputCrossSection getSolution(Problem problem);

	public boolean hasOutputVariable(String variable);

	public ProblemInstance getProblemInstance();

	public void registerCompletionVisitor(Visitor<RunReceipt> v);

	public void registerOutputVisitor(Visitor<RunReceipt> v);

	public void registerStatusChangeVisitor(Visitor<RunReceipt> v);

	public void registerSubrunVisitor(Visitor<RunReceipt> v);

	public boolean deregisterCompletionVisitor(Visitor<RunReceipt> v);

	public boolean deregisterOutputVisitor(Visitor<RunReceipt> v);

	public boolean deregisterStatusChangeVisitor(Visitor<RunReceipt> v);

	public boolean deregisterSubrunVisitor(Visitor<RunReceipt> v);

	public void runVisitorsOnSubrun(AlgorithmRun subrun);

	public int getActiveVisitors();

	/**
	 * @return whether the run has finished and all its visitors have returned
	 */
	public boolean visitorsFinished();

	/**
	 * Waits until the run has finished and all its visitors have returned.
	 */
	public void waitForVisitors() throws InterruptedException;

	/**
	 * The completion visitors are the last to run, so they are done when all visitors are.
	 */
	public default boolean completionVisitorsFinished() {
		return visitorsFinished();
	}

	public default void waitForCompletionVisitors() throws InterruptedException {
		waitForVisitors();
	}

	public void terminate();

	public void terminate(double status);

	public void terminate(Throwable t);

	/**
	 * Waits until the run has finished.
	 *
	 * @return its final status
	 */
	public double waitFor() throws InterruptedException;

	public Throwable getException();

	public boolean wasReused();

	public double getOverheadCpuTime();

	public double getVisitorCpuTime();

	public double getTotalCpuTime();

	public double getMeasuredCpuTime();

	public double getSubrunMeasuredCpuTime();

	public double getSubrunTotalCpuTime();

	public double getSubrunOverheadCpuTime();

	public void addOverheadTime(double t);

	public double getFractionCompleted();

	public Iterable<? extends AlgorithmRun> getSubruns();

	public Iterable<? extends AlgorithmRun> getSubruns(Long offset, Integer limit);

	public long getSubrunCount();

	@Deprecated
	public URI getRpcAddress();

	@Deprecated
	public void setRpcAddress(URI uri);

	public Map<String, String> getActiveRunProperties();

	public void setActiveRunProperties(Map<String, String> props);

	public void setActiveRunProperty(String key, String val);

	public ReadOnlyDataManager getDataManager();

	public Object getSettingValue(Algorithm.SpaceIndicator space, String variable);

	/**
	 * Reads a run status. The fractional part gives the state: 0 created, 0.1 queued (0.11 queued
	 * and fetched), 0.2 running, and from 0.3 on finished: 0.3 normally, 0.4 timed out, 0.5
	 * terminated, 0.6 failed with an exception, 0.7 failed to queue. The integer part is the exit
	 * code, so 1.3 is a run that finished with exit code 1.
	 */
	public static final class RunStatus {

		private RunStatus() {
		}

		private static long state(double status) {
			return Math.round((status - Math.floor(status)) * 100);
		}

		public static boolean isQueued(double status) {
			return state(status) >= 10 && state(status) < 20;
		}

		public static boolean isStarted(double status) {
			return state(status) >= 20;
		}

		public static boolean isRunning(double status) {
			return isStarted(status) && !isFinished(status);
		}

		public static boolean isFinished(double status) {
			return state(status) >= 30;
		}

		/**
		 * @return whether the run finished normally with exit code 0
		 */
		public static boolean finishedWithoutError(double status) {
			return Math.floor(status) == 0 && state(status) == 30;
		}

		public static boolean timedOut(double status) {
			return state(status) == 40;
		}

		public static boolean terminated(double status) {
			return state(status) == 50;
		}

		public static boolean isTerminated(double status) {
			return terminated(status);
		}

		/**
		 * @return whether the run finished with an error that was neither a timeout nor a
		 *         termination
		 */
		public static boolean finishedWithUnexpectedError(double status) {
			return isFinished(status) && !finishedWithoutError(status) && !timedOut(status) && !terminated(status);
		}
	}

	/**
	 * A visitor of runs; a receipt handed to it is visited as the run it stands for.
	 */
	public static abstract class AlgorithmRunVisitor implements Visitor<RunReceipt> {

		public abstract void visit(AlgorithmRun r);

		@Override
		public void visit(RunReceipt r) {
			if(r instanceof AlgorithmRun) {
				visit((AlgorithmRun) r);
			} else {
				try {
					visit(r.getRun());
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
