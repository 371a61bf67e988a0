package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.externalconfigurators;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.ConfiguratorImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.NonHALAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.hal.environments.WrappedAlgorithmRun;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.RunnableT;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Abstract class for handling execution of external configurators
 * Provides an RPC (xmlrpc) interface into a running hal
 * configuration process. The RPC interface provides the following functions:
 * <ul>
 *  <li> run a hal target algorithm request with specified instance, seed, runtime cutoff, runlength cutoff, config
 *  <li> request an external target run with specified instance, seed, runtime cutoff, runlength cutoff, config
 *  <li> report the external run's pid
 *  <li> report the external run's stdout, stderr, exit code
 * </ul>
 */
public abstract class AbstractExternalConfiguratorImplementation extends ConfiguratorImplementation {

	//outputs
	public static final String IREPORT="incumbentConfiguration";
	public static final String IQUALITY="incumbentQuality";
	public static final String IRUNS="incumbentRuns";
	public static final String ITIME="incumbentTime";
	public static final String ICUTOFF="incumbentCutoff";

	//configurator options
	public static final String DISCRETIZATION_FACTOR = "domainDiscretizationFactor";
	public static final String SCRATCH_SPACE = "scratchSpace";
	public static final String TRAINING_SET_SIZE = "trainingSetSize";
	public static final String RESAMPLE_INSTANCES = "resampleInstances";
	public static final String EVAL_PER_CFG = "maxEvalsPerConfig";

	protected AbstractExternalConfiguratorImplementation(String name,
			String version, Map<String, Object> properties,
			ParameterSpace defaultConfigurationSpace,
			ParameterSpace defaultScenarioSpace,
			ParameterSpace defaultOutputSpace, 
			ParameterSpace supportedInstanceOptionSpace) {
		super(name, version, properties, defaultConfigurationSpace,
				defaultScenarioSpace, defaultOutputSpace, supportedInstanceOptionSpace);
	}

	/**
	 * DFLT_REQ_TAGS defines the default set of combination of tags that must be requested.
	 * The function getRequiredTags() returns this combination i.e. A choice of (tag1)
	 * or (tag2 and tag3) or (tag 4). This set contains the single combination of
	 * an instance metric meta instance and a configurable target
	 */
	protected static final Set<Set<String>> DFLT_REQ_TAGS = Misc.asSet(
			Misc.asSet("_meta_instanceMetricMeta", "_meta_configurableTarget"));

	/**
	 * Override ConfiguratorImplementation getRequiredTags() with a
	 * standard tag list for instance metric
	 * @see ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.ConfiguratorImplementation#getRequiredTags()
	 */
	@Override
	public Set<Set<String>> getRequiredTags() {
		return DFLT_REQ_TAGS;
	}

	protected static abstract class ExternalConfigurationMetaAlgorithmRun extends MetaAlgorithmImplementation.MetaAlgorithmRun {

		protected WebServer rpcServer;
		protected URL rpcUrl;
		private static final Logger log = Logger.getLogger(ExternalConfigurationMetaAlgorithmRun.class.getCanonicalName());
		private final SubrunRunner runner;

		private final Double maxCpuTime;
		private final Long maxRuns;

		private AlgorithmRun cfgrun=null;

		private final HashSet<RunnableT> monitors=new HashSet<RunnableT>();
		private volatile double monitorTime=0;

		/**
		 * Creates a new configurator instance for the provided request with the given subrun runner
		 * @param request algorithm run request
		 * @param runner subrun runner for subruns to utilize
		 * @param datamanager data manager (not used)
		 */
		public ExternalConfigurationMetaAlgorithmRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager datamanager)
		{
			super(request, runner);
			this.runner = runner;
			this.maxRuns = request.getScenario().containsKey("MAX_RUNLENGTH") ? ((Number) request.getScenarioValue("MAX_RUNLENGTH")).longValue() : Long.MAX_VALUE;
			this.maxCpuTime = ((Number) request.getScenarioValue("MAX_CPUTIME")).doubleValue();
		}

