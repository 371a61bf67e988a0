package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.Problem;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;

import java.util.List;
import java.util.logging.Handler;

/**
 * Interface that defines the read-update access to the data store.
 *
 */
public interface ReadUpdateDataManager extends ReadOnlyDataManager
{

	/**
	 * Wraps an {@link ExecutionManager} in some behaviour that is logged in the
	 * data manager. Behaviours specified by the parameters.
	 *
	 * @param xm
	 *            the {@link ExecutionManager} to wrap.
	 * @param mult
	 *            multiplier for the decorated manager
	 * @param localFirst
	 *            whether to run locally first
	 * @param runLocal
	 *            whether to run locally
	 * @return a new, decorated, {@link ExecutionManager}
	 */
	public ExecutionManager decorate(ExecutionManager xm, Double mult, Boolean localFirst, Boolean runLocal);

	/**
	 * Updates the given algorithm run in the data store. Throws an exception if
	 * there is no matching record in the data store.
	 *
	 * @param ar
	 *            algorithm run to update.
	 * @throws RunCompletedException
	 *             when run being updated has already completed.
	 * @throws NoSuchRecordException
	 *             when there is no matching record.
	 */
	public void update(AlgorithmRun ar) throws RunCompletedException, NoSuchRecordException;

	/**
	 * Adds an algorithm implementation in the data store.
	 *
	 * @param impl
	 *            the implementation to add
	 * @return the generated record ID for the implementation in the data store
	 */
	public Long addImplementation(AlgorithmImplementation impl) throws RecordExistsException;

	/**
	 * Adds an algorithm in the data store.
	 *
	 * @param alg
	 *            algorithm to add
	 * @return the generated record ID for the algorithm in the data store
	 */
	public Long addAlgorithm(Algorithm alg) throws RecordExistsException;

	/**
	 * Adds an instance distribution in the data store.
	 *
	 * @param dist
	 *            instance distribution to add
	 * @return the generated record ID for the instance distribution in the data
	 *         store
	 */
	public Long addInstanceDistribution(InstanceDistribution dist) throws RecordExistsException;

	/**
	 * Adds the given tag to the distribution in the data store. Duplicate tags
	 * are ignored.
	 *
	 * @param name
	 *            name of the distribution to tag
	 * @param tag
	 *            tag to add to distribution
	 * @throws NoSuchRecordException
	 *             when distribution does not exist.
	 */
	public void tagDistribution(String name, String tag) throws NoSuchRecordException;

	/**
	 * Adds the given problem instance to the data store.
	 *
	 * @param inst
	 *            the problem instance to be added.
	 * @return the ID generated for the problem instance.
	 */
	public Long addInstance(ProblemInstance inst) throws RecordExistsException;

	/**
	 * Adds the given tag to the instance with the given hash. Duplicate tags
	 * are ignored.
	 *
	 * @param hash
	 *            the hash code of instance to tag
	 * @param tag
	 *            tag to add to the instance
	 * @throws NoSuchRecordException
	 *             when instance does not exist.
	 */
	public void tagInstance(String hash, String tag) throws NoSuchRecordException;

	/**
	 * Updates the features for the problem instance that matches the hash code
	 * in the given instance. Will add any features in the instance but will
	 * NOT delete any existing instances if they no longer exist.
	 *
	 * @param inst
	 *            instance with updated features to be inserted in the data
	 *            store.
	 * @return true when at least one new feature was added for this instance,
	 *         false otherwise.
	 * @throws NoSuchRecordException
	 *             when there is no instance in the data store that matches the
	 *             hash code for the given instance.
	 */
	public boolean updateInstanceFeatures(ProblemInstance inst) throws NoSuchRecordException;

	/**
	 * Adds a problem definition in the data store.
	 *
	 * @param prob
	 *            problem definition to add
	 * @return the generated record ID for the problem definition in the data
	 *         store
	 */
	public Long addProblem(Problem prob) throws RecordExistsException;

	/**
	 * Adds a feature in the data store.
	 *
	 * @param feat
	 *            feature to add
	 * @return the generated record ID for the feature in the data store
	 */
	public Long addFeature(Feature feat) throws RecordExistsException;

