package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

/**
 * A row with an id.
 */
public class IDBean {

	private Long id = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