		@Override
		public void start() 
		{
			setStatus(0.11);

			// The server starts before the configurator request is built, so rpcUrl is already set
			// when getConfiguratorRunRequest runs.
			startRPCServer();

			try 
			{
				AlgorithmRunRequest cfgrequest = getConfiguratorRunRequest();

				// The configurator must run on this host because the RPC server only listens on
				// the loopback interface.
				cfgrequest.setArchiveRun(false);
				cfgrequest.setDistributedExecutionOK(false);
				cfgrequest.setEnforceMaxTime(false);

				cfgrun = runner.fetchRun(cfgrequest);
				// Subclasses see the configurator run after it is fetched and before it is
				// executed.
				reportConfiguratorRun(cfgrun);
				Global.getThreadPool().execute(cfgrun);

				// Polls every 100 ms until the configurator has started. An interrupt with a
				// termination status set terminates both this run and the configurator.
				while(!AlgorithmRun.RunStatus.isStarted(cfgrun.getStatus()))
				{
					try {

						this.sleep(100);

					} catch (InterruptedException e) 
					{
						if(this.getTerminationStatus() != null)
						{
							this.terminate(this.getTerminationStatus());
							cfgrun.terminate(this.getTerminationStatus());
						}
					}
				}

				// The 0.2 status and the empty output are posted only if nothing has requested
				// termination.
				if(this.getTerminationStatus() == null)
				{
					setStatus(0.2);
					updateOutput(new HashMap<String, Object>());
				}

				// An interrupt with a termination status also terminates every subrun through the
				// runner, not just the configurator.
				while( ! cfgrun.visitorsFinished())
				{
					try {
						cfgrun.waitForVisitors();
					} catch (InterruptedException e) 
					{
						if(this.getTerminationStatus() != null)
						{
							this.terminate(this.getTerminationStatus());
							cfgrun.terminate(this.getTerminationStatus());
							runner.terminate(this.getTerminationStatus());
						}
					}
				}
			} finally 
			{
				// Always runs, so the RPC port is released even on failure. Status copies the
				// configurator's status unless this run has already finished.
				stopRPCServer();
				if(cfgrun != null)
				{
					if(!AlgorithmRun.RunStatus.isFinished(this.getStatus()))
					{
						this.setStatus(cfgrun.getStatus());
					}
					else
					{
						this.setStatus(this.getStatus() + (int) cfgrun.getStatus());
					}
				}
			}

		}


		/**
		 * start the xmlrpc server
		 */
		private void startRPCServer() {
			// Idempotent: a second call keeps the existing server.
			if(rpcServer != null) return;
			//initialize server on the loopback interface
			InetAddress loopback;
			try 
			{
				// A null host name resolves to the loopback address, so only local processes can
				// connect.
				loopback = InetAddress.getByName(null);
			} catch (UnknownHostException e1) 
			{
				throw new RuntimeException(e1);
			}
			// Port 0 lets the OS choose a free port. The actual port is only known after start().
			rpcServer = new WebServer(0, loopback);

			// Each request gets a new handler bound to this run, whatever class is asked for.
			RequestProcessorFactoryFactory ff = new RequestProcessorFactoryFactory.StatelessProcessorFactoryFactory() 
			{
				@Override
				protected Object getRequestProcessor(Class cls)
				throws XmlRpcException 
				{
					// Should use cls here
					return new ConfiguratorRequestHandler(ExternalConfigurationMetaAlgorithmRun.this);
				}
			};

			XmlRpcServer xsrv = rpcServer.getXmlRpcServer();
			PropertyHandlerMapping phm = new PropertyHandlerMapping();
			phm.setRequestProcessorFactoryFactory(ff);
			try 
			{
				// Registers the handler under its fully qualified class name, so callers invoke
				// "<class name>.doRun" and so on.
				phm.addHandler(ConfiguratorRequestHandler.class.getName(), ConfiguratorRequestHandler.class);
			} catch (XmlRpcException e) 
			{
				throw new RuntimeException(e);
			}
			xsrv.setHandlerMapping(phm);

			XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xsrv.getConfig();
			// Extensions are off, so only standard XML-RPC types are exchanged.
			serverConfig.setEnabledForExtensions(false);

			try 
			{
				rpcServer.start();
			} catch (IOException e2) 
			{
				throw new RuntimeException(e2);
			}

			try 
			{
				String localhost = loopback.getHostAddress();
				rpcUrl = new URL("http", localhost, rpcServer.getPort(), "/xmlrpc");
			} catch (MalformedURLException e) 
			{
				throw new RuntimeException(e);
			}
			log.info("Started configurator rpc server at " + rpcUrl);
		}

