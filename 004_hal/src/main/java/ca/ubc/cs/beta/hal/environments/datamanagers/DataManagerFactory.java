/*
 * Chooses the data manager for a URI by its scheme prefix; the chosen manager's constructor then
 * checks the rest of the URI and connects.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.net.URI;

/**
 * Makes the data manager a URI names: jdbc:sqlite:&lt;file&gt; or
 * jdbc:mysql://host[:port]/database[?user=..&amp;password=..].
 */
public final class DataManagerFactory {

	private DataManagerFactory() {
	}

	public static FullAccessDataManager getDataManager(URI uri) throws InvalidURIException {
		String s = uri.toString();
		// Prefixes are tried in order, and any other URI, e.g. jdbc:postgresql:..., reaches the
		// exception below.
		if(s.startsWith(SQLiteDataManager.PREFIX)) return new SQLiteDataManager(uri);
		if(s.startsWith(MySQLDataManager.PREFIX)) return new MySQLDataManager(uri);
		throw new InvalidURIException("No data manager for " + uri);
	}
}
