package ca.ubc.cs.beta.hal.environments.datamanagers;

import java.io.File;
import java.net.URI;
import java.util.Properties;

/**
 * A data manager storing in an SQLite file: jdbc:sqlite:&lt;file&gt;. The file's folder is made
 * when missing; writers wait for each other up to a minute.
 */
public class SQLiteDataManager extends ConnectionPooledSQLDataManager {

	static final String PREFIX = "jdbc:sqlite:";

	public SQLiteDataManager(URI uri) throws InvalidURIException {
		super(check(uri), properties(), "INSERT OR REPLACE", "");
	}

	private static String check(URI uri) throws InvalidURIException {
		String s = uri.toString();
		if(!s.startsWith(PREFIX)) throw new InvalidURIException("Not an SQLite URI: " + uri);
		File parent = new File(s.substring(PREFIX.length())).getAbsoluteFile().getParentFile();
		if(parent != null) parent.mkdirs();
		return s;
	}

	private static Properties properties() {
		Properties p = new Properties();
		p.setProperty("busy_timeout", "60000");
		p.setProperty("journal_mode", "WAL");
		// a transaction takes the write lock when it begins: one that read first and then wrote
		// fails at once when another wrote meanwhile, without waiting
		p.setProperty("transaction_mode", "IMMEDIATE");
		return p;
	}

	@Override
	protected String[] getSchemaTypes() {
		return new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT" };
	}
}
