/*
 * Wraps an AlgorithmRun so that the underlying run can be swapped for another run of the same
 * request, while callers keep holding one stable object. Most delegating methods bracket their
 * core call with markStart and markDone, which count active calls under activeLock. setCore first
 * takes coreLock so no new call can start. It then moves every wrapped visitor, the run properties
 * and the overhead time to the new run, waits until the only calls left on the old run are blocked
 * waits, and then replaces core. Blocked waits record their thread in waiting, and setCore
 * interrupts them after the swap so they retry on the new run.
 */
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
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.RunnableT;
import ca.ubc.cs.beta.hal.utils.Visitor;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateableWrappedAlgorithmRun implements WrappedAlgorithmRun {
    
    /**
     * The run that every counted call delegates to; only setCore replaces it, and only while
     * holding both coreLock and activeLock.
     */
    private AlgorithmRun core;
    
    /**
     * Last status given to a terminate call on this wrapper; null means no termination was
     * requested, otherwise setCore replays it on a replacement core that has not finished.
     */
    private Double termStatus = null;
    /**
     * First throwable given to terminate(Throwable); setCore replays it in preference to
     * termStatus, and getException returns it without asking the core.
     */
    private Throwable exception = null;
    
    /**
     * True once core.run() has returned normally inside run(); setCore uses it to start a
     * replacement core that was not yet run.
     */
    private volatile boolean isrun = false;
    
    /**
     * Each set holds the wrapper visitors registered on the current core, so setCore can move them
     * and the deregister methods can find a wrapper from the visitor it wraps.
     */
    private final Set<WrappedVisitor<RunReceipt>> completionVisitors = new HashSet<>();
    private final Set<WrappedVisitor<RunReceipt>> outputVisitors = new HashSet<>();
    private final Set<WrappedVisitor<RunReceipt>> statusVisitors = new HashSet<>();
	private final Set<WrappedVisitor<RunReceipt>> subrunVisitors = new HashSet<>();
	/**
	 * Threads blocked in waitFor, waitForVisitors, waitForId or waitForStart; each is also counted
	 * in active, and both are guarded by activeLock.
	 */
	private final List<Thread> waiting = new LinkedList<>();
    
    /**
     * Calls currently inside the core, guarded by activeLock; it goes up in markStart and down in
     * markDone.
     */
    private int active = 0;
    /**
     * Set on the thread inside run(), whose visitors may call back into this wrapper.
     */
    private final ThreadLocal<Boolean> inRun = new ThreadLocal<>();
    /**
     * Held by setCore for the whole swap and briefly by markStart, so new calls cannot begin while
     * a swap is in progress.
     */
    private final Object coreLock = new Object();
    /**
     * Guards active and waiting; setCore waits on it and markDone notifies it.
     */
    private final Object activeLock = new Object();
    
    public UpdateableWrappedAlgorithmRun(AlgorithmRun run) {
		core = run;
    }
    
    @Override
	public AlgorithmRun getCore() {
	return core;
    }
    
    @Override
	public boolean wasRunCalled(){
		return isrun;
    }
    
    @Override
	public String toString(){
	return getClass().getSimpleName() + "(" + getCore().toString() + ")";
    }
	
	/**
	 * The whole of core.run() counts as one active call, so setCore cannot replace the core until
	 * it returns; inRun lets visitors that call back on this thread skip coreLock, which a
	 * concurrent setCore would hold while waiting for this very call.
	 */
	public void run(){	
		markStart();
		inRun.set(true);
		try {
			// The check sits inside the try so a rejected second call still balances its
			// markStart; isrun is set only after core.run() returns without throwing.
			if(isrun){
				throw new UnsupportedOperationException("already run");
			}
			core.run();
			isrun = true;
		} finally {
			inRun.remove();
			markDone();
		}
	}
	
	public void setCore(AlgorithmRun run){
		// The same instance is a no-op, checked before any lock is taken.
		if(run == core) return;
		
		synchronized(coreLock){
			final AlgorithmRun oldCore = core;
			AlgorithmRunRequest oldReq = oldCore.getAlgorithmRunRequest();
			// The request is compared before anything is moved, so a run for another request
			// leaves the wrapper, its visitors and its core untouched.
			if(!run.getAlgorithmRunRequest().equals(oldReq)){
				System.out.println(run.getProblemInstance().getClass());
				System.out.println(oldReq.getProblemInstance().getClass());
				System.out.println(run.getProblemInstance().toSpec().equals(oldReq.getProblemInstance().toSpec()));
				((ImmutableJsonSerializable.AbstractSerializable) oldReq.getProblemInstance()).clearCachedSerialization();
				System.out.println(run.getProblemInstance().toSpec().equals(oldReq.getProblemInstance().toSpec()));
				((ImmutableJsonSerializable.AbstractSerializable) run.getProblemInstance()).clearCachedSerialization();
				System.out.println(run.getProblemInstance().toSpec().equals(oldReq.getProblemInstance().toSpec()));
				throw new IllegalArgumentException("Provided run corresponds to a different run request");
			}
			
			// The uncaught exception handler carries over only when both old and new runs are
			// RunnableT.
			if((oldCore instanceof RunnableT) && (run instanceof RunnableT)){
		    	((RunnableT) run).setUncaughtExceptionHandler(((RunnableT) oldCore).getUncaughtExceptionHandler());
			}
			
			// Each wrapper is deregistered from the old core and registered on the new one; the
			// local set keeps the same wrapper objects.
			synchronized(outputVisitors){
				for(Visitor<RunReceipt> v: outputVisitors){
		    		oldCore.deregisterOutputVisitor(v);
		    		run.registerOutputVisitor(v);
				}
			}
			
			synchronized(completionVisitors){
				for(Visitor<RunReceipt> v: completionVisitors){
		    		oldCore.deregisterCompletionVisitor(v);
		    		run.registerCompletionVisitor(v);
				}
			}
			
			synchronized(statusVisitors){
				for(Visitor<RunReceipt> v: statusVisitors){
		    		oldCore.deregisterStatusChangeVisitor(v);
		    		run.registerStatusChangeVisitor(v);
				}
			}
			
			synchronized(subrunVisitors){
				for(Visitor<RunReceipt> v: subrunVisitors){
					oldCore.deregisterSubrunVisitor(v);
					run.registerSubrunVisitor(v);
				}
			}
			
			// Properties are copied only when the old core has some, and the old core's overhead
			// time is added to whatever the new run already holds.
			if(oldCore.getActiveRunProperties()!=null){
				run.setActiveRunProperties(oldCore.getActiveRunProperties());
			}
			
			run.addOverheadTime(oldCore.getOverheadCpuTime());
		
			synchronized(activeLock){
				// wait until every active call except the blocked waiters has left the old core;
				// an interrupt meanwhile is kept for the caller
				boolean interrupted = false;
				// For example, with two threads in waitFor and one in getStatus, active is 3 and
				// waiting.size() is 2, so this loops until the getStatus markDone drops active to
				// 2 and notifies.
				while(active > waiting.size()) {
					try {
						activeLock.wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if(interrupted) Thread.currentThread().interrupt();
			    
				core = run;
			    
				// A termination already requested on the wrapper is reapplied to a new core that
				// has not finished, and the stored throwable takes precedence over the status.
				if((termStatus != null) && !RunStatus.isFinished(core.getStatus())){
			    	if(exception != null){
			    		core.terminate(exception);
			    	} else {
			    		core.terminate(termStatus);
			    	}
				}
			    
				// If run() already completed on the wrapper, a new core that was never run is
				// started on the global thread pool instead of on the caller's thread.
				if(isrun && !core.wasRunCalled()){
					Global.getThreadPool().execute(core);
				}
			    
				// wake the waiters so they retry on the new core
				for(Thread t : waiting) t.interrupt();
			}
		}
	}
    
    /**
     * Taking coreLock first makes a new call block while setCore holds it, so no call can enter a
     * core that is about to be replaced. A call from the thread inside run() is already counted in
     * the old core, and setCore waits for it, so it does not wait for coreLock.
     */
    protected void markStart(){
	if(inRun.get() != null){
	    synchronized(activeLock){
		active++;
	    }
	    return;
	}
	// activeLock is nested inside coreLock here in the same order setCore uses, so the two never
	// take these locks in opposite orders.
	synchronized(coreLock){
	    synchronized(activeLock){
		active++;
	    }
	}
    }
	
    /**
     * Each markStart must be matched by exactly one markDone, in a finally block as in the
     * delegates below; otherwise active never falls and setCore waits forever. notifyAll wakes
     * setCore to recheck its condition.
     */
    protected void markDone(){
	synchronized(activeLock){
	    active--;
	    activeLock.notifyAll();
	}
    }
    
    @Override
	public void accept(Visitor<? super AlgorithmRun> v){
	// Counting the call for its whole duration keeps setCore from replacing core between reading
	// the field and the delegated call returning; the plain delegates below follow the same
	// pattern.
	markStart();
	try {
	    core.accept(v);
	} finally {
	    markDone();
	}
    }
	
	public AlgorithmRunRequest getAlgorithmRunRequest() {
		markStart();
		try {
			return core.getAlgorithmRunRequest();
		} finally {
			markDone();
		}
	}
	public Date getFinishTime() {
		markStart();
		try {
			return core.getFinishTime();
		} finally {
			markDone();
		}
	}
	public String getHostName(){
		markStart();
		try {
			return core.getHostName();
		} finally {
			markDone();
		}
	}
	public List<String> getHostMACs(){
	    markStart();
	    try {
	        return core.getHostMACs();
	    } finally {
	        markDone();
	    }
	}
	public Long getId() {
	    markStart();
	    try {
            return core.getId();
        } finally {
            markDone();
        }
	}
	public AlgorithmOutputValue getLastOutput(String variable) {
	    markStart();
	    try {
            return core.getLastOutput(variable);
        } finally {
            markDone();
        }
	}
	public Object getLastOutputValueOnly(String variable){
	    markStart();
	    try {
            return core.getLastOutputValueOnly(variable);
        } finally {
            markDone();
        }
	}
	public double getTotalCpuTime() {
        markStart();
        try {
            return core.getTotalCpuTime();
        } finally {
            markDone();
        }		
	}
	public AlgorithmOutputTrajectory getOutput() {
	    markStart();
	    try {
            return core.getOutput();
        } finally {
            markDone();
        }
	}
	public AlgorithmOutputValueTrajectory getOutput(String variable) {
	    markStart();
	    try {
            return core.getOutput(variable);
        } finally {
            markDone();
        }
	}
	public AlgorithmOutputValue getOutputAtFirstValue(String variable,
			String reference, Filter<AlgorithmOutputValue> f) {
	    markStart();
	    try {
            return core.getOutputAtFirstValue(variable, reference, f);
        } finally {
            markDone();
        }
	}
	public AlgorithmOutputCrossSection getOutputAtFirstValue(String reference,
			Filter<AlgorithmOutputValue> f) {
	    markStart();
	    try {
            return core.getOutputAtFirstValue(reference, f);
        } finally {
            markDone();
        }
	}
	public AlgorithmOutputValue getOutputAtTime(String var, double time) {
	    markStart();
	    try {
            return core.getOutputAtTime(var, time);
        } finally {
            markDone();
        }
	}
	public Long getParentId() {
	    markStart();
	    try {
            return core.getParentId();
        } finally {
            markDone();
        }
	}
	public ProblemInstance getProblemInstance(){
	    markStart();
	    try {
            return core.getProblemInstance();
        } finally {
            markDone();
        }
	}	
	public String getRunRequestHash(){
	    markStart();
	    try {
            return core.getRunRequestHash();
        } finally {
            markDone();
        }
	}
	public Date getStartTime() {
	    markStart();
	    try {
            return core.getStartTime();
        } finally {
            markDone();
        }
	}
	public double getStatus() {
	    markStart();
	    try {
            return core.getStatus();
        } finally {
            markDone();
        }
	}
	/**
	 * The core receives a wrapper rather than v, so v is always handed this wrapper, never the
	 * core that fired.
	 */
	public void registerCompletionVisitor(Visitor<RunReceipt> v) {
		markStart();
		
		final AlgorithmRun wrapper = this;
		final Visitor<RunReceipt> deleteOnCall = new WrappedVisitor<RunReceipt>(){
			@Override
			public String toString(){
				return "WrappedCompletionVisitor(" + v.toString() + ")";
			}
			public void visit(RunReceipt r){
				synchronized(completionVisitors){
					// Removing itself before calling v means a later setCore no longer moves a
					// completion visitor that has already fired.
					completionVisitors.remove(this);
				}
				v.visit(wrapper);
			}
			public Visitor<RunReceipt> getCore(){
				return v;
			}
		};
		try {
			synchronized(completionVisitors){
				// Recorded in the local set as well as on the core, so setCore and
				// deregisterCompletionVisitor can find it by its getCore.
				completionVisitors.add((WrappedVisitor<RunReceipt>) deleteOnCall);
			}
			core.registerCompletionVisitor(deleteOnCall);
		} finally {
			markDone();
		}
	}
	/**
	 * getCore returns the caller's original visitor, which the deregister methods compare with
	 * equals to locate the wrapper.
	 */
	private static abstract class WrappedVisitor<T> implements Visitor<T> {
		public abstract Visitor<T> getCore();
	}
	/**
	 * Same scheme as registerCompletionVisitor: the wrapper leaves outputVisitors on its first
	 * visit and then passes this wrapper to v.
	 */
	public void registerOutputVisitor(Visitor<RunReceipt> v) {
		markStart();
		
		final AlgorithmRun wrapper = this;
		final Visitor<RunReceipt> deleteOnCall = new WrappedVisitor<RunReceipt>(){
			@Override
			public String toString(){
				return "WrappedOutputVisitor(" + v.toString() + ")";
			}
			public void visit(RunReceipt r){
				synchronized(outputVisitors){
						outputVisitors.remove(this);
				}
				v.visit(wrapper);
			}
			public Visitor<RunReceipt> getCore(){
				return v;
			}
		};
		try {
				synchronized(outputVisitors){
					outputVisitors.add((WrappedVisitor<RunReceipt>) deleteOnCall);
				}
				core.registerOutputVisitor(deleteOnCall);
		} finally {
			markDone();
		}
	}
	public void terminate() {
		markStart();
		try {
			// Stored before delegating, so a swap that happens afterwards still terminates the
			// replacement; setCore would replay this as terminate(0.5).
			termStatus = 0.5;
			core.terminate();
		} finally {
			markDone();
		}
	}
	public void terminate(double status) {
		markStart();
		try {
			// Each call overwrites termStatus, so only the latest status is replayed by setCore.
			termStatus = status;
			core.terminate(status);
		} finally {
			markDone();
		}
	}
	public void waitForVisitors() throws InterruptedException {
	    AlgorithmRun seen;
	    synchronized(coreLock){
	        // markStart and the waiting entry are made together under coreLock (which markStart
	        // re-enters), so setCore cannot swap in between; seen records which core this thread
	        // started on.
	        markStart();
	        seen = core;
	        
	        synchronized(activeLock){
	            waiting.add(Thread.currentThread());
	        }
	    }
	    	    
	    try {	        
	        while(true){
	            // Read fresh on each pass, so a retry after setCore's interrupt waits on the new
	            // core.
	            final AlgorithmRun oldcore = core;
	            try {
	                oldcore.waitForVisitors();
	                break;
	            } catch(InterruptedException e){
	                // An interrupt caused by a swap since this thread joined waiting, or last
	                // retried, retries on the new core; any other interrupt is rethrown.
	                if(core != seen) { seen = core; continue; }
	                throw e;
	            }
	        }
	    } finally {
	        // Both the removal from waiting and the decrement happen under one activeLock hold, so
	        // setCore never sees this thread still counted in active without its waiting entry.
	        synchronized(activeLock){
	            waiting.remove(Thread.currentThread());
	            markDone();
	        }
	    }
	}
	public double waitFor() throws InterruptedException {
		AlgorithmRun seen;
		synchronized(coreLock){
			markStart();
			seen = core;
			
			synchronized(activeLock){
				waiting.add(Thread.currentThread());
			}
		}
		
		try {
			// The nested getStatus call blocks on coreLock during a swap; because this thread is
			// already in waiting, setCore does not wait for it and the two cannot block each
			// other.
			while(!RunStatus.isFinished(getStatus())){
				final AlgorithmRun oldcore = core;
				try {
					return oldcore.waitFor();
				} catch(InterruptedException e){
					// Same retry rule as waitForVisitors: an interrupt after the core has changed
					// is treated as setCore's wake-up.
					if(core != seen) { seen = core; continue; }
					throw e;
				}
			}
			
			// Reached only when the status was already finished before any core was waited on.
			return getStatus();
		} finally {
			synchronized(activeLock){
				waiting.remove(Thread.currentThread());
				markDone();
			}
		}
	}
	
    @Override
	public boolean wasReused() {
    	markStart();
    	try {
    		return core.wasReused();
    	} finally {
    		markDone();
    	}
    }
    
    @Override
    public double getOverheadCpuTime(){
    	markStart();
    	try {
    		return core.getOverheadCpuTime();
    	} finally {
    		markDone();
    	}
    }
    
    @Override
    public double getVisitorCpuTime(){
    	markStart();
    	try {
    		return core.getVisitorCpuTime();
    	} finally {
    		markDone();
    	}
    }
    
    @Override
	public AlgorithmOutputCrossSection getSolution(Problem problem) {
    	markStart();
    	try {
    		return core.getSolution(problem);
    	} finally {
    		markDone();
    	}
	}
    
    @Override
	public boolean hasOutputVariable(String variable){
	    markStart();
	    try {
	        return core.hasOutputVariable(variable);
	    } finally {
	    	markDone();
	    }
	}
    
    /**
     * Holds the address given to setRpcAddress; once it is set, getRpcAddress answers from it
     * without consulting the core.
     */
    private URI rpcAddress = null;
    @Deprecated
    @Override
    public URI getRpcAddress() {
    	if(rpcAddress != null) {
    		return rpcAddress;
    	}
    	markStart();
    	try {
    		return core.getRpcAddress();
    	} finally {
    		markDone();
    	}
	}
	@Override
	public AliasedMap<String, Object> getLastOutputValueOnly() {
		markStart();
		try {
			return core.getLastOutputValueOnly();
		} finally {
			markDone();
		}
	}
	@Override
	public AlgorithmOutputCrossSection getLastOutput() {
		markStart();
		try {
			return core.getLastOutput();
		} finally {
			markDone();
		}
	}
	@Override
	public int getActiveVisitors() {
		markStart();
		try {
			return core.getActiveVisitors();
		} finally {
			markDone();
		}
	}
	@Override
	public Iterable<? extends AlgorithmRun> getSubruns() {
		markStart();
		try {
			return core.getSubruns();
		} finally {
			markDone();
		}
	}
	@Override
	public Iterable<? extends AlgorithmRun> getSubruns(Long offset,
			Integer limit) {
		markStart();
		try {
			return core.getSubruns(offset, limit);
		} finally {
			markDone();
		}
	}
	@Override
	public double getSubrunMeasuredCpuTime() {
	    markStart();
	    try {
            return core.getSubrunMeasuredCpuTime();
        } finally {
            markDone();
        }
	}
	
	@Override
	@Deprecated
	public void setRpcAddress(URI uri) {
		this.rpcAddress = uri;
		markStart();
		try {
			core.setRpcAddress(uri);
		} finally {
			markDone();
		}
	}

	@Override
	public Throwable getException() {
		// The wrapper's own throwable, set by terminate(Throwable), takes precedence over anything
		// the core reports.
		if(this.exception != null) return this.exception;
		
		markStart();
		try {
			return core.getException();
		} finally {
			markDone();
		}
	}

	@Override
	public void terminate(final Throwable t) {
		// Only the first throwable is kept and forwarded to the core; later calls return without
		// touching the core.
		if(exception != null) return;
		exception = t;
		
		markStart();
		try {
			core.terminate(t);
		} finally {
			markDone();
		}
	}

	@Override
	public void registerStatusChangeVisitor(Visitor<RunReceipt> v) {
		markStart();
		try {
			final AlgorithmRun wrapper = this;
			// Unlike the completion and output wrappers, this one stays in statusVisitors after
			// firing, so it keeps being notified and is moved on every swap.
			final Visitor<RunReceipt> wrapped = new WrappedVisitor<RunReceipt>() { 
				public void visit(RunReceipt r) {
					v.visit(wrapper);
				}

				@Override
				public String toString() {
					return "WrappedStatusVisitor(" + v.toString() + ")";
				}

				@Override
				public Visitor<RunReceipt> getCore() {
					return v;
				}
			};
				synchronized(statusVisitors) {
					statusVisitors.add((WrappedVisitor<RunReceipt>)wrapped);
				}
			core.registerStatusChangeVisitor(wrapped);
		} finally {
			markDone();
		}
		
	}
    
	public void registerSubrunVisitor(Visitor<RunReceipt> v) {
		markStart();
		try {
			final AlgorithmRun wrapper = this;
			// Kept in subrunVisitors for as long as it is registered, like the status wrapper, and
			// it hands this wrapper to v on every visit.
			final Visitor<RunReceipt> wrapped = new WrappedVisitor<RunReceipt>() {
				@Override
				public String toString() {
					return "WrappedSubrunVisitor(" + v.toString() + ")";
				}

				public void visit(RunReceipt r) {
					v.visit(wrapper);
				}

				@Override
				public Visitor<RunReceipt> getCore() {
					return v;
				}
			};
			synchronized (subrunVisitors) {
				subrunVisitors.add((WrappedVisitor<RunReceipt>) wrapped);
			}
			core.registerSubrunVisitor(wrapped);
		} finally {
			markDone();
		}

	}
    
    public boolean visitorsFinished() {
    	markStart();
    	try {
    		return core.visitorsFinished();
    	} finally {
    		markDone();
    	}
    }
    
    public boolean deregisterCompletionVisitor(Visitor<RunReceipt> v){
	    markStart();
	    try {
			       
			synchronized(completionVisitors){
				// Only the first wrapper whose getCore equals v is removed, even if v was
				// registered more than once. When none matches, false is returned and the core is
				// never called.
				WrappedVisitor<RunReceipt> regd = null;
				    for(WrappedVisitor<RunReceipt> wrapped: completionVisitors){
						if(wrapped.getCore().equals(v)) {
						    // deregister
						    regd = wrapped;
						    break;
						} 
				    }
				
				if(regd != null){
				    final boolean out = core.deregisterCompletionVisitor(regd);
				    completionVisitors.remove(regd);
				    return out;
				}
				return false;
			}
	    } finally {
	        markDone();
	    }
	}
    
	public boolean deregisterStatusChangeVisitor(Visitor<RunReceipt> v) {
	    markStart();
	    try {
			       
			synchronized(statusVisitors){
				    // Same lookup and result as deregisterCompletionVisitor, applied to
				    // statusVisitors.
				    WrappedVisitor<RunReceipt> regd = null;
				    for(WrappedVisitor<RunReceipt> wrapped: statusVisitors){
						if(wrapped.getCore().equals(v)) {
						    // deregister
						    regd = wrapped;
						    break;
						} 
				    }
				    
				    if(regd != null){
						final boolean out = core.deregisterStatusChangeVisitor(regd);
						statusVisitors.remove(regd);
						return out;
				    }
				    return false;
			}
	    } finally {
	        markDone();
	    }
	}

	public boolean deregisterOutputVisitor(Visitor<RunReceipt> v) {
	    markStart();
	    try {
			       
			synchronized(outputVisitors){
				    // Same lookup and result as deregisterCompletionVisitor, applied to
				    // outputVisitors.
				    WrappedVisitor<RunReceipt> regd = null;
				    for(WrappedVisitor<RunReceipt> wrapped: outputVisitors){
						if(wrapped.getCore().equals(v)) {
						    // deregister
						    regd = wrapped;
						    break;
						} 
				    }
				    
				    if(regd != null){
						final boolean out = core.deregisterOutputVisitor(regd);
						outputVisitors.remove(regd);
						return out;
				    }
				    return false;
			}
	    } finally {
	        markDone();
	    }
	}

	public boolean deregisterSubrunVisitor(Visitor<RunReceipt> v) {
		markStart();
		try {

			synchronized (subrunVisitors) {
				// Same lookup and result as deregisterCompletionVisitor, applied to
				// subrunVisitors.
				WrappedVisitor<RunReceipt> regd = null;
				for (WrappedVisitor<RunReceipt> wrapped : subrunVisitors) {
					if (wrapped.getCore().equals(v)) {
						// deregister
						regd = wrapped;
						break;
					}
				}

				if (regd != null) {
					final boolean out = core.deregisterSubrunVisitor(regd);
					subrunVisitors.remove(regd);
					return out;
				}
				return false;
			}
		} finally {
			markDone();
		}
	}

	@Override
	public long getSubrunCount() {
		markStart();
		try {
			return core.getSubrunCount();
		} finally {
			markDone();
		}
	}

	@Override
	public double getFractionCompleted() {
		markStart();
		try {
			return core.getFractionCompleted();
		} finally {
			markDone();
		}
	}

	@Override
	public double getMeasuredCpuTime() {
		markStart();
		try {
			return core.getMeasuredCpuTime();
		} finally {
			markDone();
		}
	}

	@Override
	public double getSubrunTotalCpuTime() {
		markStart();
		try {
			return core.getSubrunTotalCpuTime();
		} finally {
			markDone();
		}
	}

	@Override
	public double getSubrunOverheadCpuTime() {
		markStart();
		try {
			return core.getSubrunOverheadCpuTime();
		} finally {
			markDone();
		}
	}
	
	@Override
	public void addOverheadTime(double t){
		markStart();
		try {
			// Only the current core is changed; setCore carries this total into a replacement by
			// adding the old core's overhead to it.
			core.addOverheadTime(t);
		} finally {
			markDone();
		}
	}

	@Override
	public void runVisitorsOnSubrun(AlgorithmRun subrun) {
		markStart();
		try {
			core.runVisitorsOnSubrun(subrun);
		} finally {
			markDone();
		}
	}

	@Override
	public Map<String, String> getActiveRunProperties() {
		markStart();
		try {
			return core.getActiveRunProperties();
		} finally {
			markDone();
		}
	}

	@Override
	public void setActiveRunProperties(Map<String, String> props) {
		markStart();
		try {
			// setCore copies these properties from the old core into any replacement.
			core.setActiveRunProperties(props);
		} finally {
			markDone();
		}
	}

	@Override
	public void setActiveRunProperty(String key, String val) {
		markStart();
		try {
			core.setActiveRunProperty(key, val);
		} finally {
			markDone();
		}
	}

	@Override public ReadOnlyDataManager getDataManager() {
		markStart();
		try {
			return core.getDataManager();
		} finally {
			markDone();
		}
	}

	@Override
	public long waitForId() throws InterruptedException {
		AlgorithmRun seen;
		synchronized(coreLock){
			markStart();
			seen = core;
			
			synchronized(activeLock){
				waiting.add(Thread.currentThread());
			}
		}
		
		try {
			// When an id already exists, the loop is skipped and getId is returned without waiting
			// on any core.
			while(getId() == null){
				final AlgorithmRun oldcore = core;
				try {
					return oldcore.waitForId();
				} catch(InterruptedException e){
					if(core != seen) { seen = core; continue; }
					throw e;
				}
			}
			
			return getId();
		} finally {
			synchronized(activeLock){
				waiting.remove(Thread.currentThread());
				markDone();
			}
		}
	}

	@Override
	public AlgorithmRun getRun() throws InterruptedException {
		// Returns the wrapper itself, so it touches no core and is not counted.
		return this;
	}

	@Override
	public Object getSettingValue(Algorithm.SpaceIndicator ind, String variable) {
		markStart();
		try {
			return core.getSettingValue(ind, variable);
		} finally {
			markDone();
		}
	}

	@Override
	public void waitForStart() throws InterruptedException {
		AlgorithmRun seen;
		synchronized(coreLock){
			markStart();
			seen = core;
			
			synchronized(activeLock){
				waiting.add(Thread.currentThread());
			}
		}
		
		try {
			// An existing id is taken to mean the run has started, so the call returns at once
			// without waiting.
			while(getId() == null){
				final AlgorithmRun oldcore = core;
				try {
					oldcore.waitForStart();
					return;
				} catch(InterruptedException e){
					if(core != seen) { seen = core; continue; }
					throw e;
				}
			}
		} finally {
			synchronized(activeLock){
				waiting.remove(Thread.currentThread());
				markDone();
			}
		}
	}
}
