/*
 * Gives a ReadOnlyDataManager view of another data manager by forwarding each call, with the same
 * arguments, to the wrapped core and returning its result or exception unchanged. Environment
 * wraps its full-access data manager this way before handing it to a meta-algorithm's run. The
 * wrapper implements only ReadOnlyDataManager, so a holder of it cannot cast it to
 * FullAccessDataManager to reach the update or clear methods. It keeps no state of its own beyond
 * the core, so the core's ids, sort orders and paging apply as they stand.
 */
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
 * A read-only view of a data manager: every call goes to the wrapped core.
 */
public class ReadOnlyDataManagerWrapper implements ReadOnlyDataManager {

	/**
	 * The only state; every method reads it and none replaces it. A null core is not checked here,
	 * so each later call would throw NullPointerException.
	 */
	private final ReadOnlyDataManager core;

	/**
	 * Any ReadOnlyDataManager may be the core, including a FullAccessDataManager, as Environment
	 * passes.
	 */
	public ReadOnlyDataManagerWrapper(ReadOnlyDataManager core) {
		this.core = core;
	}

	@Override
	public ExecutionManager getExecutionManager(String name) throws NoSuchRecordException {
		return core.getExecutionManager(name);
	}

	@Override
	public List<String> getExecutionManagerNames() {
		return core.getExecutionManagerNames();
	}

	@Override
	public Environment getEnvironment(String name) throws NoSuchRecordException {
		return core.getEnvironment(name);
	}

	@Override
	public List<String> getEnvironmentNames() {
		return core.getEnvironmentNames();
	}

	@Override
	public AlgorithmImplementation getImplementation(String name, String version) throws NoSuchRecordException {
		return core.getImplementation(name, version);
	}

	@Override
	public List<Pair<String, String>> getCompatibleImplementationNameVersions(Set<String> tags) {
		return core.getCompatibleImplementationNameVersions(tags);
	}

	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementationNameVersions(String problem) {
		return core.getCompatibleAlgorithmImplementationNameVersions(problem);
	}

	/**
	 * Forwards to the core's method of the same name, not to
	 * getCompatibleAlgorithmImplementationNameVersions, so whatever the core does for this one
	 * shows through.
	 */
	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementations(String problem) {
		return core.getCompatibleAlgorithmImplementations(problem);
	}

	@Override
	public Algorithm getAlgorithm(String name) throws NoSuchRecordException {
		return core.getAlgorithm(name);
	}

	@Override
	public List<String> getAlgorithmNames(String implName, String implVersion) throws NoSuchRecordException {
		return core.getAlgorithmNames(implName, implVersion);
	}

	@Override
	public ParameterSetting getConfiguration(String implName, String implVersion, String name) throws NoSuchRecordException {
		return core.getConfiguration(implName, implVersion, name);
	}

	@Override
	public List<String> getConfigurationNames(String implName, String implVersion) throws NoSuchRecordException {
		return core.getConfigurationNames(implName, implVersion);
	}

	@Override
	public ParameterSetting getScenario(String implName, String implVersion, String name) throws NoSuchRecordException {
		return core.getScenario(implName, implVersion, name);
	}

	@Override
	public List<String> getScenarioNames(String implName, String implVersion) throws NoSuchRecordException {
		return core.getScenarioNames(implName, implVersion);
	}

	@Override
	public InstanceDistribution getInstanceDistribution(String name) throws NoSuchRecordException {
		return core.getInstanceDistribution(name);
	}

	@Override
	public List<String> getInstanceDistributionNames() {
		return core.getInstanceDistributionNames();
	}

	@Override
	public Feature getFeature(String name) throws NoSuchRecordException {
		return core.getFeature(name);
	}

	@Override
	public List<String> getCompatibleFeatureNames(Set<String> tags) {
		return core.getCompatibleFeatureNames(tags);
	}

	@Override
	public FeatureExtractor getFeatureExtractor(String name, String version) throws NoSuchRecordException {
		return core.getFeatureExtractor(name, version);
	}

	@Override
	public List<Pair<String, String>> getCompatibleFeatureExtractorNameVersions(Set<String> tags) {
		return core.getCompatibleFeatureExtractorNameVersions(tags);
	}

	@Override
	public PerformanceMetric<AlgorithmRun> getMetric(String name) throws NoSuchRecordException {
		return core.getMetric(name);
	}

	@Override
	public List<String> getMetricNames() {
		return core.getMetricNames();
	}

	/**
	 * The run comes back as the core gives it: while it executes here, this is the live run the
	 * core holds, not a copy.
	 */
	@Override
	public AlgorithmRun getRun(Long id) throws NoSuchRecordException {
		return core.getRun(id);
	}

	/**
	 * The filter goes to the core unchanged; which runs are kept, one per request and newest
	 * first, is decided there.
	 */
	@Override
	public Iterable<? extends DatabaseAlgorithmRun> getRuns(Filter<DatabaseAlgorithmRun> filter) {
		return core.getRuns(filter);
	}

	@Override
	public long getLogRecordsCount() {
		return core.getLogRecordsCount();
	}

	/**
	 * A null limit or offset is passed on as null, so the core applies no bound for it.
	 */
	@Override
	public List<Pair<String, LogRecord>> getLogRecords(Integer limit, Long offset) {
		return core.getLogRecords(limit, offset);
	}

	@Override
	public long getFilteredLogRecordsByLevelCount(Level level) {
		return core.getFilteredLogRecordsByLevelCount(level);
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByLevel(Level level, Integer limit, Long offset) {
		return core.getFilteredLogRecordsByLevel(level, limit, offset);
	}

	@Override
	public long getFilteredLogRecordsByHostnameCount(String hostname) {
		return core.getFilteredLogRecordsByHostnameCount(hostname);
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByHostname(String hostname, Integer limit, Long offset) {
		return core.getFilteredLogRecordsByHostname(hostname, limit, offset);
	}

	/**
	 * Before and after keep the order given and reach the core unchanged, so a null time there is
	 * still no bound.
	 */
	@Override
	public long getFilteredLogRecordsByTimeCount(Date before, Date after) {
		return core.getFilteredLogRecordsByTimeCount(before, after);
	}

	/**
	 * Limit and offset page the time-filtered records in the core, after the before and after
	 * bounds are applied.
	 */
	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByTime(Date before, Date after, Integer limit, Long offset) {
		return core.getFilteredLogRecordsByTime(before, after, limit, offset);
	}
}
