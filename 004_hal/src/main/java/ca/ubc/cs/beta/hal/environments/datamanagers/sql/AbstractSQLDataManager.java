/*
 * Stores the lab's records in SQL tables, mostly as JSON specs beside their hashes and names, and
 * rebuilds objects from those specs on reading. A subclass supplies the pooled DataSource, the
 * dialect's replace and lock words and its column types. getConnection makes the tables from
 * schema.sql on first use and seeds the built-in metrics and plug-in implementations. Most
 * multi-step writes run as Work lambdas inside transaction, which checks for a clash, inserts and
 * commits, or rolls back. Runs span Request and Run rows; the active map serves live runs to
 * getRun, and a background handler stores log records.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValueTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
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
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.DistributionBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.IDBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.NameBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.NameHashBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.RequestedRunBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.SQLBeanListHandler;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.Problem;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable.JsonHelper;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * A data manager storing in an SQL database, whose tables it makes on first use.
 */
public abstract class AbstractSQLDataManager implements FullAccessDataManager {

	/**
	 * "INSERT OR REPLACE" or "REPLACE", as the dialect has it.
	 */
	public final String INSERT_REPLACE;
	/**
	 * "FOR UPDATE" where the dialect locks rows read, else "".
	 */
	public final String FOR_UPDATE;
	/**
	 * Package-visible statement texts. UPDATE_ACTIVERUN embeds the dialect's replace word, so all
	 * four are built per instance in the constructor rather than held as constants.
	 */
	final String UPDATE_STATUS, UPDATE_ACTIVERUN, UPDATE_STATUS_START, DELETE_ACTIVE_RUN;
	final Map<Long, RequestedRunBean> lastupdates = new HashMap<Long, RequestedRunBean>();
	/**
	 * Live runs keyed by request id. getRun answers from here before the database, and clear
	 * empties it; the accesses here lock the map itself.
	 */
	final Map<Long, AlgorithmRun> active = new HashMap<Long, AlgorithmRun>();

	protected AbstractSQLDataManager(String insertReplace, String forUpdate) {
		INSERT_REPLACE = insertReplace;
		FOR_UPDATE = forUpdate;
		UPDATE_STATUS = "UPDATE Run SET status = ? WHERE id = (SELECT runId FROM Request WHERE id = ?)";
		// For SQLite this gives INSERT OR REPLACE INTO ActiveRun (details, runId) VALUES (?, ?);
		// MySQL passes REPLACE instead.
		UPDATE_ACTIVERUN = insertReplace + " INTO ActiveRun (details, runId) VALUES (?, ?)";
		UPDATE_STATUS_START = "UPDATE Run SET status = ?, hostId = ?, startTime = ? WHERE id = (SELECT runId FROM Request WHERE id = ?)";
		DELETE_ACTIVE_RUN = "DELETE FROM ActiveRun WHERE runId = ?";
	}

	/**
	 * Supplies the pooled connections; getConnection, the bean handlers and makeSchema all draw
	 * from it.
	 */
	protected abstract DataSource getDataSource();

	public ReadOnlyDataManager getReadOnlyView() {
		// Each call makes a new wrapper around this manager.
		return new ReadOnlyDataManagerWrapper(this);
	}

