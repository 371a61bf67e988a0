package ca.ubc.cs.beta.hal.environments.datamanagers;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

import java.net.URI;

/**
 * An SQL data manager whose connections come from a pool.
 */
public abstract class ConnectionPooledSQLDataManager extends AbstractSQLDataManager {

	protected ConnectionPooledSQLDataManager(URI uri, String insertReplace, String forUpdate) throws InvalidURIException {
		super(insertReplace, forUpdate);
	}

	/**
	 * @return how many connections of the pool are in use
	 */
	public int getActiveConnections() {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Drops every table of the lab; they are made again on the next use.
	 */
	public void dropTables() {
		throw new UnsupportedOperationException("not yet");
	}
}
