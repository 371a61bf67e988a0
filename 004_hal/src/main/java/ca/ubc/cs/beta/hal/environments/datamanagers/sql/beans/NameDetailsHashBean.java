package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

/**
 * A row with name, hash and description that also keeps the details of the object stored,
 * compressed, and can rebuild the object.
 */
public abstract class NameDetailsHashBean extends NameHashBean {

	private String details = null;

	public NameDetailsHashBean() {
	}

	/**
	 * Takes the details from the object's full spec.
	 */
	public NameDetailsHashBean(String name, JsonSerializable o) {
		super(name, o);
		setDetails(o.toFullSpec());
	}

	/**
	 * @param details the details as stored, already compressed
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * @return the details, uncompressed
	 */
	public String getDetailsString() {
		return details == null ? null : AbstractSQLDataManager.getStringCompressor().decompress(details);
	}

	/**
	 * @return the object the row describes
	 */
	public abstract Object create();
}
