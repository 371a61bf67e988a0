/*
 * Contract for a web-form helper: it receives a data manager, then builds or processes a whole
 * form or a named snippet from request parameter maps, returning text or success.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.util.Map;

public interface WebFormHelper {

	public void registerDataManager(FullAccessDataManager dm);

	public String buildForm(String arguments, Map<String, String[]> paramMap);
	
	public boolean processForm(Map<String, String[]> params, String arguments);

	public String buildSnippet(String name, Map<String, String[]> params);

	public String processSnippet(String name, Map<String, String[]> params);
}
