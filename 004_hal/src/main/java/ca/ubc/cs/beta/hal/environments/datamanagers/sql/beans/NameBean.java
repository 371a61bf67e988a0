/*
 * Holds one mutable name for a stored row; it stays null until a constructor or setName sets it.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

/**
 * A row with a name.
 */
public class NameBean {

	private String name = null;

	public NameBean() {
	}

	public NameBean(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
