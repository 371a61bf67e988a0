package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.environments.datamanagers.DatabaseAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Read access to the data store of the lab. Ids of stored records are given out per data
 * manager. Names are unique per kind of record; implementations, feature extractors,
 * configurations and scenarios are named by name and version of their implementation. Lists of
 * names are sorted.
 */
public interface ReadOnlyDataManager {

	public ExecutionManager getExecutionManager(String name) throws NoSuchRecordException;

	public List<String> getExecutionManagerNames();

	public Environment getEnvironment(String name) throws NoSuchRecordException;

	public List<String> getEnvironmentNames();

	public AlgorithmImplementation getImplementation(String name, String version) throws NoSuchRecordException;

	/**
	 * @return name and version of the implementations whose required tags are met by an instance
	 *         holding all the given tags
	 */
	public List<Pair<String, String>> getCompatibleImplementationNameVersions(Set<String> tags);

	/**
	 * @param problem a kind of meta-problem, e.g. "SingleAlgorithmAnalysis" or
	 *        "SingleAlgorithmConfiguration"
	 * @return name and version of the meta-algorithm implementations that can solve it
	 */
	public List<Pair<String, String>> getCompatibleAlgorithmImplementationNameVersions(String problem);

	/**
	 * The same as {@link #getCompatibleAlgorithmImplementationNameVersions(String)}.
	 */
	public List<Pair<String, String>> getCompatibleAlgorithmImplementations(String problem);

	public Algorithm getAlgorithm(String name) throws NoSuchRecordException;

	/**
	 * @throws NoSuchRecordException when there is no such implementation; so for the next two
	 */
	public List<String> getAlgorithmNames(String implName, String implVersion) throws NoSuchRecordException;

	public ParameterSetting getConfiguration(String implName, String implVersion, String name) throws NoSuchRecordException;

	public List<String> getConfigurationNames(String implName, String implVersion) throws NoSuchRecordException;

	public ParameterSetting getScenario(String implName, String implVersion, String name) throws NoSuchRecordException;

	public List<String> getScenarioNames(String implName, String implVersion) throws NoSuchRecordException;

	public InstanceDistribution getInstanceDistribution(String name) throws NoSuchRecordException;

	public List<String> getInstanceDistributionNames();

	public Feature getFeature(String name) throws NoSuchRecordException;

	/**
	 * @return the names of the features that apply to instances holding all the given tags
	 */
	public List<String> getCompatibleFeatureNames(Set<String> tags);

	public FeatureExtractor getFeatureExtractor(String name, String version) throws NoSuchRecordException;

	/**
	 * @return name and version of the extractors whose features all apply to instances holding
	 *         all the given tags
	 */
	public List<Pair<String, String>> getCompatibleFeatureExtractorNameVersions(Set<String> tags);

	public PerformanceMetric<AlgorithmRun> getMetric(String name) throws NoSuchRecordException;

	public List<String> getMetricNames();

	/**
	 * @return the run of the request with this id: the live run while it is executed here, its
	 *         stored state otherwise
	 */
	public AlgorithmRun getRun(Long id) throws NoSuchRecordException;

	/**
	 * @return the stored runs every filter accepts, one per request, newest first
	 */
	public Iterable<? extends DatabaseAlgorithmRun> getRuns(Filter<DatabaseAlgorithmRun> filter);

	/**
	 * The log records of the lab stored by the data manager's log handler, newest first, each with
	 * the host it came from. Limit and offset page them; a null limit or offset is no bound.
	 */
	public long getLogRecordsCount();

	public List<Pair<String, LogRecord>> getLogRecords(Integer limit, Long offset);

	public long getFilteredLogRecordsByLevelCount(Level level);

	public List<Pair<String, LogRecord>> getFilteredLogRecordsByLevel(Level level, Integer limit, Long offset);

	public long getFilteredLogRecordsByHostnameCount(String hostname);

	public List<Pair<String, LogRecord>> getFilteredLogRecordsByHostname(String hostname, Integer limit, Long offset);

	/**
	 * Records from after and before the given times; a null time is no bound.
	 */
	public long getFilteredLogRecordsByTimeCount(Date before, Date after);

	public List<Pair<String, LogRecord>> getFilteredLogRecordsByTime(Date before, Date after, Integer limit, Long offset);
}
