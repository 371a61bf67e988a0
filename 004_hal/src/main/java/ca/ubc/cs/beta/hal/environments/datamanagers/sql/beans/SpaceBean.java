/*
 * Holds a parameter space in storable form: domains and semantics in maps, with the rest of the
 * JSON specification kept as compressed details. create merges these back into one JSON spec,
 * builds the space from it, and passes the result through Misc.intern before attaching the
 * description.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class SpaceBean extends NameDetailsHashBean
{
	/**
	 * Stays null until one of the setParameters methods runs; create throws
	 * IllegalArgumentException while it is null.
	 */
	private Map <String, Domain> parameters = null;
	private Map <String, String> semantics = new HashMap <String, String> ();

	public SpaceBean () { }

	public SpaceBean (ParameterSpace s)
	{
		super (null, s);
		setParameters(s);
		setSemantics(s.getSemantics());
	}

	@Override
	public ParameterSpace create ()
	{
		if (parameters == null)
			throw new IllegalArgumentException 
				("must explicitly setParameters on the bean before calling create()");
		// The details string is the base spec. Its "parameters" entry is then rebuilt from each
		// domain's full spec, and a non-null name is written over the spec's name.
		JSONObject spec = JSONObject.fromObject (getDetailsString ());
		JSONObject pars = new JSONObject();
		for (String par: parameters.keySet())
			pars.put(par, parameters.get(par).toFullSpec());
		spec.put("parameters", pars);
		if (getName() != null)		
			spec.put ("name", getName());
		
		ParameterSpaceBuilder out = ParameterSpaceBuilder.fromSpec(spec.toString());

		out.addAliases(semantics);
		ParameterSpace ps = out.build();

        ps = Misc.intern(ps);

        ps.setDescription(getDescriptionString ());
		return ps;
	}

	public Map<String, Domain> getParameters() {
		return parameters;
	}

	@Override
	public void setDetails(String details) {
		// The keys "parameters", "name" and "semantics" are removed because this bean keeps them
		// separately; the remaining spec is compressed before the parent stores it.
		JSONObject spec = JSONObject.fromObject (details);
		spec.remove("parameters");
		spec.remove("name");
		spec.remove("semantics");
		super.setDetails
			(AbstractSQLDataManager.getStringCompressor().compress (spec.toString()));
	}

	public void setParameters(Map<String, Domain> parameters) {
		this.parameters = parameters;
	}

	public void setParameters(ParameterSpace parameters)
	{
		this.parameters = Misc.asMap(parameters.entrySet());
	}
	
	public void setSemantics(Map<String, String> semantics) {
		this.semantics = semantics;
	}

	public Map<String, String> getSemantics() {
		return semantics;
	}


	/**
	 * Equality and hashing come from the parent, so the parameter and semantics maps play no part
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
