/*
 * Runs every inherited test on an SQLite file in the test's own temporary folder.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers;

import java.io.File;
import java.net.URI;

class SQLiteDataManagerTest extends ConnectionPooledSQLDataManagerTest {

	@Override
	ConnectionPooledSQLDataManager getDB() throws InvalidURIException {
		return new SQLiteDataManager(URI.create("jdbc:sqlite:" + new File(dir, "hal.db").getAbsolutePath()));
	}
}
