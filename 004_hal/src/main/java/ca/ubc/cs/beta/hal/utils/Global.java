package ca.ubc.cs.beta.hal.utils;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.hyperic.sigar.Sigar;

/**
 * State shared by the whole lab: the data manager, the thread pool runs are executed on, the
 * source of randomness, the base logger and the directory relative paths start from.
 */
public final class Global {

	private static volatile FullAccessDataManager dataManager = null;
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	private static final ExecutorService daemonPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	private static final Sigar sigar = new Sigar();
	private static final Random random = new Random();
	private static final Logger baseLogger = Logger.getLogger("ca.ubc.cs.beta.hal");

	private Global() {
	}

	public static FullAccessDataManager getDataManager() {
		return dataManager;
	}

	public static void setDataManager(FullAccessDataManager dm) {
		dataManager = dm;
	}

	public static ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * @return a pool whose threads do not keep the lab running, for work that watches others
	 */
	public static ExecutorService getDaemonPool() {
		return daemonPool;
	}

	/**
	 * @return the one process information source, shared by all; callers serialize their queries
	 */
	public static Sigar getSigarInstance() {
		return sigar;
	}

	public static Random getRandom() {
		return random;
	}

	/**
	 * @return a new generator, so equal seeds give equal sequences
	 */
	public static Random getRandom(long seed) {
		return new Random(seed);
	}

	public static Logger getBaseLogger() {
		return baseLogger;
	}

	/**
	 * @return the directory the lab was started in, against which relative paths are resolved
	 */
	public static File getReferencePoint() {
		return new File(System.getProperty("user.dir"));
	}
}
