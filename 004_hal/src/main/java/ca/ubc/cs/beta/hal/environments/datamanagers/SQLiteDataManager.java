package ca.ubc.cs.beta.hal.environments.datamanagers;

import java.net.URI;

import javax.sql.DataSource;

/**
 * A data manager storing in an SQLite file: jdbc:sqlite:&lt;file&gt;.
 */
public class SQLiteDataManager extends ConnectionPooledSQLDataManager {

	static final String PREFIX = "jdbc:sqlite:";

	public SQLiteDataManager(URI uri) throws InvalidURIException {
		super(uri, "INSERT OR REPLACE", "");
	}

	@Override
	protected DataSource getDataSource() {
		throw new UnsupportedOperationException("not yet");
	}
}
