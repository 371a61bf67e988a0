package ca.ubc.cs.beta.hal.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures the CPU time the current thread uses between start and stop, in seconds.
 */
public class ThreadStopwatch {

	private static final ThreadMXBean BEAN = ManagementFactory.getThreadMXBean();
	private long start = 0, stop = -1;

	public ThreadStopwatch start() {
		start = BEAN.getCurrentThreadCpuTime();
		stop = -1;
		return this;
	}

	/**
	 * @return seconds since start, up to stop once stopped
	 */
	public double peek() {
		return ((stop >= 0 ? stop : BEAN.getCurrentThreadCpuTime()) - start) / 1e9;
	}

	public double stop() {
		stop = BEAN.getCurrentThreadCpuTime();
		return peek();
	}
}
