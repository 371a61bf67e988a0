package ca.ubc.cs.beta.hal.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.logging.Level;

/**
 * A Runnable that can be joined and that measures the CPU time of the thread running it. An
 * exception thrown by innerrun goes to the uncaught exception handler instead of the pool.
 */
public abstract class RunnableT implements Runnable {

	public static final Thread.UncaughtExceptionHandler DFLT_HANDLER = (t, e) ->
		Global.getBaseLogger().log(Level.SEVERE, "Uncaught exception in " + t.getName(), e);

	private static final ThreadMXBean BEAN = ManagementFactory.getThreadMXBean();

	private volatile Thread.UncaughtExceptionHandler handler = DFLT_HANDLER;
	private volatile Thread thread = null;
	private volatile long cpuStart = 0;
	private volatile double cpuTime = 0;
	private boolean done = false;

	protected abstract void innerrun();

	@Override
	public void run() {
		thread = Thread.currentThread();
		cpuStart = BEAN.getCurrentThreadCpuTime();
		try {
			innerrun();
		} catch(Throwable t) {
			handler.uncaughtException(thread, t);
		} finally {
			cpuTime = (BEAN.getCurrentThreadCpuTime() - cpuStart) / 1e9;
			thread = null;
			synchronized(this) {
				done = true;
				notifyAll();
			}
		}
	}

	/**
	 * Waits until run has returned.
	 */
	public synchronized void join() throws InterruptedException {
		while(!done) {
			wait();
		}
	}

	/**
	 * @return CPU seconds used by run so far, or in all once it has returned
	 */
	public double getThreadCpuTime() {
		Thread t = thread;
		if(t != null) {
			long now = BEAN.getThreadCpuTime(t.getId());
			if(now >= 0) return (now - cpuStart) / 1e9;
		}
		return cpuTime;
	}

	public static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		return handler;
	}

	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler h) {
		handler = h;
	}
}
