package ca.ubc.cs.beta.hal.environments.datamanagers.sql;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManagerWrapper;
import ca.ubc.cs.beta.hal.environments.RunCompletedException;
import ca.ubc.cs.beta.hal.environments.datamanagers.DatabaseAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.RequestedRunBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.SQLBeanListHandler;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.Problem;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.sql.DataSource;

/**
 * A data manager storing in an SQL database, whose tables it makes on first use.
 */
public abstract class AbstractSQLDataManager implements FullAccessDataManager {

	/**
	 * "INSERT OR REPLACE" or "REPLACE", as the dialect has it.
	 */
	public final String INSERT_REPLACE;
	/**
	 * " FOR UPDATE" where the dialect locks rows read, else "".
	 */
	public final String FOR_UPDATE;
	final String UPDATE_STATUS, UPDATE_ACTIVERUN, UPDATE_STATUS_START, DELETE_ACTIVE_RUN;
	final Map<Long, RequestedRunBean> lastupdates = new HashMap<Long, RequestedRunBean>();
	final Map<Long, AlgorithmRun> active = new HashMap<Long, AlgorithmRun>();

	protected AbstractSQLDataManager(String insertReplace, String forUpdate) {
		INSERT_REPLACE = insertReplace;
		FOR_UPDATE = forUpdate;
		UPDATE_STATUS = "UPDATE Run SET status = ? WHERE id = (SELECT runId FROM Request WHERE id = ?)";
		UPDATE_ACTIVERUN = insertReplace + " INTO ActiveRun (details, runId) VALUES (?, ?)";
		UPDATE_STATUS_START = "UPDATE Run SET status = ?, hostId = ?, startTime = ? WHERE id = (SELECT runId FROM Request WHERE id = ?)";
		DELETE_ACTIVE_RUN = "DELETE FROM ActiveRun WHERE runId = ?";
	}

	protected abstract DataSource getDataSource();

