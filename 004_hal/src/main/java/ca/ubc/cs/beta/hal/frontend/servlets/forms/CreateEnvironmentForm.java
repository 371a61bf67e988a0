/*
 * Builds and processes the web form that creates an environment from a name and a stored execution
 * manager, then adds it to the data manager handed in through registerDataManager. buildForm emits
 * the HTML and a script that posts the serialized form to /hal/processForm/createEnvironment. That
 * script closes the form one second after the reply is exactly "Success!". processForm reads the
 * posted fields and adds the environment. The environmentChoice snippet is delegated to a
 * CreateSingleAlgorithmAnalysisForm that shares the same data manager, so dm must be registered
 * before any of these methods runs.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Creates an environment: a name and the execution manager its runs go to, with the data manager
 * of the lab. The snippet environmentChoice is the select of the stored environments.
 */
public class CreateEnvironmentForm implements WebFormHelper {

	/**
	 * Set only by registerDataManager and null until then.
	 */
	protected FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Create a new environment</h2><hr><form id=\"newEnvironment\">");
		buf.append("<div class=\"formElement\">Name: <input type=\"text\" size=\"50\" name=\"environmentName\"></div>");
		buf.append("<div class=\"formElement\">Execution manager: ");
		// The field name given here is the key processForm reads the chosen manager from, so the
		// two must change together.
		buf.append(UIHelper.getExecutionManagerSelector("newEnvironment_executionManagerName", new String[0], dm));
		buf.append("</div><hr><div class=\"center\"><input type=\"button\" value=\"Cancel\" onclick=\"closeForm()\"> <input type=\"button\" id=\"newEnvironment_formSubmit\" value=\"Submit\"> <span id=\"newEnvironment_formProcessingStatus\"></span></div></form>");
		buf.append("<script type=\"text/javascript\">$('#newEnvironment_formSubmit').click( function() {");
		buf.append("$.post('/hal/processForm/createEnvironment', $('#newEnvironment').serialize(), function(data) { $('#newEnvironment_formProcessingStatus').html(data);");
		// Any reply other than the exact text "Success!" stays in the status span and the form
		// stays open.
		buf.append("if (data === 'Success!') { setTimeout(closeForm, 1000); } }, 'html'); } );</script>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		try {
			// A missing field makes get return null and the index throw, which the catch turns
			// into false.
			String name = paramMap.get("environmentName")[0];
			// An empty name is refused before the data manager is touched.
			if ("".equals(name)) {
				return false;
			}
			dm.addEnvironment(new Environment(name, dm.getExecutionManager(paramMap.get("newEnvironment_executionManagerName")[0]), dm));
			return true;
		} catch (Exception e) {
			// The failure is only printed, and the caller sees just false.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		if ("environmentChoice".equals(name)) {
			CreateSingleAlgorithmAnalysisForm form = new CreateSingleAlgorithmAnalysisForm();
			form.registerDataManager(dm);
			// varPrefix must be posted; this method has no catch, so a missing one throws out of
			// it.
			return form.buildEnvironmentChoice(paramMap.get("varPrefix")[0]);
		}
		// The requested name is escaped because it is echoed back into the page.
		return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}
}