		/**
		 * stop the xmlrpc server
		 */
		private void stopRPCServer() {
			// Idempotent. rpcUrl is cleared only after it has been logged.
			if(rpcServer==null) return;
			rpcServer.shutdown();
			rpcServer=null;
			log.info("Shut down configurator rpc server at " + rpcUrl);
			rpcUrl=null;
		}


		/**
		 * execute a target run with given parameters
		 *
		 * @param instance instance to use e.g. instance_id
		 * @param seed instance seed to use e.g. 0
		 * @param runtimeCutoff time cutoff e.g. 5.0
		 * @param runlengthCutoff runlength cutoff e.g. 0
		 * @param config target algorithm parameter config
		 * @return function exit status from master, not the target algorithm run
		 */
		protected String doRun(String instance, long seed, double runtimeCutoff, long runlengthCutoff, ParameterSetting config) 
		{
			// Called on an RPC server thread. DFLT_HANDLER is installed for the duration of the
			// call and the previous handler is restored in finally.
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler(DFLT_HANDLER);

			try {
				log.info("Got run request " + instance + " " + seed + " " + runtimeCutoff + " " + runlengthCutoff + " " + config);
				AlgorithmRunRequest req = getTargetRunRequest(instance, seed, runtimeCutoff, runlengthCutoff, config);
				// A null request means the configuration was rejected. The caller gets "bad
				// config" and no run is started.
				if(req==null)
				{
					log.warning("Bad configuration requested: " + config);
					return "bad config";
				}
				req.setTargetRun(true);
				try 
				{
					AlgorithmRun run =runner.fetchRun(req);
					Global.getThreadPool().execute(run);

					// Blocks until the target run finishes. On an interrupt with a termination
					// status set, the run is terminated and waiting continues until it reports
					// finished.
					while(!AlgorithmRun.RunStatus.isFinished(run.getStatus()))
					{
						try {
							run.waitFor();

						} catch (InterruptedException e) 
						{
							if(this.getTerminationStatus() != null)
							{
								run.terminate();
							}
						}
					}

					return getConfiguratorSpecificResultString(run, instance, seed, runtimeCutoff, runlengthCutoff);
				}
				catch(RejectedExecutionException e)
				{
					return "Execution finished";
				}
			} finally {
				Thread.currentThread().setUncaughtExceptionHandler(handler);
			}
		}

		private final Map<Long,NonHALAlgorithmRun> nonhalMap = Collections.synchronizedMap(new HashMap<Long, NonHALAlgorithmRun>()); 