	private static final int MAX_RETRIES = 20;
	private static final long[] RETRY_DELAYS = new long[MAX_RETRIES];
	static {
		for(int i = 0; i < MAX_RETRIES; i++) {
			// Delays double from 50 ms and are capped at 2 s: 50, 100, 200, 400, 800 and 1600,
			// then 2000 for every try from the seventh on, since 50 << 6 is 3200.
			RETRY_DELAYS[i] = Math.min(50L << Math.min(i, 6), 2000L);
		}
	}
	/**
	 * Shared by all managers. Each call makes and ends its own Deflater or Inflater, so concurrent
	 * calls share no state.
	 */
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
		// Returns a copy, so callers cannot change the shared table.
		return RETRY_DELAYS.clone();
	}

	/**
	 * Closes a connection, if any, dropping a failure.
	 */
	public static void close(Connection c) {
		try {
			// A null connection, as left when getConnection failed, is skipped.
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
			// Only a connection in manual-commit mode has a transaction to undo; JDBC refuses
			// rollback in auto-commit mode.
			if(c != null && !c.getAutoCommit()) c.rollback();
		} catch(SQLException e) {
			// the connection is broken; the transaction ends with it
		}
	}

	public static RuntimeException asRuntimeException(Throwable t) {
		// Runtime exceptions pass through unwrapped, so callers see the first cause directly.
		// Checked ones become the cause of a new RuntimeException.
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
		// Null means no stored value and stays null, before any decoding.
		if(value == null) return null;
		String s = new String(value, StandardCharsets.UTF_8);
		// Without a domain, the UTF-8 text itself is the result; with one, the domain's cast
		// parses it.
		return domain == null ? s : domain.cast(s);
	}

	/**
	 * Compresses text to text: deflated, then Base64.
	 */
	public static final class StringCompressor {

		public String compress(String s) {
			Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
			d.setInput(s.getBytes(StandardCharsets.UTF_8));
			// finish marks the end of the input, so the loop below drains all of it and stops once
			// the compressed stream is complete.
			d.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while(!d.finished()) {
				// Each pass writes only the bytes deflate produced, at most 4096.
				out.write(buf, 0, d.deflate(buf));
			}
			// Frees the deflater's native memory now rather than at garbage collection.
			d.end();
			// Base64 turns the binary result into text that fits a text column.
			return Base64.getEncoder().encodeToString(out.toByteArray());
		}

		public String decompress(String s) {
			Inflater i = new Inflater();
			// Text that is not Base64 throws IllegalArgumentException here, before any inflating.
			i.setInput(Base64.getDecoder().decode(s));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				while(!i.finished()) {
					int n = i.inflate(buf);
					// No output together with a need for more input means the bytes ran out before
					// the stream's end. Without this check the loop would spin forever.
					if(n == 0 && i.needsInput()) throw new IllegalArgumentException("Truncated compressed text");
					out.write(buf, 0, n);
				}
			} catch(DataFormatException e) {
				// Corrupt data surfaces as the same exception type as truncated text, so callers
				// handle one type.
				throw new IllegalArgumentException(e);
			} finally {
				// Runs on success and on failure alike, so the native inflater is freed either
				// way.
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
			// The whole result is read but only the first row is kept; null stands for no rows.
			return l.isEmpty() ? null : l.get(0);
		}
	}

	// ===== connections and schema =====

	private volatile boolean schemaMade = false;

	/**
	 * @return the dialect's words for the schema's $ID$ and $TEXT$
	 */
	protected abstract String[] getSchemaTypes();

	/**
	 * @return a connection of the data source, in auto-commit mode; the tables are made on the
	 *         first call
	 */
	public Connection getConnection() throws SQLException {
		// The volatile flag is read without a lock on this fast path. makeSchema takes the lock
		// and checks again, so concurrent first calls make the schema once.
		if(!schemaMade) makeSchema();
		Connection c = getDataSource().getConnection();
		// Each caller starts in auto-commit, whatever mode the pooled connection was last left in;
		// transaction turns it off on its own.
		c.setAutoCommit(true);
		return c;
	}

	private synchronized void makeSchema() throws SQLException {
		if(schemaMade) return;
		String[] types = getSchemaTypes();
		String schema;
		try {
			// A missing resource gives a null stream, whose readAllBytes throws the
			// NullPointerException caught below.
			schema = new String(getClass().getResourceAsStream("/ca/ubc/cs/beta/hal/environments/datamanagers/sql/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		} catch(IOException | NullPointerException e) {
			throw new SQLException("The schema cannot be read", e);
		}
		// Comment lines are removed first, so a semicolon inside one cannot split a statement.
		// Then the dialect's column words replace the placeholders, e.g. $ID$ becomes INTEGER
		// PRIMARY KEY AUTOINCREMENT for SQLite.
		schema = schema.replaceAll("(?m)^--.*$", "").replace("$ID$", types[0]).replace("$TEXT$", types[1]);
		try(Connection c = getDataSource().getConnection(); Statement st = c.createStatement()) {
			// Statements are split on every semicolon, so no statement may hold one inside a
			// literal. Blank pieces, such as the text after the last semicolon, are skipped.
			for(String sql : schema.split(";")) {
				if(sql.trim().length() > 0) st.executeUpdate(sql);
			}
		}
		// Set before seeding because list and insert below call getConnection. With the flag still
		// false, that call would re-enter makeSchema on this thread, which already holds the lock,
		// and recurse without end.
		schemaMade = true;
		for(Field f : PerformanceMetric.class.getFields()) {
			try {
				// Each public static field holding a metric is stored under the field's name. A
				// name already in Metric is left alone, so a repeat run adds no duplicates.
				if(Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof PerformanceMetric && list(IDBean.class, "SELECT id FROM Metric WHERE name = ?", f.getName()).isEmpty()) {
					insert("INSERT INTO Metric (name, hash, spec) VALUES (?, ?, ?)", f.getName(), ((PerformanceMetric<?>) f.get(null)).getHash(), ((PerformanceMetric<?>) f.get(null)).toSpec());
				}
			} catch(IllegalAccessException e) {
				// getFields returns only public fields, so this is not expected to happen.
				throw new IllegalStateException(e);
			}
		}
		// the meta-algorithm plug-ins of the build, listed in META-INF/services
		for(MetaAlgorithmImplementation impl : ServiceLoader.load(MetaAlgorithmImplementation.class)) {
			// Plug-ins are matched by name and version, and a stored pair is kept as it is.
			if(list(IDBean.class, "SELECT id FROM Implementation WHERE name = ? AND version = ?", impl.getName(), impl.getVersion()).isEmpty()) {
				insert("INSERT INTO Implementation (name, version, hash, spec) VALUES (?, ?, ?, ?)", impl.getName(), impl.getVersion(), impl.getHash(), impl.toSpec());
			}
		}
	}

	/**
	 * Forgets that the tables were made, so they are made again on the next use.
	 */
	protected void schemaDropped() {
		schemaMade = false;
	}

	/**
	 * The tables that clear empties and dropTables drops, in this order.
	 */
	protected static final String[] TABLES = { "ExecutionManager", "Environment", "Implementation", "Algorithm", "AlgorithmHasName", "Setting",
			"Instance", "InstanceTag", "Feature", "FeatureValue", "FeatureExtractor", "Distribution", "DistributionHasInstance", "DistributionTag",
			"Metric", "MetaInstance", "Problem", "Host", "HostMAC", "Run", "Request", "RequestHasName", "NonHALRun", "ActiveRun", "LogRecord" };

	@Override
	public void clear() {
		// Each table is emptied by its own statement on one auto-commit connection. A failure
		// partway therefore leaves the earlier tables empty and the rest untouched.
		try(Connection c = getConnection(); Statement st = c.createStatement()) {
			for(String t : TABLES) {
				st.executeUpdate("DELETE FROM " + t);
			}
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
		// Live runs belong to requests whose rows are now gone, so they are forgotten too.
		synchronized(active) {
			active.clear();
		}
		// The next getConnection runs makeSchema again, so the seeding of the built-in metrics and
		// plug-in implementations deleted above runs again.
		schemaMade = false;
	}

	public SQLBeanListHandler<?> handler() {
		// Untyped handler for statements whose rows are not read as beans, that is, inserts and
		// updates.
		return new SQLBeanListHandler<Object>(Object.class, getDataSource());
	}

	public <T> BeanHandler<T> handler(Class<T> beanClass) {
		return new BeanHandler<T>(new SQLBeanListHandler<T>(beanClass, getDataSource(), true));
	}

	/**
	 * Fetches every matching row and keeps the first, or returns null when there is none.
	 */
	public <T> T querySingle(Class<T> beanClass, String sql, Object... params) {
		List<T> l = list(beanClass, sql, params);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Borrows a connection for this one query and returns it to the pool. A failure leaves as an
	 * unchecked exception.
	 */
	private <T> List<T> list(Class<T> beanClass, String sql, Object... params) {
		try(Connection c = getConnection()) {
			return new SQLBeanListHandler<T>(beanClass, getDataSource()).query(c, sql, params);
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
	}

	/**
	 * @return the first column, read as the name, of every row
	 */
	private List<String> names(String sql, Object... params) {
		List<String> out = new ArrayList<String>();
		// Queries alias their column as name, e.g. spec AS name or tag AS name, so this one bean
		// type carries any single text column.
		for(NameBean b : list(NameBean.class, sql, params)) {
			out.add(b.getName());
		}
		return out;
	}

	private String single(String what, String sql, Object... params) throws NoSuchRecordException {
		List<String> l = names(sql, params);
		// The message names the kind and the keys, e.g. No algorithm [foo].
		if(l.isEmpty()) throw new NoSuchRecordException("No " + what + " " + Arrays.toString(params));
		return l.get(0);
	}

	private Long id(Connection c, String sql, Object... params) throws SQLException {
		// Queries alias their column as id, e.g. algorithmId AS id, so the same bean reads any
		// single key column. No row gives null.
		IDBean b = handler(IDBean.class).query(c, sql, params);
		return b == null ? null : b.getId();
	}

	private Long insert(String sql, Object... params) throws SQLException {
		try(Connection c = getConnection()) {
			return insert(c, sql, params);
		}
	}

	private Long insert(Connection c, String sql, Object... params) throws SQLException {
		// The handler reads the first generated key, which is the new row's id. A statement that
		// generates none gives null.
		return handler().updateGen(c, sql, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws SQLException {
				return (rs != null && rs.next()) ? rs.getLong(1) : null;
			}
		}, params);
	}

	private int update(String sql, Object... params) {
		try(Connection c = getConnection()) {
			// Returns how many rows changed, which describe uses to detect a missing record.
			return handler().update(c, sql, params);
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
	}

	/**
	 * Work done in one transaction; a failed transaction is rolled back.
	 */
	private interface Work<T> {
		/**
		 * Work may throw the two record exceptions, which transaction passes on after rolling
		 * back.
		 */
		T run(Connection c) throws SQLException, RecordExistsException, NoSuchRecordException;
	}

	/**
	 * Runs the work on one connection in manual-commit mode and commits only when the work
	 * returns; each caught failure rolls back first.
	 */
	private <T> T transaction(Work<T> w) throws RecordExistsException, NoSuchRecordException {
		Connection c = null;
		try {
			c = getConnection();
			// Switched off after getConnection switched it on, so every statement of the work
			// joins one transaction.
			c.setAutoCommit(false);
			T out = w.run(c);
			c.commit();
			return out;
		} catch(SQLException e) {
			rollback(c);
			// SQL failures leave as unchecked exceptions. update depends on this wrapping to dig
			// out a RunCompletedException.
			throw asRuntimeException(e);
		} catch(RecordExistsException | NoSuchRecordException | RuntimeException e) {
			rollback(c);
			// The record exceptions keep their type, so callers can tell a clash or a missing
			// record from a database failure.
			throw e;
		} finally {
			// Returns the connection to the pool whether or not the work committed. c is null if
			// getConnection failed, which close allows.
			close(c);
		}
	}

	private static RecordExistsException exists(String what, String column, Object value) {
		// E.g. exists("Algorithm", "name", "foo") gives Algorithm foo is stored already (column
		// name is not unique), the form RecordExistsException documents.
		return new RecordExistsException(what + " " + value + " is stored already (column " + column + " is not unique)");
	}

	// ===== named records: execution managers, environments, features, metrics =====

	private Long addNamed(final String table, final String name, final JsonSerializable o) throws RecordExistsException {
		try {
			return transaction(c -> {
				// The check and the insert share one transaction, and a name clash rolls it back.
				// The table name comes only from this class's literals: ExecutionManager,
				// Environment, Feature or Metric.
				if(id(c, "SELECT id FROM " + table + " WHERE name = ?", name) != null) throw exists(table, "name", name);
				return insert(c, "INSERT INTO " + table + " (name, hash, spec) VALUES (?, ?, ?)", name, o.getHash(), o.toSpec());
			});
		} catch(NoSuchRecordException e) {
			// The work throws no NoSuchRecordException, so reaching here means a broken invariant.
			// The same holds for the matching catches below.
			throw new IllegalStateException(e);
		}
	}

	private <T> T getNamed(String table, String name) throws NoSuchRecordException {
		// spec is aliased as name so the single-name query can be reused; the caller's declared
		// type fixes T.
		return Misc.<T>fromSpec(single(table, "SELECT spec AS name FROM " + table + " WHERE name = ?", name));
	}

	private void describe(String table, String where, String desc, Object... keys) throws NoSuchRecordException {
		Object[] params = new Object[keys.length + 1];
		// Parameters follow the statement's placeholders: the description for SET, then the keys
		// for WHERE, e.g. [desc, kind, name, implName, implVer] for a setting.
		params[0] = desc;
		System.arraycopy(keys, 0, params, 1, keys.length);
		// A count of zero rows means no record matched the keys.
		if(update("UPDATE " + table + " SET description = ? WHERE " + where, params) == 0) {
			throw new NoSuchRecordException("No " + table + " " + Arrays.toString(keys));
		}
	}

	@Override
	public Long addExecutionManager(ExecutionManager xm) throws RecordExistsException {
		// The name is the lookup key, so a nameless manager could never be read back.
		if(xm.getName() == null) throw new IllegalArgumentException("An execution manager needs a name to be stored");
		return addNamed("ExecutionManager", xm.getName(), xm);
	}

	@Override
	public ExecutionManager getExecutionManager(String name) throws NoSuchRecordException {
		ExecutionManager xm = getNamed("ExecutionManager", name);
		// The object read back is given the name it was stored under.
		xm.setName(name);
		return xm;
	}

	@Override
	public List<String> getExecutionManagerNames() {
		return names("SELECT name FROM ExecutionManager ORDER BY name");
	}

	@Override
	public void setExecutionManagerDescription(String name, String desc) throws NoSuchRecordException {
		describe("ExecutionManager", "name = ?", desc, name);
	}

	@Override
	public Long addEnvironment(Environment env) throws RecordExistsException {
		return addNamed("Environment", env.getName(), env);
	}

	@Override
	public Environment getEnvironment(String name) throws NoSuchRecordException {
		return getNamed("Environment", name);
	}

	@Override
	public List<String> getEnvironmentNames() {
		return names("SELECT name FROM Environment ORDER BY name");
	}

	@Override
	public void setEnvironmentDescription(String name, String desc) throws NoSuchRecordException {
		describe("Environment", "name = ?", desc, name);
	}

	@Override
	public Long addFeature(Feature feat) throws RecordExistsException {
		return addNamed("Feature", feat.getName(), feat);
	}

	@Override
	public Feature getFeature(String name) throws NoSuchRecordException {
		return getNamed("Feature", name);
	}

	@Override
	public List<String> getCompatibleFeatureNames(Set<String> tags) {
		List<String> out = new ArrayList<String>();
		// Every feature is read in full and filtered here rather than in SQL, in name order.
		for(String spec : names("SELECT spec AS name FROM Feature ORDER BY name")) {
			Feature f = Misc.fromSpec(spec);
			// Each feature's spec lists the tag sets it needs; the feature qualifies when the
			// given tags meet one of them.
			if(met(JsonHelper.tagSetsFromJson(JSONObject.fromObject(spec).getJSONArray("tags")), tags)) out.add(f.getName());
		}
		return out;
	}

	/**
	 * @return whether tags hold all the tags of one of the tag sets, or there are none
	 */
	private static boolean met(Set<Set<String>> tagSets, Set<String> tags) {
		// No tag sets means no requirement. E.g. with sets {a, b} and {c} and tags {c, d}, the
		// first set fails and the second is met, so the result is true.
		if(tagSets.isEmpty()) return true;
		for(Set<String> s : tagSets) {
			if(tags.containsAll(s)) return true;
		}
		return false;
	}

	/**
	 * A metric is named after the field of PerformanceMetric that holds it, else by its hash.
	 */
	@Override
	public Long addMetric(PerformanceMetric<AlgorithmRun> metric) throws RecordExistsException {
		return addNamed("Metric", metricName(metric), metric);
	}

	private static String metricName(PerformanceMetric<?> metric) {
		for(Field f : PerformanceMetric.class.getFields()) {
			try {
				// Compares by equals with each public static field. A built-in metric gets its
				// field's name, so adding one that makeSchema seeded clashes on that name.
				if(Modifier.isStatic(f.getModifiers()) && metric.equals(f.get(null))) return f.getName();
			} catch(IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Any other metric is named by its hash.
		return metric.getHash();
	}

	@Override
	public PerformanceMetric<AlgorithmRun> getMetric(String name) throws NoSuchRecordException {
		return getNamed("Metric", name);
	}

	@Override
	public List<String> getMetricNames() {
		return names("SELECT name FROM Metric ORDER BY name");
	}

	@Override
	public Long addProblem(final Problem prob) throws RecordExistsException {
		// Problems are keyed by hash alone, so one that cannot give a spec and a hash cannot be
		// stored.
		if(!(prob instanceof JsonSerializable)) throw new IllegalArgumentException("Problem " + prob + " has no spec to store");
		final JsonSerializable p = (JsonSerializable) prob;
		try {
			return transaction(c -> {
				if(id(c, "SELECT id FROM Problem WHERE hash = ?", p.getHash()) != null) throw exists("Problem", "hash", p.getHash());
				return insert(c, "INSERT INTO Problem (hash, spec) VALUES (?, ?)", p.getHash(), p.toSpec());
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	// ===== implementations, algorithms, settings and spaces =====

	private Long implementationId(Connection c, AlgorithmImplementation impl) throws SQLException {
		// Get-or-create: a match by hash, or else by name and version, reuses the stored row. Only
		// an implementation unknown by both is inserted.
		Long id = id(c, "SELECT id FROM Implementation WHERE hash = ?", impl.getHash());
		if(id == null) id = id(c, "SELECT id FROM Implementation WHERE name = ? AND version = ?", impl.getName(), impl.getVersion());
		return id != null ? id : insert(c, "INSERT INTO Implementation (name, version, hash, spec) VALUES (?, ?, ?, ?)", impl.getName(),
				impl.getVersion(), impl.getHash(), impl.toSpec());
	}

	private Long implementationId(Connection c, String name, String version) throws SQLException, NoSuchRecordException {
		Long id = id(c, "SELECT id FROM Implementation WHERE name = ? AND version = ?", name, version);
		if(id == null) throw new NoSuchRecordException("No implementation " + name + " " + version);
		return id;
	}

	@Override
	public Long addImplementation(final AlgorithmImplementation impl) throws RecordExistsException {
		try {
			return transaction(c -> {
				// Unlike implementationId, an existing name and version counts as a clash here.
				if(id(c, "SELECT id FROM Implementation WHERE name = ? AND version = ?", impl.getName(), impl.getVersion()) != null) {
					throw exists("Implementation", "name", impl);
				}
				return implementationId(c, impl);
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public AlgorithmImplementation getImplementation(String name, String version) throws NoSuchRecordException {
		return Misc.fromSpec(single("implementation", "SELECT spec AS name FROM Implementation WHERE name = ? AND version = ?", name, version));
	}

	@Override
	public void setImplementationDescription(String implName, String implVer, String desc) throws NoSuchRecordException {
		describe("Implementation", "name = ? AND version = ?", desc, implName, implVer);
	}

	private List<Pair<String, String>> implementations(Set<String> tags, boolean meta) {
		List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
		for(String spec : names("SELECT spec AS name FROM Implementation ORDER BY name, version")) {
			AlgorithmImplementation impl = Misc.fromSpec(spec);
			// Specs are filtered in Java: the kind must match meta, and the required tags must be
			// met. Results come in name and version order.
			if((impl instanceof MetaAlgorithmImplementation) == meta && met(impl.getRequiredTags(), tags)) {
				out.add(new Pair<String, String>(impl.getName(), impl.getVersion()));
			}
		}
		return out;
	}

	@Override
	public List<Pair<String, String>> getCompatibleImplementationNameVersions(Set<String> tags) {
		return implementations(tags, false);
	}

	/**
	 * A meta-problem of a kind is posed as an instance tagged _meta and _meta_instanceMetricMeta,
	 * and _meta_configurableTarget when the kind is a configuration; the meta-algorithm
	 * implementations whose required tags such an instance meets can solve it.
	 */
	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementationNameVersions(String problem) {
		// E.g. Algorithm Configuration gives _meta, _meta_instanceMetricMeta and
		// _meta_configurableTarget, while a null problem gives only the first two.
		Set<String> tags = Misc.asSet("_meta", "_meta_instanceMetricMeta");
		if(problem != null && problem.contains("Configuration")) tags.add("_meta_configurableTarget");
		return implementations(tags, true);
	}

	@Override
	public List<Pair<String, String>> getCompatibleAlgorithmImplementations(String problem) {
		return getCompatibleAlgorithmImplementationNameVersions(problem);
	}

	@Override
	public Long addAlgorithm(final Algorithm alg) throws RecordExistsException {
		try {
			return transaction(c -> {
				// Names are unique across algorithms. An algorithm whose hash is stored already
				// reuses that row, so one algorithm can carry several names.
				if(id(c, "SELECT algorithmId AS id FROM AlgorithmHasName WHERE name = ?", alg.getName()) != null) throw exists("Algorithm", "name", alg.getName());
				Long id = id(c, "SELECT id FROM Algorithm WHERE hash = ?", alg.getHash());
				if(id == null) {
					// The implementation is found or stored within the same transaction.
					id = insert(c, "INSERT INTO Algorithm (implementationId, hash, spec) VALUES (?, ?, ?)", implementationId(c, alg.getImplementation()),
							alg.getHash(), alg.toSpec());
				}
				handler().update(c, "INSERT INTO AlgorithmHasName (name, algorithmId) VALUES (?, ?)", alg.getName(), id);
				return id;
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Algorithm getAlgorithm(String name) throws NoSuchRecordException {
		return Misc.fromSpec(single("algorithm", "SELECT A.spec AS name FROM Algorithm A INNER JOIN AlgorithmHasName N ON N.algorithmId = A.id WHERE N.name = ?", name));
	}

	@Override
	public List<String> getAlgorithmNames(String implName, String implVersion) throws NoSuchRecordException {
		// Called for its NoSuchRecordException, so an empty list means a known implementation with
		// no algorithms.
		getImplementation(implName, implVersion);
		return names("SELECT N.name FROM AlgorithmHasName N INNER JOIN Algorithm A ON N.algorithmId = A.id INNER JOIN Implementation I ON A.implementationId = I.id "
				+ "WHERE I.name = ? AND I.version = ? ORDER BY N.name", implName, implVersion);
	}

	@Override
	public void setAlgorithmDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		// The algorithm is found by its name alone, through AlgorithmHasName.
		describe("Algorithm", "id = (SELECT N.algorithmId FROM AlgorithmHasName N WHERE N.name = ?)", desc, name);
	}

	/**
	 * Stores a setting or space of an implementation, named per implementation and kind.
	 */
	private Long addSetting(final String kind, final JsonSerializable o, final String implName, final String implVersion, final String name)
			throws RecordExistsException, NoSuchRecordException {
		return transaction(c -> {
			// The implementation must exist. A setting name may repeat only across kinds or
			// implementations.
			Long impl = implementationId(c, implName, implVersion);
			if(id(c, "SELECT id FROM Setting WHERE implementationId = ? AND kind = ? AND name = ?", impl, kind, name) != null) throw exists(kind, "name", name);
			return insert(c, "INSERT INTO Setting (implementationId, kind, name, hash, spec) VALUES (?, ?, ?, ?, ?)", impl, kind, name, o.getHash(), o.toSpec());
		});
	}

	private String getSetting(String kind, String implName, String implVersion, String name) throws NoSuchRecordException {
		return single(kind, "SELECT S.spec AS name FROM Setting S INNER JOIN Implementation I ON S.implementationId = I.id "
				+ "WHERE I.name = ? AND I.version = ? AND S.kind = ? AND S.name = ?", implName, implVersion, kind, name);
	}

	private List<String> getSettingNames(String kind, String implName, String implVersion) throws NoSuchRecordException {
		// Likewise throws for an unknown implementation before listing.
		getImplementation(implName, implVersion);
		return names("SELECT S.name FROM Setting S INNER JOIN Implementation I ON S.implementationId = I.id "
				+ "WHERE I.name = ? AND I.version = ? AND S.kind = ? ORDER BY S.name", implName, implVersion, kind);
	}

	private void describeSetting(String kind, String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		// The parameters after desc follow the WHERE placeholders: kind, name, then the
		// implementation's name and version.
		describe("Setting", "kind = ? AND name = ? AND implementationId = (SELECT I.id FROM Implementation I WHERE I.name = ? AND I.version = ?)", desc, kind,
				name, implName, implVer);
	}

	/**
	 * The three names are those of the implementation, its version, and the setting; so for
	 * the other settings and spaces.
	 */
	@Override
	public Long addConfiguration(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		return addSetting("configuration", setting, algname, algver, implname);
	}

	@Override
	public Long addScenario(ParameterSetting setting, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		return addSetting("scenario", setting, algname, algver, implname);
	}

	@Override
	public Long addConfigurationSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		return addSetting("configurationSpace", space, algname, algver, implname);
	}

	@Override
	public Long addScenarioSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		return addSetting("scenarioSpace", space, algname, algver, implname);
	}

	@Override
	public Long addOutputSpace(ParameterSpace space, String algname, String algver, String implname) throws RecordExistsException, NoSuchRecordException {
		return addSetting("outputSpace", space, algname, algver, implname);
	}

	@Override
	public ParameterSetting getConfiguration(String implName, String implVersion, String name) throws NoSuchRecordException {
		// Settings are parsed by ParameterSetting.fromSpec rather than Misc.fromSpec.
		return ParameterSetting.fromSpec(getSetting("configuration", implName, implVersion, name));
	}

	@Override
	public ParameterSetting getScenario(String implName, String implVersion, String name) throws NoSuchRecordException {
		return ParameterSetting.fromSpec(getSetting("scenario", implName, implVersion, name));
	}

	@Override
	public List<String> getConfigurationNames(String implName, String implVersion) throws NoSuchRecordException {
		return getSettingNames("configuration", implName, implVersion);
	}

	@Override
	public List<String> getScenarioNames(String implName, String implVersion) throws NoSuchRecordException {
		return getSettingNames("scenario", implName, implVersion);
	}

	@Override
	public void setConfigurationDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		describeSetting("configuration", implName, implVer, name, desc);
	}

	@Override
	public void setScenarioDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		describeSetting("scenario", implName, implVer, name, desc);
	}

	@Override
	public void setConfigurationSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		describeSetting("configurationSpace", implName, implVer, name, desc);
	}

	@Override
	public void setScenarioSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		describeSetting("scenarioSpace", implName, implVer, name, desc);
	}

	@Override
	public void setOutputSpaceDescription(String implName, String implVer, String name, String desc) throws NoSuchRecordException {
		describeSetting("outputSpace", implName, implVer, name, desc);
	}

	@Override
	public Long addFeatureExtractor(final FeatureExtractor fx) throws RecordExistsException {
		// The name and version come from the spec's JSON, falling back to the class's simple name
		// and to an empty string.
		final String name = JSONObject.fromObject(fx.toSpec()).optString("name", fx.getClass().getSimpleName());
		final String version = JSONObject.fromObject(fx.toSpec()).optString("version", "");
		try {
			return transaction(c -> {
				// A stored hash, or a stored name and version, counts as a clash.
				if(id(c, "SELECT id FROM FeatureExtractor WHERE hash = ? OR (name = ? AND version = ?)", fx.getHash(), name, version) != null) {
					throw exists("FeatureExtractor", "name", name);
				}
				return insert(c, "INSERT INTO FeatureExtractor (name, version, hash, spec) VALUES (?, ?, ?, ?)", name, version, fx.getHash(), fx.toSpec());
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public FeatureExtractor getFeatureExtractor(String name, String version) throws NoSuchRecordException {
		return Misc.fromSpec(single("feature extractor", "SELECT spec AS name FROM FeatureExtractor WHERE name = ? AND version = ?", name, version));
	}

	@Override
	public List<Pair<String, String>> getCompatibleFeatureExtractorNameVersions(Set<String> tags) {
		List<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
		// The version column is aliased as hash so it fits the two-string bean.
		for(NameHashBean b : list(NameHashBean.class, "SELECT spec AS name, version AS hash FROM FeatureExtractor ORDER BY name, version")) {
			FeatureExtractor fx = Misc.fromSpec(b.getName());
			boolean ok = true;
			for(Feature f : fx.getSupportedFeatures()) {
				// An extractor qualifies only when every supported feature meets the tags, so one
				// with no supported features qualifies.
				ok &= met(JsonHelper.tagSetsFromJson(JSONObject.fromObject(f.toSpec()).getJSONArray("tags")), tags);
			}
			if(ok) out.add(new Pair<String, String>(JSONObject.fromObject(b.getName()).optString("name", fx.getClass().getSimpleName()), b.getHash()));
		}
		return out;
	}

	// ===== instances and distributions =====

	/**
	 * @return the id of the stored instance, storing it with its tags and feature values when it
	 *         is new; a meta-instance is stored with its metric
	 */
	private Long instanceId(Connection c, ProblemInstance inst) throws SQLException, RecordExistsException {
		Long id = id(c, "SELECT id FROM Instance WHERE hash = ?", inst.getHash());
		// Get-or-create: a stored instance is returned as it is, without writing its tags or
		// features again.
		if(id != null) return id;
		id = insert(c, "INSERT INTO Instance (hash, name, spec) VALUES (?, ?, ?)", inst.getHash(), inst.getName(), inst.toSpec());
		for(String t : inst.getTags()) {
			handler().update(c, "INSERT INTO InstanceTag (instanceId, tag) VALUES (?, ?)", id, t);
		}
		if(inst instanceof InstanceMetricMetaProblemInstance) {
			PerformanceMetric<AlgorithmRun> m = ((InstanceMetricMetaProblemInstance) inst).getMetric();
			Long mid = id(c, "SELECT id FROM Metric WHERE hash = ?", m.getHash());
			// The metric is stored on demand under metricName, as addMetric would name it.
			if(mid == null) mid = insert(c, "INSERT INTO Metric (name, hash, spec) VALUES (?, ?, ?)", metricName(m), m.getHash(), m.toSpec());
			handler().update(c, "INSERT INTO MetaInstance (instanceId, metricId) VALUES (?, ?)", id, mid);
		}
		writeFeatures(c, id, inst);
		return id;
	}

	/**
	 * @return whether a feature value was added
	 */
	private boolean writeFeatures(Connection c, Long id, ProblemInstance inst) throws SQLException, RecordExistsException {
		// Features come from the spec's features array, each entry holding a feature spec and a
		// value. A spec without the array writes nothing.
		JSONArray features = JSONObject.fromObject(inst.toSpec()).optJSONArray("features");
		boolean added = false;
		for(Object o : features == null ? new JSONArray() : features) {
			JSONObject fv = (JSONObject) o;
			Feature f = Misc.fromSpec(fv.getString("feature"));
			Long fid = id(c, "SELECT id FROM Feature WHERE name = ?", f.getName());
			// Unknown features are stored on the way, keyed by name.
			if(fid == null) fid = insert(c, "INSERT INTO Feature (name, hash, spec) VALUES (?, ?, ?)", f.getName(), f.getHash(), f.toSpec());
			if(id(c, "SELECT instanceId AS id FROM FeatureValue WHERE instanceId = ? AND featureId = ?", id, fid) == null) {
				// Values are stored as text through String.valueOf, and readInstance casts them
				// back by the feature's domain.
				handler().update(c, "INSERT INTO FeatureValue (instanceId, featureId, value) VALUES (?, ?, ?)", id, fid, String.valueOf(fv.get("value")));
				added = true;
			} else {
				// An existing pair is overwritten and does not count as added. E.g. with two
				// features, one already stored, there is one update and one insert, and the result
				// is true.
				handler().update(c, "UPDATE FeatureValue SET value = ? WHERE instanceId = ? AND featureId = ?", String.valueOf(fv.get("value")), id, fid);
			}
		}
		return added;
	}

	/**
	 * @return the stored instance with its stored tags and feature values
	 */
	private ProblemInstance readInstance(Connection c, Long id) throws SQLException {
		SQLBeanListHandler<NameHashBean> h = new SQLBeanListHandler<NameHashBean>(NameHashBean.class, getDataSource());
		// The id must exist, since get(0) of an empty result throws. NameHashBean carries the
		// spec, tag and value pairs through its two fields.
		ProblemInstance inst = Misc.fromSpec(h.query(c, "SELECT spec AS name FROM Instance WHERE id = ?", id).get(0).getName());
		for(NameHashBean t : h.query(c, "SELECT tag AS name FROM InstanceTag WHERE instanceId = ?", id)) {
			inst.addTags(t.getName());
		}
		for(NameHashBean fv : h.query(c, "SELECT F.spec AS name, V.value AS hash FROM FeatureValue V INNER JOIN Feature F ON F.id = V.featureId WHERE V.instanceId = ?", id)) {
			Feature f = Misc.fromSpec(fv.getName());
			// A null stored value is kept null rather than cast.
			inst.addFeatureValue(f, fv.getHash() == null ? null : f.getDomain().cast(fv.getHash()));
		}
		return inst;
	}

	@Override
	public Long addInstance(final ProblemInstance inst) throws RecordExistsException {
		try {
			return transaction(c -> {
				// An instance already stored is a clash here, though instanceId alone would just
				// return its id.
				if(id(c, "SELECT id FROM Instance WHERE hash = ?", inst.getHash()) != null) throw exists("Instance", "hash", inst.getHash());
				return instanceId(c, inst);
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void tagInstance(final String hash, final String tag) throws NoSuchRecordException {
		try {
			transaction(c -> {
				Long id = id(c, "SELECT id FROM Instance WHERE hash = ?", hash);
				if(id == null) throw new NoSuchRecordException("No instance " + hash);
				// A tag that is already present is left alone, so tagging twice changes nothing.
				if(id(c, "SELECT instanceId AS id FROM InstanceTag WHERE instanceId = ? AND tag = ?", id, tag) == null) {
					handler().update(c, "INSERT INTO InstanceTag (instanceId, tag) VALUES (?, ?)", id, tag);
				}
				return null;
			});
		} catch(RecordExistsException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean updateInstanceFeatures(final ProblemInstance inst) throws NoSuchRecordException {
		try {
			return transaction(c -> {
				Long id = id(c, "SELECT id FROM Instance WHERE hash = ?", inst.getHash());
				if(id == null) throw new NoSuchRecordException("No instance " + inst.getHash());
				// The result tells whether any new feature value was added.
				return writeFeatures(c, id, inst);
			});
		} catch(RecordExistsException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setInstanceDescription(String hash, String desc) throws NoSuchRecordException {
		describe("Instance", "hash = ?", desc, hash);
	}

	/**
	 * Stores the distribution with its instances, in order; its hash is that of
	 * {@link DistributionBean}.
	 */
	@Override
	public Long addInstanceDistribution(final InstanceDistribution dist) throws RecordExistsException {
		// The hash comes from DistributionBean rather than from the distribution; both the name
		// and the hash must be new.
		final DistributionBean b = new DistributionBean(dist);
		try {
			return transaction(c -> {
				if(id(c, "SELECT id FROM Distribution WHERE name = ?", dist.getName()) != null) throw exists("Distribution", "name", dist.getName());
				if(id(c, "SELECT id FROM Distribution WHERE hash = ?", b.getHash()) != null) throw exists("Distribution", "hash", b.getHash());
				JSONObject spec = dist.buildSpec();
				// The instances are stored as rows, so they are left out of the spec.
				spec.remove("instances");
				Long id = insert(c, "INSERT INTO Distribution (name, hash, spec) VALUES (?, ?, ?)", dist.getName(), b.getHash(), spec.toString());
				int pos = 0;
				for(ProblemInstance i : dist) {
					// Positions count from 0, so three instances get 0, 1 and 2, which
					// getInstanceDistribution sorts by. Each instance is found or stored by hash,
					// so distributions share instance rows.
					handler().update(c, "INSERT INTO DistributionHasInstance (distributionId, position, instanceId) VALUES (?, ?, ?)", id, pos++, instanceId(c, i));
				}
				return id;
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the stored list of instances, each with its stored tags and feature values
	 */
	@Override
	public InstanceDistribution getInstanceDistribution(final String name) throws NoSuchRecordException {
		try {
			// Reads run in a transaction so every row comes through one connection.
			return transaction(c -> {
				Long id = id(c, "SELECT id FROM Distribution WHERE name = ?", name);
				if(id == null) throw new NoSuchRecordException("No instance distribution " + name);
				InstanceList out = new InstanceList(name);
				for(IDBean i : new SQLBeanListHandler<IDBean>(IDBean.class, getDataSource()).query(c,
						"SELECT instanceId AS id FROM DistributionHasInstance WHERE distributionId = ? ORDER BY position", id)) {
					// Each instance is read back with its stored tags and feature values.
					out.add(readInstance(c, i.getId()));
				}
				return out;
			});
		} catch(RecordExistsException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public List<String> getInstanceDistributionNames() {
		return names("SELECT name FROM Distribution ORDER BY name");
	}

	@Override
	public void tagDistribution(String name, String tag) throws NoSuchRecordException {
		List<IDBean> ids = list(IDBean.class, "SELECT id FROM Distribution WHERE name = ?", name);
		if(ids.isEmpty()) throw new NoSuchRecordException("No instance distribution " + name);
		// A tag is added only once per distribution.
		if(names("SELECT tag AS name FROM DistributionTag WHERE distributionId = ? AND tag = ?", ids.get(0).getId(), tag).isEmpty()) {
			update("INSERT INTO DistributionTag (distributionId, tag) VALUES (?, ?)", ids.get(0).getId(), tag);
		}
	}

	@Override
	public void setDistributionDescription(String name, String desc) throws NoSuchRecordException {
		describe("Distribution", "name = ?", desc, name);
	}

	public Pair<String, String> getInstanceDistributionNameHashFromHash(String hash) throws NoSuchRecordException {
		NameHashBean b = querySingle(NameHashBean.class, "SELECT name, hash FROM Distribution WHERE hash = ?", hash);
		if(b == null) throw new NoSuchRecordException("No instance distribution with hash " + hash);
		return new Pair<String, String>(b.getName(), b.getHash());
	}

	// ===== hosts =====

	Long getUpdateHostId(Connection c, List<String> macs) throws SQLException {
		// The first known MAC decides the host; an empty or wholly unknown list gives null.
		for(String mac : macs) {
			Long id = id(c, "SELECT hostId AS id FROM HostMAC WHERE mac = ?", mac);
			if(id != null) return id;
		}
		return null;
	}

	Long addHost(Connection c, String host, List<String> macs) throws SQLException {
		Long id = insert(c, "INSERT INTO Host (name) VALUES (?)", host);
		for(String mac : macs) {
			// A MAC already linked keeps its host.
			if(id(c, "SELECT hostId AS id FROM HostMAC WHERE mac = ?", mac) == null) handler().update(c, "INSERT INTO HostMAC (mac, hostId) VALUES (?, ?)", mac, id);
		}
		return id;
	}

	@Override
	public Long addHost(final String hostname, final List<String> macs) throws RecordExistsException {
		try {
			return transaction(c -> {
				// Any known MAC means the host is stored already; the message shows the whole
				// list.
				if(getUpdateHostId(c, macs) != null) throw exists("Host", "mac", macs);
				return addHost(c, hostname, macs);
			});
		} catch(NoSuchRecordException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the time as stored: milliseconds, or null
	 */
	Long checkTime(Date d) {
		return d == null ? null : d.getTime();
	}

	// ===== requests and runs =====

	@Override
	public ExecutionManager decorate(ExecutionManager xm, Double minCpuTime, Boolean immediateCommit, Boolean retainTrajectory) {
		return new DecoratedSQLExecutionManager(xm, this, minCpuTime, immediateCommit, retainTrajectory);
	}

	/**
	 * Stores a request, with a new run of the given status, and gives the request its id.
	 */
	void addRequest(Connection c, AlgorithmRunRequest req, double status) throws SQLException, RecordExistsException {
		// Request names are unique, and unnamed requests skip the check.
		if(req.getName() != null && id(c, "SELECT requestId AS id FROM RequestHasName WHERE name = ?", req.getName()) != null) {
			throw exists("Request", "name", req.getName());
		}
		ProblemInstance inst = req.getProblemInstance();
		// The cutoff goes into maxCpuTime only when it is numeric; otherwise that column is null.
		Object max = req.getScenarioValue("MAX_CPUTIME");
		Map<String, Object> agnostic = new TreeMap<String, Object>(req.getScenario());
		// Removing the cutoff's key leaves the agnostic scenario, so requests that differ only in
		// their cutoff share its hash.
		agnostic.remove(req.getScenario().resolve("MAX_CPUTIME"));
		Environment env = req.getRequestedEnvironment();
		// The TreeMap and keySortedObject give a fixed key order, so equal scenarios hash alike.
		// The instance is found or stored on the way.
		Long run = insert(c, "INSERT INTO Run (implementationHash, configurationHash, scenarioHash, agnosticScenarioHash, maxCpuTime, instanceHash, "
				+ "instanceId, outputSpaceHash, environmentHash, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", req.getImplementation().getHash(),
				req.getConfiguration().getHash(), req.getScenarioHash(), JsonHelper.sha1(JsonHelper.keySortedObject(agnostic).toString()),
				max instanceof Number ? ((Number) max).doubleValue() : null, inst == null ? null : inst.getHash(),
				inst == null ? null : instanceId(c, inst), req.getOutputSpace().getHash(), env == null ? null : env.getHash(), status);
		// The Request row points at its Run and at its parent request.
		Long id = insert(c, "INSERT INTO Request (runId, parentId, scenarioHash, spec) VALUES (?, ?, ?, ?)", run, req.getParentId(),
				req.getScenarioHash(), req.toFullSpec());
		if(req.getName() != null) handler().update(c, "INSERT INTO RequestHasName (requestId, name) VALUES (?, ?)", id, req.getName());
		// The request receives its id only after all of its rows are written.
		req.setId(this, id);
	}

	@Override
	public void setRequestDescription(Long id, String desc) throws NoSuchRecordException {
		describe("Request", "id = ?", desc, id);
	}

	@Override
	public void setPartialRequestDescription(Long id, String desc) throws NoSuchRecordException {
		describe("Request", "id = ?", desc, id);
	}

	public List<String> getRunNames() {
		// Lists the names given to requests, sorted.
		return names("SELECT name FROM RequestHasName ORDER BY name");
	}

	/**
	 * COALESCE prefers a request's own status and CPU times over its run's; the run's values stay
	 * visible as originalStatus and originalMeasuredTime. The left join keeps runs whose
	 * environment is not stored, with a null environmentSpec.
	 */
	private static final String RUN_COLUMNS = "SELECT Q.id AS id, Q.runId AS runId, Q.parentId AS parentId, COALESCE(Q.status, R.status) AS status, "
			+ "R.status AS originalStatus, COALESCE(Q.measuredCpuTime, R.measuredCpuTime) AS measuredCpuTime, R.measuredCpuTime AS originalMeasuredTime, "
			+ "COALESCE(Q.overheadCpuTime, R.overheadCpuTime) AS overheadCpuTime, Q.scenarioHash AS scenarioHash, Q.spec AS spec, "
			+ "R.hostId AS hostId, R.startTime AS startTime, R.finishTime AS finishTime, R.outputs AS outputs, E.spec AS environmentSpec "
			+ "FROM Request Q INNER JOIN Run R ON Q.runId = R.id LEFT OUTER JOIN Environment E ON E.hash = R.environmentHash";

	/**
	 * @return the stored runs every filter accepts, one per request, newest first
	 * @param lock whether the rows read are locked for update, where the dialect can
	 */
	Iterable<SQLDatabaseAlgorithmRun> getRuns(Connection c, List<Filter<DatabaseAlgorithmRun>> filters, boolean lock) throws SQLException {
		// WHERE 1 = 1 lets every filter join with AND, each in parentheses so its ORs stay inside.
		// E.g. two filters give WHERE 1 = 1 AND (R.status = ?) AND (Q.parentId = ?), with params
		// in the same order.
		StringBuilder sql = new StringBuilder(RUN_COLUMNS).append(" WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		for(Filter<DatabaseAlgorithmRun> f : filters) {
			// Every filter must be an SQLRunFilter; any other kind throws ClassCastException.
			SQLRunFilter s = (SQLRunFilter) f;
			sql.append(" AND (").append(s.where).append(")");
			params.addAll(Arrays.asList(s.params));
		}
		// Newest request first. The lock word is added only when asked for, and for SQLite it is
		// empty.
		sql.append(" ORDER BY Q.id DESC").append(lock ? " " + FOR_UPDATE : "");
		List<SQLDatabaseAlgorithmRun> out = new ArrayList<SQLDatabaseAlgorithmRun>();
		for(RequestedRunBean b : new SQLBeanListHandler<RequestedRunBean>(RequestedRunBean.class, getDataSource()).query(c, sql.toString(), params.toArray())) {
			out.add(new SQLDatabaseAlgorithmRun(b, this));
		}
		return out;
	}

	@Override
	public Iterable<? extends DatabaseAlgorithmRun> getRuns(Filter<DatabaseAlgorithmRun> filter) {
		try(Connection c = getConnection()) {
			// The list is built in full before the connection closes, so iterating it later needs
			// no connection.
			return getRuns(c, Collections.singletonList(filter), false);
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
	}

	@Override
	public AlgorithmRun getRun(Long id) throws NoSuchRecordException {
		synchronized(active) {
			// A live run takes precedence over its stored copy.
			if(active.containsKey(id)) return active.get(id);
		}
		RequestedRunBean b = querySingle(RequestedRunBean.class, RUN_COLUMNS + " WHERE Q.id = ?", id);
		if(b == null) throw new NoSuchRecordException("No run of request " + id);
		return new SQLDatabaseAlgorithmRun(b, this);
	}

	/**
	 * @return the stored runs of the requests made with the given parent id, oldest first
	 */
	List<AlgorithmRun> getSubruns(Long parentId) {
		List<AlgorithmRun> out = new ArrayList<AlgorithmRun>();
		try {
			for(RequestedRunBean b : new SQLBeanListHandler<RequestedRunBean>(RequestedRunBean.class, getDataSource()).query(RUN_COLUMNS + " WHERE Q.parentId = ? ORDER BY Q.id", parentId)) {
				out.add(new SQLDatabaseAlgorithmRun(b, this));
			}
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
		return out;
	}

	/**
	 * @return the name of the host with this id, or null
	 */
	String getHostName(Long hostId) {
		List<String> l = names("SELECT name FROM Host WHERE id = ?", hostId);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public void update(AlgorithmRun ar) throws RunCompletedException, NoSuchRecordException {
		// By default every output value is kept.
		update(ar, true);
	}

	/**
	 * Stores the run's status, CPU times, finish time and outputs: all values, or only the last
	 * ones.
	 *
	 * @throws RunCompletedException when a finished run was stored for it already
	 */
	public void update(final AlgorithmRun ar, final boolean retainTrajectory) throws RunCompletedException, NoSuchRecordException {
		JSONObject outputs = new JSONObject();
		Map<String, AlgorithmOutputValueTrajectory> tr = ar.getOutput();
		for(Map.Entry<String, AlgorithmOutputValueTrajectory> e : tr.entrySet()) {
			JSONArray values = new JSONArray();
			// Without retainTrajectory only each output's last value is stored. E.g. values 3 then
			// 5 are stored as [[3,t1],[5,t2]], or else as just [[5,t2]].
			for(AlgorithmOutputValue v : retainTrajectory ? e.getValue() : Collections.singletonList(e.getValue().getLast())) {
				values.add(JSONArray.fromObject(new Object[] { JsonHelper.serializeValue(v.getValue()), v.getTimestamp() }));
			}
			outputs.put(e.getKey(), values);
		}
		try {
			transaction(c -> {
				// Reading the status locks the run's row where the dialect has FOR UPDATE; SQLite
				// instead takes its write lock when the transaction begins.
				RequestedRunBean b = handler(RequestedRunBean.class).query(c, "SELECT R.status AS status, R.id AS runId FROM Request Q INNER JOIN Run R ON Q.runId = R.id WHERE Q.id = ? " + FOR_UPDATE, ar.getId());
				if(b == null) throw new NoSuchRecordException("No run of request " + ar.getId());
				// Work cannot throw RunCompletedException, so it is carried inside an
				// SQLException. transaction rolls back and wraps that in a RuntimeException, which
				// is unwrapped below.
				if(AlgorithmRun.RunStatus.isFinished(b.getStatus())) throw new SQLException(new RunCompletedException("Run " + b.getRunId() + " has finished already"));
				// COALESCE keeps the first stored start time, while status, CPU times, finish time
				// and outputs are overwritten.
				handler().update(c, "UPDATE Run SET status = ?, measuredCpuTime = ?, overheadCpuTime = ?, startTime = COALESCE(startTime, ?), finishTime = ?, outputs = ? WHERE id = ?",
						ar.getStatus(), ar.getMeasuredCpuTime(), ar.getOverheadCpuTime(), checkTime(ar.getStartTime()), checkTime(ar.getFinishTime()),
						outputs.toString(), b.getRunId());
				return null;
			});
		} catch(RuntimeException e) {
			// Recognises the chain RuntimeException, SQLException, RunCompletedException built
			// above; any other failure passes on unchanged.
			if(e.getCause() instanceof SQLException && e.getCause().getCause() instanceof RunCompletedException) throw (RunCompletedException) e.getCause().getCause();
			throw e;
		} catch(RecordExistsException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A filter of stored runs as a condition on the columns of Run R and Request Q.
	 */
	public static abstract class SQLRunFilter implements Filter<DatabaseAlgorithmRun> {

		/**
		 * getRuns appends this in parentheses, and params bind to its placeholders in order.
		 */
		private final String where;
		private final Object[] params;

		protected SQLRunFilter(String where, Object... params) {
			this.where = where;
			this.params = params;
		}
	}

	// ===== log records =====

	private final DataManagerLogHandler logHandler = new DataManagerLogHandler() {
		// Counts records handed to the pool but not yet stored; this is separate from the
		// manager's active map.
		private int active = 0;

		@Override
		public void publish(final LogRecord r) {
			if(!isLoggable(r)) return;
			synchronized(this) {
				// Counted before the task is queued, so numActive covers the record at once.
				active++;
			}
			// stored on another thread, so a record published inside a transaction waits for its end
			Global.getDaemonPool().execute(() -> {
				try {
					// insert borrows its own connection in auto-commit, so the record commits on
					// its own.
					insert("INSERT INTO LogRecord (hostname, level, millis, logger, message) VALUES (?, ?, ?, ?, ?)", Misc.getHostName(), r.getLevel().intValue(),
							r.getMillis(), r.getLoggerName(), new SimpleFormatter().formatMessage(r));
				} catch(SQLException e) {
					// A failure goes to the handler's ErrorManager rather than being thrown on the
					// pool thread.
					reportError("Log record not stored", e, ErrorManager.WRITE_FAILURE);
				} finally {
					// Inside a lambda, this is the handler, so the count shares numActive's
					// monitor.
					synchronized(this) {
						active--;
					}
				}
			});
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}

		@Override
		public synchronized int numActive() {
			return active;
		}
	};

	/**
	 * @return a handler storing the log records published to it
	 */
	@Override
	public DataManagerLogHandler getLogHandler() {
		return logHandler;
	}

	private long countLogs(String where, Object... params) {
		// COUNT is aliased as id so it can be read through IDBean.
		return list(IDBean.class, "SELECT COUNT(*) AS id FROM LogRecord WHERE " + where, params).get(0).getId();
	}

	private List<Pair<String, LogRecord>> logs(String where, Integer limit, Long offset, Object... params) {
		Object[] p = Arrays.copyOf(params, params.length + 2);
		// A null limit means no limit (Integer.MAX_VALUE) and a null offset means 0; both bind
		// after the filter's params. E.g. limit 10 with offset 20 gives the 21st to 30th newest
		// records.
		p[params.length] = limit == null ? Integer.MAX_VALUE : limit;
		p[params.length + 1] = offset == null ? 0L : offset;
		List<Pair<String, LogRecord>> out = new ArrayList<Pair<String, LogRecord>>();
		for(LogBean b : list(LogBean.class, "SELECT hostname, level, millis, logger, message FROM LogRecord WHERE " + where + " ORDER BY id DESC LIMIT ? OFFSET ?", p)) {
			// Levels are stored as their int value, e.g. 900 for WARNING, and Level.parse accepts
			// that number as text.
			LogRecord r = new LogRecord(Level.parse(String.valueOf(b.level)), b.message);
			r.setMillis(b.millis);
			r.setLoggerName(b.logger);
			out.add(new Pair<String, LogRecord>(b.hostname, r));
		}
		return out;
	}

	/**
	 * A stored log record.
	 */
	public static final class LogBean {
		private String hostname, logger, message;
		private long level, millis;

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public void setLevel(Long level) {
			this.level = level;
		}

		public void setMillis(Long millis) {
			this.millis = millis;
		}

		public void setLogger(String logger) {
			this.logger = logger;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	@Override
	public long getLogRecordsCount() {
		return countLogs("1 = 1");
	}

	@Override
	public List<Pair<String, LogRecord>> getLogRecords(Integer limit, Long offset) {
		return logs("1 = 1", limit, offset);
	}

	@Override
	public long getFilteredLogRecordsByLevelCount(Level level) {
		// Selects records at or above the level, so WARNING (900) also selects SEVERE (1000).
		return countLogs("level >= ?", level.intValue());
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByLevel(Level level, Integer limit, Long offset) {
		return logs("level >= ?", limit, offset, level.intValue());
	}

	@Override
	public long getFilteredLogRecordsByHostnameCount(String hostname) {
		return countLogs("hostname = ?", hostname);
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByHostname(String hostname, Integer limit, Long offset) {
		return logs("hostname = ?", limit, offset, hostname);
	}

	@Override
	public long getFilteredLogRecordsByTimeCount(Date before, Date after) {
		// Both bounds are inclusive. A null before means no upper bound, and a null after means a
		// lower bound of 0.
		return countLogs("millis <= ? AND millis >= ?", before == null ? Long.MAX_VALUE : before.getTime(), after == null ? 0L : after.getTime());
	}

	@Override
	public List<Pair<String, LogRecord>> getFilteredLogRecordsByTime(Date before, Date after, Integer limit, Long offset) {
		return logs("millis <= ? AND millis >= ?", limit, offset, before == null ? Long.MAX_VALUE : before.getTime(), after == null ? 0L : after.getTime());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