	/**
	 * Adds a performance metric in the data store.
	 *
	 * @param metric
	 *            performance metric to add
	 * @return the generated record ID for the performance metric in the data
	 *         store
	 */
	public Long addMetric(PerformanceMetric<AlgorithmRun> metric) throws RecordExistsException;

	/**
	 * Adds a parameter setting to the data store.
	 *
	 * @param setting
	 *            parameter setting to add
	 * @param algname
	 *            name of algorithm to which this setting applies
	 * @param algver
	 *            version of algorithm to which this setting applies
	 * @param implname
	 *            name of implementation to which this setting applies
	 * @return the generated record ID for the parameter setting in the data
	 *         store
	 */
	public Long addConfiguration(ParameterSetting setting, String algname, String algver, String implname)
			throws RecordExistsException, NoSuchRecordException;

	/**
	 * Adds a parameter setting to the data store.
	 *
	 * @param setting
	 *            parameter setting to add
	 * @param algname
	 *            name of algorithm to which this setting applies
	 * @param algver
	 *            version of algorithm to which this setting applies
	 * @param implname
	 *            name of implementation to which this setting applies
	 * @return the generated record ID for the parameter setting in the data
	 *         store
	 */
	public Long addScenario(ParameterSetting setting, String algname, String algver, String implname)
			throws RecordExistsException, NoSuchRecordException;

	/**
	 * Adds a parameter space to the data store for the given parameter within the given algorithm.
	 *
	 * @param space
	 *            the parameters to add.
	 * @param algname
	 *            name of algorithm to which these parameters belong.
	 * @param algver
	 *            version of algorithm to which these parameters belong.
	 * @param implname
	 *            name of implementation to which these parameters belong.
	 * @return the generated ID for the parameter space in the database.
	 * @throws NoSuchRecordException
	 *             if algorithm does not have the given name
	 */
	public Long addConfigurationSpace(ParameterSpace space, String algname, String algver, String implname)
			throws RecordExistsException, NoSuchRecordException;

	/**
	 * Adds a parameter space to the data store for the given parameter within the given algorithm.
	 *
	 * @param space
	 *            the parameters to add.
	 * @param algname
	 *            name of algorithm to which these parameters belong.
	 * @param algver
	 *            version of algorithm to which these parameters belong.
	 * @param implname
	 *            name of implementation to which these parameters belong.
	 * @return the generated ID for the parameter space in the database.
	 * @throws NoSuchRecordException
	 *             if algorithm does not have the given name
	 */
	public Long addScenarioSpace(ParameterSpace space, String algname, String algver, String implname)
			throws RecordExistsException, NoSuchRecordException;

	/**
	 * Adds a output space to the data store for the given parameter within the given algorithm.
	 *
	 * @param space
	 *            the parameters to add.
	 * @param algname
	 *            name of algorithm to which these parameters belong.
	 * @param algver
	 *            version of algorithm to which these parameters belong.
	 * @param implname
	 *            name of implementation to which these parameters belong.
	 * @return the generated ID for the parameter space in the database.
	 * @throws NoSuchRecordException
	 *             if algorithm does not have the given name
	 */
	public Long addOutputSpace(ParameterSpace space, String algname, String algver, String implname)
			throws RecordExistsException, NoSuchRecordException;

	/**
	 * Adds an execution manager to the data store.
	 *
	 * @param xm
	 *            execution manager to add.
	 * @return the generated ID for the execution manager in the data store.
	 */
	public Long addExecutionManager(ExecutionManager xm) throws RecordExistsException;

	/**
	 * Adds an environment to the data store.
	 *
	 * @param env
	 *            environment to add.
	 * @return the generated ID for the environment in the data store.
	 */
	public Long addEnvironment(Environment env) throws RecordExistsException;

	/**
	 * Adds a host and its interfaces to the data store
	 *
	 * @param hostname  the host name
	 * @param macs the mac addresses for interfaces
	 * @return the generated ID for the host in the data store
	 * @throws RecordExistsException if the host already exists
	 */
	public Long addHost(String hostname, List<String> macs) throws RecordExistsException;