		/**
		 * request an external target run with given parameters
		 *
		 * @param wrapperPID pid of the calling wrapper process, monitored while the run is active
		 * @param instance instance to use e.g. instance_id
		 * @param seed instance seed to use e.g. 0
		 * @param runtimeCutoff time cutoff e.g. 5.0
		 * @param runlengthCutoff runlength cutoff e.g. 0
		 * @param config target algorithm parameter config
		 * @return command line string to execute target call
		 */
		protected String requestExternalRunCallstring(int wrapperPID, String instance,
				int seed, double runtimeCutoff,
				int runlengthCutoff, ParameterSetting config) {
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler(DFLT_HANDLER);

			AlgorithmRun r=null;
			try {

				log.info("Got nonhal run request " + instance + " " + seed + " " + runtimeCutoff + " " + runlengthCutoff + " " + config);
				AlgorithmRunRequest req = getTargetRunRequest(instance, seed, runtimeCutoff, runlengthCutoff, config);
				if(req==null)
				{
					log.warning("Bad configuration requested: " + config);
					return "bad config";
				}
				// The wrapper executes the returned command itself, so HAL neither runs it nor
				// enforces its time limit.
				req.setHalRunnable(false);
				req.setEnforceMaxTime(false);
				try 
				{
					r =runner.fetchRun(req);
					Global.getThreadPool().execute(r);

					// The id is assigned after the run starts executing, so this spins every 10 ms
					// until it appears.
					while(r.getId()==null)
					{
						try {

							Thread.sleep(10);

						} catch (InterruptedException e) 
						{
							//ignored
						}
					}
					while(r instanceof WrappedAlgorithmRun) r=(((WrappedAlgorithmRun)r).getCore());
					// The cast requires the unwrapped core to be a NonHALAlgorithmRun.
					NonHALAlgorithmRun run = (NonHALAlgorithmRun) r;
					// Registered so that later PID and output reports can find the run by its id.
					nonhalMap.put(r.getId(), run);
					Global.getDaemonPool().execute(new ExternalRunMonitor(run, wrapperPID));
					ExternalAlgorithmImplementation i = (ExternalAlgorithmImplementation)run.getAlgorithmRunRequest().getImplementation();
					// A working directory of "." is replaced by the reference point so the
					// returned "cd" uses an absolute path.
					File f = i.getWorkingDir().equals(new File("."))? Global.getReferencePoint() : i.getWorkingDir();
					// Example result: "id: [7] command: [cd /work; solver -a 1]".
					return "id: [" + run.getId() + "] command: [" + "cd " + f.getAbsolutePath() + "; " + StringUtils.join(run.getCommandString(), " ") + "]";
				}
				catch(RejectedExecutionException e)
				{
					return "Execution finished";
				}
			} finally {
				Thread.currentThread().setUncaughtExceptionHandler(handler);
			}
		}


		/**
		 * report an external process pid so we can query it
		 * Getting the external Algo Impl to tell the external run that it's running
		 * @param runID external run id
		 * @param pid external run pid
		 */
		public long reportExternalRunPID(long runID, int pid) {
			// Only valid after requestExternalRunCallstring has registered the id. An unknown id
			// throws. The entry stays in place for the output report.
			NonHALAlgorithmRun r = nonhalMap.get(runID);
			if(r==null) throw new RuntimeException("Couldn't find referenced run id " + runID);
			r.reportStarted(pid);
			return r.getTruePID();
		}

		/**
		 * report external run exit stats and stdout and stderr
		 * @param runID
		 * @param exitStatus
		 * @param stdout
		 * @param stderr
		 */
		public void reportExternalRunOutput(long runID, int exitStatus, String stdout, String stderr) {
			Map<String, String> rawoutputs = new HashMap<String, String>();
			rawoutputs.put("stdout", stdout);
			rawoutputs.put("stderr", stderr);
			// Removal means a second output report for the same id throws.
			NonHALAlgorithmRun r = nonhalMap.remove(runID);
			if(r==null) throw new RuntimeException("Couldn't find referenced run id " + runID);
			// Exit codes 42 and 143 pass a HAL status of 0.5. Every other code passes null.
			Double halstatus = (exitStatus == 42 || exitStatus == 143) ? 0.5 : null;
			r.reportFinalOutput(rawoutputs, exitStatus, halstatus);
		}


