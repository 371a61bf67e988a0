/*
 * Maps JDBC result rows onto instances of a bean class by matching each column label to a
 * one-argument public setter, and wraps query, update, generated-key and batch execution around
 * that mapping. Parameters are bound by position from an argument array or, when a bean is given,
 * by calling the getters that the arguments name. Overloads taking a Connection run once and leave
 * closing and committing to the caller. Overloads without one take a fresh connection from the
 * DataSource for each attempt, up to AbstractSQLDataManager.getMaxRetries() attempts with the
 * configured delays between them; the update forms commit on success and roll back on failure.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.ResultSetHandler;

public class SQLBeanListHandler<T> implements ResultSetHandler<List<T>>
{
	/**
	 * Instantiated once per row through newInstance, so it needs an accessible no-argument
	 * constructor; fill also looks up getters on it.
	 */
	private final Class<T> beanclass;
	/**
	 * Public methods are read once at construction; handle scans this array for every column of
	 * every row.
	 */
	private final Method[] methods;
	/**
	 * When true, handle returns after mapping the first row, so the list holds at most one bean.
	 */
	private final boolean fastreturn;

	/**
	 * Used only by the retrying overloads; the overloads that take a Connection ignore it.
	 */
	private final DataSource ds;

	private static final Logger log = Logger.getLogger(SQLBeanListHandler.class
			.getCanonicalName());

	public SQLBeanListHandler(Class<T> beanclass, DataSource ds)
	{
		// fastExit is false, so every row is mapped.
		this(beanclass, ds, false);
	}

	public SQLBeanListHandler(Class<T> beanclass, DataSource ds, boolean fastExit)
	{
		this.beanclass = beanclass;
		this.methods = beanclass.getMethods();
		this.fastreturn = fastExit;
		this.ds = ds;
	}

	/**
	 * Binds element i to the 1-based JDBC index i+1: byte arrays through setBytes, anything else
	 * through setObject. A null array binds nothing and leaves the placeholders unset.
	 */
	protected void fill(PreparedStatement s, Object... objects)
			throws SQLException
	{
		if (objects == null)
			return;
		for (int i = 0; i < objects.length; i++)
		{
			Object o = objects[i];
			if (o instanceof byte[])
				s.setBytes(i + 1, (byte[]) o);
			else
				s.setObject(i + 1, o);
		}
	}

	/**
	 * With a bean, each element names a property whose getter supplies the value. For the element
	 * "runId", getRunId() is called on the bean and its result is bound at index i+1.
	 */
	protected void fill(PreparedStatement s, T bean, Object... objects)
			throws SQLException
	{
		if (bean == null)
		{
			fill(s, objects);
			return;
		}
		// The array must be a String[] at runtime or this cast throws ClassCastException; the
		// String... overloads keep that runtime type when they cast to Object[].
		String[] strings = (String[]) objects;
		for (int i = 0; i < strings.length; i++)
		{
			String getterName = strings[i];
			// capitalize
			getterName = "get"
					+ getterName.substring(0, 1).toUpperCase()
					+ getterName.substring(1);
			Object o;
			try
			{
				// getMethod finds only public getters with no arguments; a missing getter raises
				// NoSuchMethodException, which is wrapped below.
				o = beanclass.getMethod(getterName, (Class[]) null).invoke(
						bean, (Object[]) null);
			} catch (Exception e)
			{
				// Unchecked exceptions pass through unchanged, and checked reflection errors are
				// wrapped, so fill declares only SQLException.
				if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				throw new RuntimeException(e);
			}
			if (o instanceof byte[])
				s.setBytes(i + 1, (byte[]) o);
			else
				s.setObject(i + 1, o);
		}
	}

	/**
	 * Casting to Object[] selects the Object... overload above, so this does not call itself
	 * again.
	 */
	protected void fill(PreparedStatement s, T bean, String... objects)
			throws SQLException
	{
		fill(s, bean, (Object[]) objects);
	}

	@Override
	public List<T> handle(ResultSet rs) throws SQLException
	{
		// Beans are appended in result-set order; an empty result set returns an empty list.
		List<T> out = new LinkedList<T>();
		try
		{
			while (true)
			{
				if (!rs.next())
					return out;
				// A fresh bean for each row; instantiation errors are caught at the end and
				// wrapped in RuntimeException.
				T bean = beanclass.newInstance();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i < md.getColumnCount() + 1; i++)
				{
					// Matching ignores case but nothing else: the label "Name" becomes "name" and
					// matches setName, because "setname" equals "setname". The label "run_id"
					// would need a method whose name lowercases to "setrun_id".
					String col = md.getColumnLabel(i).toLowerCase();
					Object o = rs.getObject(i);
					// For a SQL NULL, dataclass is null, so the first matching one-argument setter
					// gets null whatever its parameter type; invoke rejects null for a primitive
					// parameter.
					Class<?> dataclass = o == null ? null : o.getClass();
					boolean ok = false;
					// The first matching setter in getMethods order wins.
					for (Method m : methods)
					{
						if (m.getName().toLowerCase().equals("set" + col))
						{
							Class<?>[] types = m.getParameterTypes();
							if (!(types.length == 1))
								continue;
							// A value whose class is the parameter type or a subtype of it is
							// passed directly. Otherwise an Integer is widened for a setter that
							// accepts Long: an INT column holding 7 reaches setId(Long) as 7L. A
							// setter taking primitive long does not qualify.
							if (dataclass == null
									|| types[0].isAssignableFrom(dataclass))
							{
								m.invoke(bean, o);
								ok = true;
								break;
							} else if (types[0].isAssignableFrom(Long.class)
									&& Integer.class.isAssignableFrom(dataclass))
							{
								m.invoke(bean, ((Integer) o).longValue());
								ok = true;
								break;
							}
						}
					}
					// Every column must reach some setter; one unmatched column aborts the whole
					// call with IllegalArgumentException, and any beans already built are
					// discarded.
					if (!ok)
						throw new IllegalArgumentException(
								"Can't find method for " + col + " = " + o
										+ ", of type " + dataclass
										+ " in bean " + this.beanclass);
				}
				out.add(bean);
				// Fast exit leaves the remaining rows of the result set unread.
				if (fastreturn)
					break;
			}
		} catch (Exception e)
		{
			// SQLException and runtime exceptions propagate unchanged; checked reflection and
			// instantiation exceptions are wrapped.
			if (e instanceof SQLException)
				throw (SQLException) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
		return out;
	}

	/**
	 * Passes the statement's generated keys to the supplied handler and closes that key result set
	 * even if the handler throws; the statement itself stays open for the caller.
	 */
	protected <V> V handleGen(ResultSetHandler <V> rsh, Statement s) throws SQLException {
        ResultSet rs = null;
        try {
            rs = s.getGeneratedKeys();
            return rsh.handle(rs);

        } finally {
            DbUtils.close(rs);
        }

    }


	//=========================================================================
	// QueryRunner methods
	//=========================================================================

	public List<T> query(Connection c, String sql) throws SQLException {
        Statement s = null;
        try {
            s = c.createStatement();
            // Closing the statement in the finally block also closes the result set it produced,
            // as JDBC specifies.
            return this.handle(s.executeQuery(sql));

        } finally {

            DbUtils.close(s);
        }
    }
	

	/**
	 * Execute an SQL SELECT query with replacement parameters.  The
	 * caller is responsible for closing the connection.
	 * @param c The connection to execute the query in.
	 * @param sql The query to execute.
	 * @param objects The replacement parameters.
	 * @return The result of the query.
	 * @exception SQLException if a database access error occurs
	 */
	public List<T> query(Connection c, String sql, Object... objects)
	throws SQLException {
		// A null bean means the parameters are bound by position.
		return query(c, sql, null, objects);
	}

	/**
	 * Prepares the statement, binds the parameters, then runs it; the statement is closed even if
	 * binding or execution throws.
	 */
	protected List<T> query(Connection c, String sql, T bean, Object... strings) throws SQLException {
		PreparedStatement s = null;

		try {
			s = c.prepareStatement(sql);
			fill(s, bean, strings);
			return query(s);

		} finally {
			DbUtils.close(s);
		}
	}

	public List<T> query (Connection c, String sql, T bean, String...strings) throws SQLException {
		// The Object[] cast routes to the protected overload above.
		return query(c, sql, bean, (Object[]) strings);
	}

	protected List<T> query(PreparedStatement s)
	throws SQLException {
		ResultSet rs = null;

		try {
			rs = s.executeQuery();

			return this.handle(rs);

		} catch (SQLException e) {
			// Rewraps the error with the statement's string form as its message and keeps the
			// original as the cause.
			throw new SQLException(s.toString(), e);
		} finally {
			DbUtils.close(rs);
		}
	}

	/* same as above but with retry
	 */
	public List<T> query(String sql) throws SQLException {
		Connection c = null;
		SQLException x = null;
		// Each attempt opens a new connection and closes it in finally, and a success returns at
		// once. After a failure the last SQLException is kept and thrown once the attempts run
		// out. The delay array must have at least getMaxRetries() entries.
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				return query(c, sql);
			} catch (SQLException e) {
				x = e;
				// The attempt count starts at 0, so with three retries the first failure logs
				// "Error in 0/3".
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				// The delay also runs after the final failed attempt, before the exception is
				// thrown.
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {
				// Restores the interrupt flag and stops retrying; the exception from this attempt
				// is then thrown.
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw x;
	}

	public List<T> query(String sql, Object... objects) throws SQLException {
		// A null bean means the parameters are bound by position.
		return query(sql, null, objects);
	}

	/**
	 * Same retry scheme as query(String), but the statement is prepared and its parameters bound.
	 */
	protected List<T> query(String sql, T bean, Object... strings) throws SQLException {
		Connection c = null;
		SQLException x = null;
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				return query(c, sql, bean, strings);
			} catch (SQLException e) {
				x = e;
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);			
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw x;
	}

	public List<T> query(String sql, T bean, String ...strings) throws SQLException {
		return query(sql, bean, (Object[]) strings);
	}

    /**
     * Runs unparameterized SQL; committing depends on the caller's connection.
     */
    protected int update(Connection c, String sql) throws SQLException {
        Statement s = null;
        try {
            s = c.createStatement();
            return s.executeUpdate(sql);

        } finally {
        	
            DbUtils.close(s);
        }
    }


	public int update(Connection c, String sql, Object... objects)
	throws SQLException
	{
		return update(c, sql, null, objects);
	}

	/**
	 * Does not commit; the caller's auto-commit setting decides whether the change is committed.
	 */
	protected int update(Connection c, String sql, T bean, Object... objects)
	throws SQLException {
		PreparedStatement s = null;

		try {
			s = c.prepareStatement(sql);
			fill(s, bean, objects);

			return s.executeUpdate();
		} finally {
			DbUtils.close(s);
		}
	}

	public int update(Connection c, String sql, T bean, String... strings)
	throws SQLException {
		return update(c, sql, bean, (Object[]) strings);
	}
	

    /**
     * Excute an SQL INSERT, UPDATE, or DELETE query without replacement
     * parameters.
     *
     * @param sql The SQL to execute.
     * @return The number of rows updated.
     * @exception SQLException if a database access error occurs
     */
    public int update(final String sql) throws SQLException {
        Connection c = null;
        SQLException x = null;
        for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
            x = null;
            try {
                c = ds.getConnection();
                // Auto-commit is turned off so that the update and the commit form one
                // transaction; on SQLException the rollback undoes this attempt's work before the
                // next attempt.
                c.setAutoCommit(false);
                int out = update(c, sql);
                c.commit();
                return out;
            } catch (SQLException e) {
                AbstractSQLDataManager.rollback(c);
                x = e;
                log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);
            }
            finally {
                AbstractSQLDataManager.close(c);
            }
            // Unlike the query retries, an interrupt during this delay is swallowed: the flag is
            // not restored and the loop continues.
            try {
                log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
                Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
            } catch (InterruptedException juststop) {}
        }
        throw x;
    }

    public int update(final String sql, final Object... objects) throws SQLException {
        // The (T) cast on null selects the protected bean overload, so the parameters are bound by
        // position.
        return update(sql, (T) null, objects);
    }

    /**
     * Same transactional retry as update(String), with bound parameters.
     */
    protected int update(final String sql, T bean, final Object... objects) throws SQLException {
        Connection c = null;
        SQLException x = null;
        for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
            x = null;
            try {
                c = ds.getConnection();
                c.setAutoCommit(false);
                int out = update(c, sql, bean, objects);
                c.commit();
                return out;
            } catch (SQLException e) {
                AbstractSQLDataManager.rollback(c);
                x = e;
                log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);
            }
            finally {
                AbstractSQLDataManager.close(c);
            }
            try {
                log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
                Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
            } catch (InterruptedException juststop) {}
        }
        throw x;
    }



    public int update(final String sql, T bean, final String... strings) throws SQLException {
        return update(sql, bean, (Object[]) strings);
    }

	// update-gen methods
	public <V> V updateGen(Connection c, String sql, ResultSetHandler<V> rsh)
	throws SQLException {
		Statement s = null;
		try {
			s = c.createStatement();
			// Generated keys are read only when at least one row changed; otherwise the handler
			// receives null and must accept it.
			if (s.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS) > 0)
				return handleGen(rsh, s);

			return rsh.handle(null);
		} finally {
			DbUtils.close(s);
		}
	}


	public <V> V updateGen(Connection c, String sql, ResultSetHandler<V> rsh, Object... objects) throws SQLException {
		// The (T) cast on null selects the bean overload, so the parameters are bound by position.
		return updateGen(c, sql, rsh, (T) null, objects);
	}


	protected <V> V updateGen(Connection c, String sql, ResultSetHandler<V> rsh, T bean, Object... objects) throws SQLException {
		PreparedStatement s = null;

		try {
			// Generated keys must be requested when the statement is prepared, or getGeneratedKeys
			// does not return them.
			s = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			fill(s, bean, objects);

			if (s.executeUpdate() > 0)
				return handleGen(rsh, s);

			return rsh.handle(null);
		} finally {
			DbUtils.close(s);
		}
	}

	public <V> V updateGen(Connection c, String sql, ResultSetHandler<V> rsh, T bean, String... strings) throws SQLException {
		return updateGen(c, sql, rsh, bean, (Object[]) strings);
	}

	public <V> V updateGen(String sql, ResultSetHandler<V> rsh)
	throws SQLException {
		Connection c = null;
		SQLException x = null;
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				// The handler runs before the commit, so an SQLException thrown inside it also
				// rolls back the insert and starts the next attempt.
				c.setAutoCommit(false);
				V out = updateGen(c, sql, rsh);
				c.commit();
				return out;
			} catch (SQLException e) {
				AbstractSQLDataManager.rollback(c);
				x = e;
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);			
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {}
		}
		throw x;
	}

	public <V> V updateGen(final String sql, final ResultSetHandler <V> rsh, final Object... objects)
	throws SQLException {
		return updateGen(sql, rsh, (T) null, objects);
	}


	/**
	 * Same transactional retry as updateGen(String, ResultSetHandler), with bound parameters.
	 */
	protected <V> V updateGen(final String sql, final ResultSetHandler <V> rsh, T bean, final Object... objects)
	throws SQLException {
		Connection c = null;
		SQLException x = null;
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				c.setAutoCommit(false);
				V out = updateGen(c, sql, rsh, bean, objects);
				c.commit();
				return out;
			} catch (SQLException e) {
				AbstractSQLDataManager.rollback(c);
				x = e;
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);			
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {}
		}	
		throw x;
	}

	public <V> V updateGen(String sql, ResultSetHandler<V> rsh, T bean, String ...strings) throws SQLException {
		return updateGen(sql, rsh, bean, (Object[]) strings);
	}

	// === batch methods ==========
    public int[] updateBatch(Connection c, Iterable<String> sql) throws SQLException {
        Statement s = null;
        try {
            s = c.createStatement();
            // Each string becomes its own batch entry, and the returned counts follow the
            // iteration order.
            for (String st : sql)
                s.addBatch(st);
            return s.executeBatch();

        } finally {
            DbUtils.close(s);
        }
    }


	public int[] updateBatch(Connection c, String sql, Iterable<? extends Object[]> objects)
	throws SQLException {
		return updateBatch(c, sql, (T) null, objects);
	}

	protected int[] updateBatch(Connection c, String sql, T bean, Iterable<? extends Object[]> objects) throws SQLException {
		PreparedStatement s = null;

		try {
            // If the caller's connection was auto-committing, the batch runs here as one
            // transaction and auto-commit is switched back on afterwards; otherwise committing is
            // left to the caller.
            boolean wasAC = c.getAutoCommit();
            if (wasAC)
                c.setAutoCommit(false);
			s = c.prepareStatement(sql);
			// Each row is bound and then added to the batch; with a bean, every row's elements are
			// property names read from that one bean.
			for (Object[] o: objects) {
				fill(s, bean, o);
				s.addBatch();
			}
			int[] out = null;
            try {
                out = s.executeBatch();
                if (wasAC)
                    c.commit();
            } catch (SQLException e) {
                if (wasAC)
                    AbstractSQLDataManager.rollback(c);
                throw e;
            } finally {
                // Restored in finally, so the caller's connection returns to auto-commit whether
                // the batch succeeded or failed.
                if (wasAC)
                    c.setAutoCommit(true);
            }
			return out;
		} finally {
			DbUtils.close(s);
		}
	}

	public int[] updateBatch(Iterable<String> sql)
	throws SQLException {
		Connection c = null;
		SQLException x = null;
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				// Auto-commit is already off here, so the transaction is committed or rolled back
				// by this method alone.
				c.setAutoCommit(false);
				int[] out = updateBatch(c, sql);
				c.commit();
				return out;
			} catch (SQLException e) {
				AbstractSQLDataManager.rollback(c);
				x = e;
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);	
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {}
		}
		throw x;
	}

	public int[] updateBatch(String sql, Iterable<? extends Object[]> objects) throws SQLException {
		return updateBatch(sql, (T) null, objects);
	}


	protected int[] updateBatch(final String sql, T bean, final Iterable<? extends Object[]> objects)
	throws SQLException {
		Connection c = null;
		SQLException x = null;
		for (int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); ++attempt) {
			x = null;
			try {
				c = ds.getConnection();
				// Turning auto-commit off first makes the inner call see wasAC as false, so the
				// commit and rollback happen here rather than inside it.
				c.setAutoCommit(false);
				int[] out = updateBatch(c, sql, bean, objects);
				c.commit();
				return out;
			} catch (SQLException e) {
				AbstractSQLDataManager.rollback(c);
				x = e;
				log.log(Level.WARNING, "Error in " + attempt + "/" + AbstractSQLDataManager.getMaxRetries(), x);	
			}
			finally {
				AbstractSQLDataManager.close(c);
			}
			try {
				log.info("Attempt " + (attempt + 1) + "/" + AbstractSQLDataManager.getMaxRetries() + "; delay: " + AbstractSQLDataManager.getRetryDelays()[attempt] + "ms");
				Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
			} catch (InterruptedException juststop) {}
		}
		throw x;
	 }

}
