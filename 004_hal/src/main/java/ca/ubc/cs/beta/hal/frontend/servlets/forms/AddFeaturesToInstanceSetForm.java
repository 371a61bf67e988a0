/*
 * Builds a page that loads two scripts and has addFeaturesToInstanceSetForm render into an empty
 * container once the document is ready. Rendering happens client side and saving goes through
 * another form's snippet, so processForm and both snippet methods here only answer with failure or
 * not found.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.util.Map;

/**
 * The form to give instances of a set values of features; it saves through InstanceFeatureForm's
 * snippet addFeaturesToInstanceSet (hal.instanceFeatures.js).
 */
public class AddFeaturesToInstanceSetForm implements WebFormHelper {

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder();
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/halUIUtilities.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instanceFeatures.js\"></script>");
		buf.append("<script type=\"text/javascript\">");
		// Waits for document ready because the container div is appended after this script, so it
		// does not exist yet when the script is parsed.
		buf.append("$(document).ready( function() { addFeaturesToInstanceSetForm({ 'target' : $('#addFeatures_container') }); } );");
		buf.append("</script>");
		buf.append("<h2>Give instances feature values</h2><hr>");
		buf.append("<div id=\"addFeatures_container\"></div>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		// The name is echoed unescaped here, unlike the other form helpers.
		return "snippet " + name + " not found.";
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	/**
	 * Keeps no data manager, since nothing here reads stored data.
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
	}
}
