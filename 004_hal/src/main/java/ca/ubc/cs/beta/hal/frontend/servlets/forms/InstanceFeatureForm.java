/*
 * Serves the page for defining a new instance feature and handles two snippet requests that write
 * through the registered data manager. buildForm returns fixed HTML that loads scripts and leaves
 * building the actual form to client-side code in an empty container div. buildSnippet dispatches
 * by name either to creating a feature from a name, tag sets and a domain, or to assigning feature
 * values to the checked instances of an instance set. Both handlers reply with a JSON object
 * holding "successful" and, when any exception is caught, "errorMessage". registerDataManager has
 * to run first, because both handlers use dm.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.HalUIException;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONObject;

public class InstanceFeatureForm implements WebFormHelper {

	/**
	 * Assigned only in registerDataManager; if it is still null, the snippet handlers throw on
	 * first use and report that throw as a JSON error.
	 */
	protected FullAccessDataManager dm = null;

	public InstanceFeatureForm()
	{
		
	}

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {

		String[] classesToUpdate = null;
		if (paramMap != null && paramMap.containsKey("classesToUpdate"))
			classesToUpdate = paramMap.get("classesToUpdate");

		StringBuffer buf = new StringBuffer();

		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instances.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/halUIUtilities.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instanceFeatures.js\"></script>");

		buf.append("<script type=\"text/javascript\">");
		// Runs once the DOM is ready and points createInstanceFeatureForm at the div appended
		// below, so this selector and that div's id must stay the same.
		buf.append("$(document).ready( function() {");
		buf.append("createInstanceFeatureForm(");
		buf.append("{");
		buf.append("'target' : $('#instanceFeature_container')");
		buf.append("}");
		buf.append(");");
		buf.append("} );");
		buf.append("</script>");

		buf.append("<h2>Create a new instance feature</h2>");
		buf.append("<hr>");
		buf.append("<div id=\"instanceFeature_container\"></div>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// Returns false for every input without reading it.
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap)
	{
		String ret = "";

		// Names must match exactly, case included; any other name, null too, gets plain text
		// rather than JSON.
		if ("createInstanceFeature".equals(name))
			ret = createInstanceFeature(paramMap);
		else if ("addFeaturesToInstanceSet".equals(name))
			ret = addFeaturesToInstanceSet(paramMap);
		else
			ret = "Snippet not found.";

		return ret;
	}

	protected String createInstanceFeature(Map<String, String[]> paramMap)
	{
		JSONObject o = new JSONObject();

		try
		{
			// retrieve feature name
			String featureName = null;
			if (paramMap.containsKey("newFeature_featureName"))
				featureName = paramMap.get("newFeature_featureName")[0];

			// A missing or empty name is rejected, but a name made only of spaces passes.
			if (featureName == null || "".equals(featureName))
				throw new HalUIException("You must specify a name for this feature.");

			// retrieve tag sets
			Set<Set<String>> tagSets = new HashSet<Set<String>>();

			if (paramMap.containsKey("newFeature_numberOfTagSets"))
			{
				Integer numberOfTagSets = null;
				try
				{
					// A non-numeric count such as "abc" is rethrown as a HalUIException with a
					// readable message.
					numberOfTagSets = Integer.parseInt(paramMap.get("newFeature_numberOfTagSets")[0]);
				} catch(Exception e)
				{
					throw new HalUIException("Could not retrieve the number of tag sets.");
				}

				if (numberOfTagSets == null)
					throw new HalUIException("Could not retrieve the number of tag sets.");

				for (int i = 0; i < numberOfTagSets; i++)
				{
					// Indices without a tag field are skipped, so gaps are allowed. A field "b,
					// a,b" gives the sorted set {a, b}, and because tagSets is a HashSet, two
					// fields that yield equal sets count once.
					if (paramMap.containsKey("newFeature_tagSet_"+i+"_tagField"))
					{
						String tagField = paramMap.get("newFeature_tagSet_"+i+"_tagField")[0];
						String[] splitTags = tagField.split(",");
						Set<String> newTagSet = new TreeSet<String>();
						for(String s : splitTags)
							newTagSet.add(s.trim());
						tagSets.add(newTagSet);
					}
				}
				
			}
			
			//parse domain and create object
			CreateAlgorithmForm tempForm = new CreateAlgorithmForm();
			// Reuses CreateAlgorithmForm's domain parsing with the "newFeature_domain_" prefix, so
			// the domain inputs must follow that form's field naming.
			JSONObject domainSpec = tempForm.parseDomain("newFeature_domain_", paramMap);
			Domain domain = tempForm.createDomain(domainSpec);
			
			if (domain == null)
				throw new HalUIException("Some unknown problems creating the specified domain.");
			
			Feature feat = new Feature(featureName,tagSets,domain);
			
			dm.addFeature(feat);
			
			o.accumulate("successful", true);
			
		} catch(Exception e)
		{
			o.accumulate("successful", false);
			// e.toString() gives the exception class name followed by its message.
			o.accumulate("errorMessage", e.toString());
		}

		return o.toString();
	}
	
	protected String addFeaturesToInstanceSet(Map<String, String[]> paramMap)
	{
		JSONObject o = new JSONObject();

		try
		{
			
			InstanceDistribution instanceSet = null;
			if (paramMap.containsKey("addFeature_instanceSetName"))
			{
				String setName = paramMap.get("addFeature_instanceSetName")[0];
				instanceSet = dm.getInstanceDistribution(setName);
			}
			
			// Catches both a missing set-name parameter and a null result from
			// getInstanceDistribution.
			if (instanceSet == null)
				throw new HalUIException("You must specify an instance set.");
			
			List<Pair<String,String>> featureNamesAndValues = new ArrayList<Pair<String,String>>();
			
			if (paramMap.containsKey("addFeature_numberOfFeatures"))
			{
				// A non-numeric count throws NumberFormatException, which the catch below turns
				// into an error reply.
				int numFeatures = Integer.parseInt(paramMap.get("addFeature_numberOfFeatures")[0]);
				for (int i=0; i<numFeatures; i++)
				{
					if (paramMap.containsKey("addFeature_feature_"+i+"_featureName"))
					{
						String featureName = paramMap.get("addFeature_feature_"+i+"_featureName")[0];
						// Only the name key is checked, so an index with a name but no value field
						// throws here and fails the whole request.
						String featureValue = paramMap.get("addFeature_feature_"+i+"_featureValue")[0];
						featureNamesAndValues.add(new Pair<String,String>(featureName,featureValue));
					}
				}
			}
			
			// apply each feature value to the instances checked in the form
			for(Pair<String,String> p : featureNamesAndValues)
			{
				Feature feature = dm.getFeature(p.first());
				String value = p.second();
				
				for(ProblemInstance inst : instanceSet)
				{
					String hash = inst.getHash();
					// An instance counts only when its checkbox, keyed by its hash, has the first
					// value "on", which browsers send for a checked box that has no value
					// attribute. Each instance is saved once per feature, so 2 features and 3
					// checked instances make 6 updateInstanceFeatures calls, and any saved before
					// a later failure stay saved.
					if (paramMap.containsKey("addFeature_instance_"+hash) && "on".equals(paramMap.get("addFeature_instance_"+hash)[0]))
					{
						inst.addFeatureValue(feature, value);
						dm.updateInstanceFeatures(inst);
					}
				}
			}

			o.accumulate("successful", true);
			
		} catch(Exception e)
		{
			o.accumulate("successful", false);
			o.accumulate("errorMessage", e.toString());
		}

		return o.toString();
	}
	

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// Returns this lowercase text for every name; the real snippets are served by
		// buildSnippet.
		return "snippet not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		this.dm = manager;
	}
}
