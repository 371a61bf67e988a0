package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

/**
 * A row with a name, the hash of the object stored and its description. Rows are equal when
 * name and hash are.
 */
public class NameHashBean extends NameBean {

	private String hash = null;
	private String description = null;

	public NameHashBean() {
	}

	/**
	 * @param o the object stored: its hash is taken
	 */
	public NameHashBean(String name, JsonSerializable o) {
		super(name);
		this.hash = o.getHash();
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getDescriptionString() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null || o.getClass() != getClass()) return false;
		NameHashBean b = (NameHashBean) o;
		return String.valueOf(getName()).equals(String.valueOf(b.getName())) && String.valueOf(hash).equals(String.valueOf(b.hash));
	}

	@Override
	public int hashCode() {
		return String.valueOf(getName()).hashCode() * 31 + String.valueOf(hash).hashCode();
	}
}
