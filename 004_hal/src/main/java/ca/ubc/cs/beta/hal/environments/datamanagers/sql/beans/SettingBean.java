/*
 * Holds a parameter setting in storable form, with hash, setting values and alias semantics copied
 * from a ParameterSetting. create rebuilds a ParameterSetting from those maps, optionally adding a
 * space's semantics, and passes it through Misc.intern before attaching the description.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.HashMap;
import java.util.Map;

public class SettingBean extends NameHashBean 
{
	/**
	 * Stays null until one of the setSettings methods runs; create throws IllegalArgumentException
	 * while it is null.
	 */
	private Map <String, Object> settings = null;
	/**
	 * Starts empty, so create works even when no semantics were stored.
	 */
	private Map <String, String> semantics = new HashMap <String, String> ();

	public SettingBean () { }

	public SettingBean (ParameterSetting s)
	{
		super (null, s);
		this.setHash(s.getHash());
		setSettings(s);
		setSemantics(s.getSemantics());
	}

	public ParameterSetting create ()
	{
		return create (null);
	}

	
	/**
	 * Copies every setting value into the builder, adds the stored aliases, and then adds the
	 * semantics of ps when ps is not null. The built result is replaced by what Misc.intern
	 * returns.
	 */
	public ParameterSetting create (ParameterSpace ps)
	{
		if (settings == null)
			throw new IllegalArgumentException ("must explicitly setSettings on the bean before callign create()");
			
		ParameterSettingBuilder pars = new ParameterSettingBuilder ();
		
		for (String par: settings.keySet())
			pars.put(par, settings.get(par));
		
		pars.addAliases(semantics);
	
		if (ps != null)
		{
			pars.addSemantics (ps.getSemantics());
		}
		
		ParameterSetting out = pars.build ();
		
        out = Misc.intern(out);
		
        out.setDescription(getDescriptionString ());
		
		return out;
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
	
	public void setSettings(ParameterSetting settings)
	{
		this.settings = Misc.asMap(settings.entrySet ());
	}
	
	public void setSemantics(Map<String, String> semantics) {
		this.semantics = semantics;
	}

	public Map<String, String> getSemantics() {
		return semantics;
	}


	/**
	 * Equality and hashing come from the parent, so the settings and semantics maps play no part
	 * in them.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}


	@Override
	public int hashCode() {
		return super.hashCode();		
	}

	

}
