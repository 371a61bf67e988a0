package ca.ubc.cs.beta.hal.environments.datamanagers;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * An SQL data manager whose connections come from a pool.
 */
public abstract class ConnectionPooledSQLDataManager extends AbstractSQLDataManager {

	private final HikariDataSource ds;

	/**
	 * @param properties properties of the driver's connections, such as user and password
	 * @throws InvalidURIException when no connection can be made
	 */
	protected ConnectionPooledSQLDataManager(String jdbcUrl, Properties properties, String insertReplace, String forUpdate) throws InvalidURIException {
		super(insertReplace, forUpdate);
		HikariConfig cfg = new HikariConfig();
		cfg.setJdbcUrl(jdbcUrl);
		cfg.setDataSourceProperties(properties);
		cfg.setMaximumPoolSize(8);
		cfg.setPoolName(getClass().getSimpleName());
		try {
			ds = new HikariDataSource(cfg);
		} catch(RuntimeException e) {
			throw new InvalidURIException("Cannot connect to " + jdbcUrl + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected DataSource getDataSource() {
		return ds;
	}

	/**
	 * @return how many connections of the pool are in use
	 */
	public int getActiveConnections() {
		return ds.getHikariPoolMXBean().getActiveConnections();
	}

	/**
	 * Drops every table of the lab; they are made again on the next use.
	 */
	public void dropTables() {
		try(Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			for(String t : TABLES) {
				st.executeUpdate("DROP TABLE IF EXISTS " + t);
			}
		} catch(SQLException e) {
			throw asRuntimeException(e);
		}
		schemaDropped();
	}
}