		@Override
		public double getFractionCompleted() 
		{
			// Takes the larger of run progress and CPU progress, and stays below 1 until finished.
			// One requested run is the configurator itself, hence the -1.0. Example: maxRuns=100
			// with 51 requested gives 0.5; 30 of 120 CPU seconds gives 0.25; the result is 0.5.
			return Math.min(
					Math.max(
							maxRuns != null ? (runner.getNumRequestedRuns()-1.0)/(maxRuns) : 0.0,
									maxCpuTime != null ? getTotalCpuTime()/maxCpuTime : 0.0 
							),
							AlgorithmRun.RunStatus.isFinished(this.getStatus()) ? 1.0 : 0.99999
			);
		}

		@Override
		public double measureCpuTime() 
		{
			// Adds the configurator's CPU, the CPU of finished monitors and the live monitors'
			// thread CPU. The lock matches the one used when a monitor finishes, so each monitor
			// is counted exactly once.
			double out=super.measureCpuTime() + getExtraCpuTime();
			synchronized(monitors)
			{
				out+=monitorTime;
				for(RunnableT r: monitors)
				{
					out+=r.getThreadCpuTime();
				}
			}
			return out;
		}

		protected double getExtraCpuTime()
		{
			return (cfgrun==null)?0.0:cfgrun.getTotalCpuTime();
		}

		@Override
		public double getSubrunMeasuredCpuTime() 
		{
			// Removes the configurator's CPU time from subrun time, matching the subrun count
			// below.
			return super.getSubrunMeasuredCpuTime() - getExtraCpuTime();
		}

		@Override
		public long getSubrunCount() 
		{
			// The configurator run is not counted as a subrun.
			return super.getSubrunCount() - ((cfgrun==null)?0:1);
		}

		@Override
		public Map<String,Object> getOutputSnapshot()
		{
			return getLastOutputValueOnly();
		}

		/**
		 * create the target AlgorithmRunRequest
		 * @param instance instance to use e.g. instance_id
		 * @param seed instance seed to use e.g. 0
		 * @param runtimeCutoff time cutoff e.g. 5.0
		 * @param runlengthCutoff runlength cutoff e.g. 0
		 * @param config target algorithm parameter config
		 * @return AlgorithmRunRequest for the target run
		 */
		protected abstract AlgorithmRunRequest getTargetRunRequest(String instance, long seed, double runtimeCutoff, long runlengthCutoff, ParameterSetting config);

		/**
		 * create the configurator AlgorithmRunRequest
		 * @return AlgorithmRunRequest for the configurator run
		 */
		protected abstract AlgorithmRunRequest getConfiguratorRunRequest();

		/**
		 * called with the configurator run once it has been fetched, before it is executed
		 * 
		 * @param configuratorRun
		 */
		protected abstract void reportConfiguratorRun(AlgorithmRun configuratorRun);

		/**
		 * build the result for a finished target run
		 * @return the result string to return back to the wrapper
		 */
		protected abstract String getConfiguratorSpecificResultString(AlgorithmRun run, String instance, long seed, double runtimeCutoff, long runlengthCutoff);