	public Connection getConnection() throws SQLException {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * @return a handler for updates that bind their values as parameters
	 */
	public SQLBeanListHandler<?> handler() {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * @return a handler reading the first row of a query into a bean, or null
	 */
	public <T> BeanHandler<T> handler(Class<T> beanClass) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * @return the first row of the query as a bean, or null when there is none
	 */
	public <T> T querySingle(Class<T> beanClass, String sql, Object... params) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * @return name and hash of the instance distribution with this hash (see DistributionBean)
	 */
	public Pair<String, String> getInstanceDistributionNameHashFromHash(String hash) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * @return the names given to requests
	 */
	public List<String> getRunNames() {
		throw new UnsupportedOperationException("not yet");
	}

	public ReadOnlyDataManager getReadOnlyView() {
		return new ReadOnlyDataManagerWrapper(this);
	}

	private static final int MAX_RETRIES = 20;
	private static final long[] RETRY_DELAYS = new long[MAX_RETRIES];
	static {
		for(int i = 0; i < MAX_RETRIES; i++) {
			RETRY_DELAYS[i] = Math.min(50L << Math.min(i, 6), 2000L);
		}
	}
	private static final StringCompressor COMPRESSOR = new StringCompressor();

	/**
	 * @return how often a failed statement is tried
	 */
	public static int getMaxRetries() {
		return MAX_RETRIES;
	}

	/**
	 * @return the milliseconds waited after each failed try, growing from 50 ms to 2 s
	 */
	public static long[] getRetryDelays() {
		return RETRY_DELAYS.clone();
	}

	/**
	 * Closes a connection, if any, dropping a failure.
	 */
	public static void close(Connection c) {
		try {
			if(c != null) c.close();
		} catch(SQLException e) {
			// nothing left to do with it
		}
	}

	/**
	 * Rolls a connection back, if any, dropping a failure.
	 */
	public static void rollback(Connection c) {
		try {
			if(c != null && !c.getAutoCommit()) c.rollback();
		} catch(SQLException e) {
			// the connection is broken; the transaction ends with it
		}
	}

	public static RuntimeException asRuntimeException(Throwable t) {
		return (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
	}

	public static StringCompressor getStringCompressor() {
		return COMPRESSOR;
	}

	/**
	 * @param value a value as stored: the UTF-8 text of the value
	 * @return the value cast to the domain, or the text when no domain is given
	 */
	public static Object deserializeValue(AbstractSQLDataManager dm, Connection c, byte[] value, Domain domain) {
		if(value == null) return null;
		String s = new String(value, StandardCharsets.UTF_8);
		return domain == null ? s : domain.cast(s);
	}

	/**
	 * Compresses text to text: deflated, then Base64.
	 */
	public static final class StringCompressor {

		public String compress(String s) {
			Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
			d.setInput(s.getBytes(StandardCharsets.UTF_8));
			d.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while(!d.finished()) {
				out.write(buf, 0, d.deflate(buf));
			}
			d.end();
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}

		public String decompress(String s) {
			Inflater i = new Inflater();
			i.setInput(Base64.getDecoder().decode(s));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				while(!i.finished()) {
					int n = i.inflate(buf);
					if(n == 0 && i.needsInput()) throw new IllegalArgumentException("Truncated compressed text");
					out.write(buf, 0, n);
				}
			} catch(DataFormatException e) {
				throw new IllegalArgumentException(e);
			} finally {
				i.end();
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the first row of a query into a bean.
	 */
	public static final class BeanHandler<T> {

		private final SQLBeanListHandler<T> h;

		BeanHandler(SQLBeanListHandler<T> h) {
			this.h = h;
		}

		public T query(Connection c, String sql, Object... params) throws SQLException {
			List<T> l = h.query(c, sql, params);
			return l.isEmpty() ? null : l.get(0);
		}
	}

	@Override
	public ExecutionManager getExecutionManager(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getExecutionManagerNames() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Environment getEnvironment(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getEnvironmentNames() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public AlgorithmImplementation getImplementation(String name, String version) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, String>> getCompatibleImplementationNameVersions(Set<String> tags) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementationNameVersions(String problem) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementations(String problem) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Algorithm getAlgorithm(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getAlgorithmNames(String implName, String implVersion) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public ParameterSetting getConfiguration(String implName, String implVersion, String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getConfigurationNames(String implName, String implVersion) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public ParameterSetting getScenario(String implName, String implVersion, String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getScenarioNames(String implName, String implVersion) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public InstanceDistribution getInstanceDistribution(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getInstanceDistributionNames() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Feature getFeature(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getCompatibleFeatureNames(Set<String> tags) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public FeatureExtractor getFeatureExtractor(String name, String version) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, String>> getCompatibleFeatureExtractorNameVersions(Set<String> tags) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public PerformanceMetric<AlgorithmRun> getMetric(String name) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<String> getMetricNames() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public AlgorithmRun getRun(Long id) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Iterable<? extends DatabaseAlgorithmRun> getRuns(Filter<DatabaseAlgorithmRun> filter) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public long getLogRecordsCount() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, LogRecord>> getLogRecords(Integer limit, Long offset) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public long getFilteredLogRecordsByLevelCount(Level level) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByLevel(Level level, Integer limit, Long offset) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public long getFilteredLogRecordsByHostnameCount(String hostname) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByHostname(String hostname, Integer limit, Long offset) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public long getFilteredLogRecordsByTimeCount(Date before, Date after) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByTime(Date before, Date after, Integer limit, Long offset) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public ExecutionManager decorate(ExecutionManager xm, Double mult, Boolean localFirst, Boolean runLocal) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void update(AlgorithmRun ar) throws RunCompletedException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addImplementation(AlgorithmImplementation impl) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addAlgorithm(Algorithm alg) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addInstanceDistribution(InstanceDistribution dist) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void tagDistribution(String name, String tag) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addInstance(ProblemInstance inst) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void tagInstance(String hash, String tag) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public boolean updateInstanceFeatures(ProblemInstance inst) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addProblem(Problem prob) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addFeature(Feature feat) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addMetric(PerformanceMetric<AlgorithmRun> metric) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addConfiguration(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addScenario(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addConfigurationSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addScenarioSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addOutputSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addExecutionManager(ExecutionManager xm) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addEnvironment(Environment env) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addHost(String hostname, List<String> macs) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setAlgorithmDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setImplementationDescription(String implName, String implVer, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setDistributionDescription(String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setInstanceDescription(String hash, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setEnvironmentDescription(String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setExecutionManagerDescription(String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setRequestDescription(Long id, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setPartialRequestDescription(Long id, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setConfigurationDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setScenarioDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setConfigurationSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setScenarioSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setOutputSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public DataManagerLogHandler getLogHandler() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public Long addFeatureExtractor(FeatureExtractor fx) throws RecordExistsException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("not yet");
	}
}
