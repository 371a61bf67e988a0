/*
 * Points the pooled SQL manager at a MySQL server, creating the named database first and supplying
 * default credentials. check runs before the pool is built, as the constructor's first argument,
 * so the database exists before the pool connects to it. getSchemaTypes gives the MySQL words for
 * the schema's id and text columns.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * A data manager storing in a MySQL or MariaDB database:
 * jdbc:mysql://host[:port]/database[?user=..&amp;password=..]. The user is root, with an empty
 * password, when none is given; the database is made when missing.
 */
public class MySQLDataManager extends ConnectionPooledSQLDataManager {

	static final String PREFIX = "jdbc:mysql:";

	public MySQLDataManager(URI uri) throws InvalidURIException {
		super(check(uri), properties(uri), "REPLACE", "FOR UPDATE");
	}

	private static String check(URI uri) throws InvalidURIException {
		String s = uri.toString();
		URI u = URI.create(s.substring("jdbc:".length()));
		String db = (u.getPath() == null) ? "" : u.getPath().replaceFirst("^/", "");
		if(!s.startsWith(PREFIX) || u.getHost() == null || !db.matches("\\w+")) throw new InvalidURIException("Not a MySQL URI with a database: " + uri);
		String server = PREFIX + "//" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort()) + "/";
		try(Connection c = DriverManager.getConnection(server, properties(uri)); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE DATABASE IF NOT EXISTS " + db);
		} catch(SQLException e) {
			throw new InvalidURIException("Cannot connect to " + server + ": " + e.getMessage(), e);
		}
		return s;
	}

	private static Properties properties(URI uri) {
		Properties p = new Properties();
		String q = URI.create(uri.toString().substring("jdbc:".length())).getQuery();
		// The defaults apply only when the URI's query names no user.
		if(q == null || !q.contains("user=")) {
			p.setProperty("user", "root");
			p.setProperty("password", "");
		}
		return p;
	}

	@Override
	protected String[] getSchemaTypes() {
		return new String[] { "BIGINT PRIMARY KEY AUTO_INCREMENT", "LONGTEXT" };
	}
}