		/**
		 * Set up the instance list for the algorithm runs
		 * @param req algorithm run request with full parametrization and scenario
		 * @return unarchived instance list to use for the scenarios instance set
		 */
		protected static InstanceList setupInstanceList(AlgorithmRunRequest req){
			// A negative dist.size() marks an unbounded distribution. A num of 0 or less means
			// "use the whole distribution", and then RESAMPLE_INSTANCES is never read.
			ParameterSetting scenario = req.getScenario();

			InstanceDistribution dist = ((InstanceMetricMetaProblemInstance)req.getProblemInstance()).getInstanceDistribution();
			long seed = ((Number) scenario.get("SEED")).longValue();
			Random rng = Global.getRandom(seed);
			int num = ((Number) scenario.get(TRAINING_SET_SIZE)).intValue();

			if(dist.size()==0) throw new IllegalArgumentException("Empty instance distribution provided");
			if(dist.size()<0 && num<=0) throw new IllegalArgumentException("Infinite instance distribution provided with no training set size specified");

			boolean resample = (num>0)?((Boolean)scenario.get(RESAMPLE_INSTANCES)):false;
			num=(num<=0)?dist.size():num;

			/**
			 * Implement four modes of instance generation based on input
			 */
			InstanceList instances;
			// Draws num instances with replacement from an rng seeded by SEED, so the same seed
			// gives the same list.
			if(resample)
			{
				List<ProblemInstance> il = new LinkedList<ProblemInstance>();
				for(int i=0; i < num; i++)
				{
					il.add(dist.sampleInstance(rng));
				}
				instances = new InstanceList(dist.getName() + " (resampled " + num + "," +seed+")", il);
			} else if(num>0 && dist.size()!=num)
			{
				List<ProblemInstance> il = new LinkedList<ProblemInstance>();
				Iterator<ProblemInstance> iter= dist.iterator();
				// Cycles the iterator when num exceeds the size. Example: size 10, num 25 yields
				// 10+10+5 instances, labelled "replicated 25". With num 4 it yields the first 4.
				while(il.size()<num)
				{
					if(!iter.hasNext()) iter=dist.iterator();
					il.add(iter.next());

				}
				if(num<dist.size())
				{
					instances = new InstanceList(dist.getName() + " (first " + num + ")" , il);
				} else
				{
					instances = new InstanceList(dist.getName() + " (replicated " + num + ")" , il);
				}
			} else if(dist instanceof InstanceList)
			{
				// The distribution's own list is reused as is.
				instances = (InstanceList) dist;
			} else
			{
				// A finite distribution that is not a list is copied in iteration order.
				List<ProblemInstance> il = new LinkedList<ProblemInstance>();

				for(ProblemInstance pi : dist)
				{
					il.add(pi);
				}
				instances = new InstanceList(dist.getName() + " (as list)", il);
			}

			log.info("Training instances: " + instances);
			return instances; 
		}

		/**
		 * Watches the wrapper process by polling its CPU through Sigar about once a second. When
		 * the process can no longer be queried, the run is terminated unless it has already
		 * finished.
		 */
		protected class ExternalRunMonitor extends RunnableT
		{
			private final AlgorithmRun run;
			private final int childPID;
			private Sigar sig = Global.getSigarInstance();

			public ExternalRunMonitor(AlgorithmRun run, int childPID)
			{
				this.run=run;
				this.childPID=childPID;
			}

			@Override
			protected void innerrun()
			{
				synchronized(monitors)
				{
					// Registered for measureCpuTime while it runs.
					monitors.add(this);
				}
				try {

					double status;
					// poll the wrapper process until it can no longer be queried
					while(true)
					{
						try{
							synchronized(run)
							{
								// Sigar is shared, so queries on it are serialized.
								run.wait(1000);
								synchronized(sig)
								{
									sig.getProcCpu(childPID);
								}
							}
						} catch (InterruptedException e)
						{
						} catch(SigarException e)
						{
							// Sigar fails once the wrapper process is gone, which ends the
							// polling.
							break;
						} 
					}

					synchronized(run)
					{
						//check if we finished, giving the final report up to 2 s to arrive
						long t=System.currentTimeMillis();
						while(System.currentTimeMillis()-t<2000 && !AlgorithmRun.RunStatus.isFinished(run.getStatus()))
						{
							try {
								run.wait(50);
							} catch (InterruptedException e) {
								break;
							}
						}
						try {
							// Waits up to 50 ms on the run before its final status is read.
							run.wait(50);
						} catch (InterruptedException e) {
						}
					}
					status = run.getStatus();
					if(!AlgorithmRun.RunStatus.isFinished(status))
					{
						// The wrapper exited without the run reaching a finished state.
						run.terminate();
					}
				}
				finally
				{
					synchronized(monitors)
					{
						// Thread CPU moves into monitorTime in the same lock as the removal, so
						// measureCpuTime never counts it twice or drops it.
						monitorTime+= this.getThreadCpuTime();
						monitors.remove(this);
					}
				}
			}
		}
	}
}