	/**
	 * Sets the description to the algorithm in the data store with the given
	 * name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the algorithm
	 * @param desc
	 *            new description of the algorithm
	 * @throws NoSuchRecordException
	 */
	public void setAlgorithmDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Sets the description to the implementation in the data store with the given
	 * name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param desc
	 *            new description of the algorithm implementation
	 * @throws NoSuchRecordException
	 */
	public void setImplementationDescription(String implName, String implVer, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description to the problem instance distribution in the data store
	 * with the given name.
	 *
	 * @param name
	 *            name of the distribution
	 * @param desc
	 *            new description of the distribution
	 * @throws NoSuchRecordException
	 */
	public void setDistributionDescription(String name, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description to the problem instance in the data store with the
	 * given hash.
	 *
	 * @param hash
	 *            hash of the problem instance
	 * @param desc
	 *            new description of the problem instance
	 * @throws NoSuchRecordException
	 */
	public void setInstanceDescription(String hash, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description to the execution environment in the data store with
	 * the given name.
	 *
	 * @param name
	 *            name of the environment
	 * @param desc
	 *            new description of the environment
	 * @throws NoSuchRecordException
	 */
	public void setEnvironmentDescription(String name, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description to the execution manager in the data store with the
	 * given name.
	 *
	 * @param name
	 *            name of the execution manager
	 * @param desc
	 *            new description of the execution manager
	 * @throws NoSuchRecordException
	 */
	public void setExecutionManagerDescription(String name, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description of the requested job in the data store with the given
	 * ID.
	 *
	 * @param id
	 *            ID of the request to describe
	 * @param desc
	 *            description of the request
	 * @throws NoSuchRecordException
	 */
	public void setRequestDescription(Long id, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description of the partial request in the data store with the given
	 * ID.
	 *
	 * @param id
	 *            ID of the request to describe
	 * @param desc
	 *            description of the request
	 * @throws NoSuchRecordException
	 */
	public void setPartialRequestDescription(Long id, String desc) throws NoSuchRecordException;

	/**
	 * Sets the description to the parameter setting in the data store with the
	 * given name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the parameter setting
	 * @param desc
	 *            new description of the parameter setting
	 * @throws NoSuchRecordException
	 */
	public void setConfigurationDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Sets the description to the parameter setting in the data store with the
	 * given name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the parameter setting
	 * @param desc
	 *            new description of the parameter setting
	 * @throws NoSuchRecordException
	 */
	public void setScenarioDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Sets the description to the parameter space in the data store with the same
	 * name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the parameter space.
	 * @param desc
	 *            description of the parameter space.
	 * @throws NoSuchRecordException
	 *             when no parameter space matches the given name.
	 */
	public void setConfigurationSpaceDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Sets the description to the parameter space in the data store with the same
	 * name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the parameter space.
	 * @param desc
	 *            description of the parameter space.
	 * @throws NoSuchRecordException
	 *             when no parameter space matches the given name.
	 */
	public void setScenarioSpaceDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Sets the description to the output space in the data store with the same
	 * name.
	 *
	 * @param implName
	 *            name of the algorithm implementation
	 * @param implVer
	 *            version of the algorithm implementation
	 * @param name
	 *            name of the output space.
	 * @param desc
	 *            description of the output space.
	 * @throws NoSuchRecordException
	 *             when no output space matches the given name.
	 */
	public void setOutputSpaceDescription(String implName, String implVer, String name, String desc)
			throws NoSuchRecordException;

	/**
	 * Gets access to the logging handler for this data manager
	 *
	 * @return logging handler for this data manager.
	 */
	public DataManagerLogHandler getLogHandler();

	/**
	 * Adds a feature extractor in the data store.
	 *
	 * @param fx
	 *            feature extractor to add
	 * @return the generated record ID for the feature extractor in the data
	 *         store
	 */
	public Long addFeatureExtractor(FeatureExtractor fx) throws RecordExistsException;

	/**
	 * Simple wrapper for a {@link ReadUpdateDataManager} that delegates every
	 * call to the wrapped core.
	 *
	 */
	public class ReadUpdateDataManagerWrapper extends ReadOnlyDataManagerWrapper implements ReadUpdateDataManager
	{
		/**
		 * Held with its read-update type so the update methods below can reach it. The superclass
		 * gets the same object for the read-only methods this class does not override.
		 */
		private final ReadUpdateDataManager core;

		/**
		 * Returns the core's generated ID unchanged. A RecordExistsException propagates as-is,
		 * with no retry or translation here.
		 */
		@Override
		public Long addAlgorithm(Algorithm alg) throws RecordExistsException
		{
			return core.addAlgorithm(alg);
		}

		/**
		 * Duplicate-tag handling is entirely the core's; this wrapper adds no check of its own.
		 */
		@Override
		public void tagDistribution(String name, String tag) throws NoSuchRecordException
		{
			core.tagDistribution(name, tag);
		}

		/**
		 * The instance is looked up by its hash string, not by a record ID.
		 */
		@Override
		public void tagInstance(String hash, String tag) throws NoSuchRecordException
		{
			core.tagInstance(hash, tag);
		}

		/**
		 * The same list object is handed to the core, not a copy.
		 */
		@Override
		public Long addHost(String hostname, List<String> macs) throws RecordExistsException {
			return core.addHost(hostname, macs);
		}

		/**
		 * Wraps the core in the wrapper.
		 *
		 * @param core
		 *            object to wrap
		 */
		public ReadUpdateDataManagerWrapper(ReadUpdateDataManager core)
		{
			// Must come first. All read-only methods are inherited from ReadOnlyDataManagerWrapper
			// and delegate through what is passed here.
			super(core);
			this.core = core;
		}

		@Override
		public Long addImplementation(AlgorithmImplementation impl) throws RecordExistsException
		{
			return core.addImplementation(impl);
		}

		/**
		 * Returns the core's own handler, so the wrapper and the core share one logging handler.
		 */
		@Override
		public DataManagerLogHandler getLogHandler()
		{
			return core.getLogHandler();
		}

		/**
		 * algname, algver and implname are all Strings, so swapping them still compiles. Keep this
		 * order exactly as the interface declares it.
		 */
		@Override
		public Long addConfiguration(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException
		{
			return core.addConfiguration(setting, algname, algver, implname);
		}

		/**
		 * Same argument order as addConfiguration. NoSuchRecordException from the core means the
		 * named algorithm could not be matched.
		 */
		@Override
		public Long addConfigurationSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException
		{
			return core.addConfigurationSpace(space, algname, algver, implname);
		}

		@Override
		public Long addEnvironment(Environment env) throws RecordExistsException
		{
			return core.addEnvironment(env);
		}

		@Override
		public Long addFeature(Feature feat) throws RecordExistsException
		{
			return core.addFeature(feat);
		}

		@Override
		public Long addInstance(ProblemInstance inst) throws RecordExistsException
		{
			return core.addInstance(inst);
		}

		@Override
		public Long addInstanceDistribution(InstanceDistribution dist) throws RecordExistsException
		{
			return core.addInstanceDistribution(dist);
		}

		@Override
		public Long addMetric(PerformanceMetric<AlgorithmRun> metric) throws RecordExistsException
		{
			return core.addMetric(metric);
		}

		/**
		 * Output spaces use the same algname, algver, implname order as configuration and scenario
		 * spaces.
		 */
		@Override
		public Long addOutputSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException
		{
			return core.addOutputSpace(space, algname, algver, implname);
		}

		@Override
		public Long addProblem(Problem prob) throws RecordExistsException
		{
			return core.addProblem(prob);
		}

		/**
		 * Has the same signature as addConfiguration; only the core call distinguishes a scenario
		 * from a configuration.
		 */
		@Override
		public Long addScenario(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException
		{
			return core.addScenario(setting, algname, algver, implname);
		}

		/**
		 * Has the same signature as addConfigurationSpace; only the core call distinguishes a
		 * scenario space from a configuration space.
		 */
		@Override
		public Long addScenarioSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException
		{
			return core.addScenarioSpace(space, algname, algver, implname);
		}

		/**
		 * Returns the core's decorated manager as-is, so calls on the result do not pass through
		 * this wrapper. The boxed arguments may be null and are passed on without defaulting.
		 */
		@Override
		public ExecutionManager decorate(ExecutionManager xm, Double mult, Boolean localFirst, Boolean runLocal)
		{
			return core.decorate(xm, mult, localFirst, runLocal);
		}

		/**
		 * RunCompletedException for an already finished run reaches the caller unchanged.
		 */
		@Override
		public void update(AlgorithmRun ar) throws RunCompletedException, NoSuchRecordException
		{
			core.update(ar);
		}

		/**
		 * Returns the core's result, which is true only when at least one new feature was added.
		 * Existing features are never removed by this call.
		 */
		@Override
		public boolean updateInstanceFeatures(ProblemInstance inst) throws NoSuchRecordException
		{
			return core.updateInstanceFeatures(inst);
		}

		@Override
		public Long addExecutionManager(ExecutionManager xm) throws RecordExistsException
		{
			return core.addExecutionManager(xm);
		}

		/**
		 * The argument order here is implName, implVer, name, which differs from the algname,
		 * algver, implname order of the add methods.
		 */
		@Override
		public void setAlgorithmDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setAlgorithmDescription(implName, implVer, name, desc);
		}

		/**
		 * Takes three arguments, with no separate name beyond the implementation's own name and
		 * version.
		 */
		@Override
		public void setImplementationDescription(String implName, String implVer, String desc) throws NoSuchRecordException
		{
			core.setImplementationDescription(implName, implVer, desc);
		}

		@Override
		public void setDistributionDescription(String name, String desc) throws NoSuchRecordException
		{
			core.setDistributionDescription(name, desc);
		}

		/**
		 * The instance is keyed by hash here, as in tagInstance.
		 */
		@Override
		public void setInstanceDescription(String hash, String desc) throws NoSuchRecordException
		{
			core.setInstanceDescription(hash, desc);

		}

		@Override
		public void setEnvironmentDescription(String name, String desc) throws NoSuchRecordException
		{
			core.setEnvironmentDescription(name, desc);
		}

		@Override
		public void setExecutionManagerDescription(String name, String desc) throws NoSuchRecordException
		{
			core.setExecutionManagerDescription(name, desc);
		}

		/**
		 * Requests are keyed by numeric ID, unlike the name-keyed description setters.
		 */
		@Override
		public void setRequestDescription(Long id, String desc) throws NoSuchRecordException
		{
			core.setRequestDescription(id, desc);
		}

		/**
		 * Partial requests are also keyed by numeric ID.
		 */
		@Override
		public void setPartialRequestDescription(Long id, String desc)	throws NoSuchRecordException
		{
			core.setPartialRequestDescription(id, desc);
		}

		/**
		 * Same implName, implVer, name order as setAlgorithmDescription.
		 */
		@Override
		public void setConfigurationDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setConfigurationDescription(implName, implVer, name, desc);

		}

		/**
		 * Has the same signature as setConfigurationDescription; only the core call distinguishes
		 * scenarios from configurations.
		 */
		@Override
		public void setScenarioDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setScenarioDescription(implName, implVer, name, desc);
		}

		@Override
		public void setConfigurationSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setConfigurationSpaceDescription(implName, implVer, name, desc);
		}

		@Override
		public void setScenarioSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setScenarioSpaceDescription(implName, implVer, name, desc);
		}

		@Override
		public void setOutputSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException
		{
			core.setOutputSpaceDescription(implName, implVer, name, desc);
		}

		/**
		 * A RecordExistsException from the core propagates unchanged.
		 */
		@Override
		public Long addFeatureExtractor(FeatureExtractor fx)
				throws RecordExistsException {
			return core.addFeatureExtractor(fx);
		}

	}

	/**
	 * Extends java.util.logging.Handler, so subclasses must also implement publish, flush and
	 * close.
	 */
	public static abstract class DataManagerLogHandler extends Handler
	{
		/**
		 * Abstract, so every concrete handler must supply its own count.
		 */
		public abstract int numActive();
	}

}
