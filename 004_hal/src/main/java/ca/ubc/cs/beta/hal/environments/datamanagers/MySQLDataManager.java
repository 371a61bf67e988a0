package ca.ubc.cs.beta.hal.environments.datamanagers;

import java.net.URI;

import javax.sql.DataSource;

/**
 * A data manager storing in a MySQL or MariaDB database:
 * jdbc:mysql://host[:port]/database[?user=..&amp;password=..]. The user is root when none is given.
 */
public class MySQLDataManager extends ConnectionPooledSQLDataManager {

	static final String PREFIX = "jdbc:mysql:";

	public MySQLDataManager(URI uri) throws InvalidURIException {
		super(uri, "REPLACE", "FOR UPDATE");
	}

	@Override
	protected DataSource getDataSource() {
		throw new UnsupportedOperationException("not yet");
	}
}
