/*
 * Stub form helper: buildForm returns empty markup and processForm returns false. processSnippet
 * answers launchExperiment and saveExperiment with a JSON failure carrying a HalUIException
 * message, and any other name gets the not-found text.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.HalUIException;

import java.util.Map;

import net.sf.json.JSONObject;

public class Experiment implements WebFormHelper {

	/**
	 * Stored by registerDataManager but not read by any method here.
	 */
	protected FullAccessDataManager dm = null;
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		return "";
	}

	public boolean processForm(Map<String, String[]> paramMap, String arguments) {

		return false;
	}

	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	public String processSnippet(String name, Map<String, String[]> paramMap) {
		//Quick and dirty until we implement the new experiments.
		if ("launchExperiment".equals(name)) {
			JSONObject o = new JSONObject();
			// Both handled names build the same reply, under the key errorMessage as a single
			// string.
			o.accumulate("successful", false);
			o.accumulate("errorMessage", new HalUIException("New experiment code not defined yet!").toString());
			return o.toString();
		}
		
		if ("saveExperiment".equals(name)) {
			JSONObject o = new JSONObject();
			o.accumulate("successful", false);
			o.accumulate("errorMessage", new HalUIException("New experiment code not defined yet!").toString());
			return o.toString();
		}
				
		return "snippet " + name + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}

}
