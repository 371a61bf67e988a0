/*
 * Serves only the assignParameters snippet. It looks up an implementation by name and version,
 * picks one of its parameter spaces by parameterSpaceType and has UIHelper render that space's
 * fields under varPrefix. It has no form of its own, so buildForm returns an empty string and
 * processForm returns false.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Form helper whose snippet assignParameters gives a field varPrefix_key, holding its default, for
 * each parameter of an implementation's scenario, configuration or supported instance option
 * space (parameterSpaceType).
 */
public class ParameterSpaceForm implements WebFormHelper {

	protected FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		return "";
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		if (!"assignParameters".equals(name)) {
			return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
		}
		// parameterSpaceType is read outside the try, so a missing one throws out of the method.
		String type = paramMap.get("parameterSpaceType")[0];
		try {
			AlgorithmImplementation impl = dm.getImplementation(paramMap.get("algorithmImplementationName")[0], paramMap.get("algorithmImplementationVersion")[0]);
			ParameterSpace space;
			// Any type other than scenario or configuration selects the supported instance option
			// space, which needs a meta-algorithm implementation; for any other implementation the
			// cast throws and the catch shows the error.
			if ("scenario".equals(type)) {
				space = impl.getScenarioSpace();
			} else if ("configuration".equals(type)) {
				space = impl.getConfigurationSpace();
			} else {
				space = ((MetaAlgorithmImplementation) impl).getSupportedInstanceOptionSpace();
			}
			// The type is escaped because it is echoed into the heading.
			return "<h4>" + StringEscapeUtils.escapeHtml(type) + " parameters</h4>" + UIHelper.getParameterSettingFields(paramMap.get("varPrefix")[0], space);
		} catch (Exception e) {
			// Errors render as an escaped error span in the page instead of failing the request.
			return "<span class=\"error\">" + StringEscapeUtils.escapeHtml(e.toString()) + "</span>";
		}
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
