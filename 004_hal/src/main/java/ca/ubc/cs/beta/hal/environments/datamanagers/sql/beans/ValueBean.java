/*
 * Holds a named raw byte value and decodes it through AbstractSQLDataManager.deserializeValue for
 * a given domain.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;

import java.sql.Connection;

public class ValueBean extends NameBean
{
	public ValueBean () {}

	public ValueBean (String name, byte[] value)
	{
		super (name);
		setValue (value);
	}

	private byte[] value;

	public byte[] getValue ()
	{
		return value;
	}

	public void setValue (byte[] value)
	{
		this.value = value;
	}
	
	/**
	 * Passes the stored bytes, along with the caller's data manager, connection and domain, to the
	 * static decoder.
	 */
	public Object getDeserializedValue (AbstractSQLDataManager dataManager, 
																			Connection connection, Domain domain)
	{
		return AbstractSQLDataManager.deserializeValue(dataManager, connection, value, domain);
	}


}
