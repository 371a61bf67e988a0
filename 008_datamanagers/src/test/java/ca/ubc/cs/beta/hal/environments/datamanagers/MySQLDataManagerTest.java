/*
 * Supplies the inherited connection-pooled SQL data manager tests with a MySQL manager for a local
 * test database, registered globally and with its tables dropped before return.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers;

import ca.ubc.cs.beta.hal.utils.Global;

import java.net.URI;

public class MySQLDataManagerTest extends ConnectionPooledSQLDataManagerTest {
	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.environments.datamanagers.ConnectionPooledSQLDataManagerTest#getDB()
	 */
	@Override
	ConnectionPooledSQLDataManager getDB() throws InvalidURIException {
		URI uri = URI.create("jdbc:mysql://localhost/hal_unittest");
		ConnectionPooledSQLDataManager dm = new MySQLDataManager(uri);

		// Registering globally comes before dropping the tables.
		Global.setDataManager(dm);
		dm.dropTables();
		return dm;
	}
}
