package ca.ubc.cs.beta.hal.frontend.util;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.UtilitiesForm;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Labels (ui.properties beside this class) and the pieces of HTML and JSON the forms share.
 */
public final class UIHelper {

	public static final Properties uiProperties = new Properties();
	static {
		try (InputStream in = UIHelper.class.getResourceAsStream("ui.properties")) {
			uiProperties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The commands an execution manager runs, by name, each given as a field of the form.
	 */
	private static final String[] COMMANDS = { AbstractTransformSupportingExecutionManager.JAVA_CMD, AbstractTransformSupportingExecutionManager.JAVA_ARGS,
			"time", "cd", "ls", "echo", "bash", "date", "hostname", "mac", "sha" };

	private UIHelper() {
	}

	private static String esc(Object o) {
		return StringEscapeUtils.escapeHtml(String.valueOf(o));
	}

	/**
	 * @return a select of the execution manager types, named and identified by idAndName
	 */
	public static String getExecutionManagerTypeSelector(String idAndName) {
		StringBuilder buf = new StringBuilder("Execution manager type: <select id=\"" + esc(idAndName) + "\" name=\"" + esc(idAndName) + "\">");
		buf.append("<option value=\"\"></option>");
		String[][] types = { { "LOCAL_EXECUTION", "Local" }, { "SSH_EXECUTION", "SSH" }, { "SGE_EXECUTION", "SGE cluster" }, { "TORQUE_EXECUTION", "TORQUE cluster" } };
		for (String[] t : types) {
			buf.append("<option value=\"" + t[0] + "\">" + t[1] + "</option>");
		}
		return buf.append("</select>").toString();
	}

	/**
	 * @return a select of the stored execution managers, carrying the class that newly created
	 *         ones are added to and the given classes
	 */
	public static String getExecutionManagerSelector(String name, String[] cssClasses, FullAccessDataManager dm) {
		StringBuilder buf = new StringBuilder("<select id=\"" + esc(name) + "\" name=\"" + esc(name) + "\" class=\"" + uiProperties.getProperty("ui_executionManagerSelectClass"));
		for (String c : cssClasses) {
			buf.append(" " + esc(c));
		}
		buf.append("\"><option value=\"\"></option>");
		for (String xm : dm.getExecutionManagerNames()) {
			buf.append("<option value=\"" + esc(xm) + "\">" + esc(xm) + "</option>");
		}
		return buf.append("</select>").toString();
	}

	/**
	 * @return a field <prefix>_<key> for each parameter of the space, holding its default if it has
	 *         one
	 */
	public static String getParameterSettingFields(String prefix, ParameterSpace space) {
		StringBuilder buf = new StringBuilder("<table class=\"results\"><tbody>");
		for (String key : space.keySet()) {
			buf.append("<tr><td>" + esc(key) + "</td><td><input type=\"text\" size=\"25\" name=\"" + esc(prefix + "_" + key) + "\" value=\""
					+ (space.getDefaultValue(key) == null ? "" : esc(space.getDefaultValue(key))) + "\"> " + esc(space.get(key)) + "</td></tr>");
		}
		return buf.append("</tbody></table>").toString();
	}

	/**
	 * @return a field <prefix>_<command> for each command an execution manager runs; one left
	 *         empty keeps the execution manager's default
	 */
	public static String getExecutionManagerCommandFields(String prefix) {
		StringBuilder buf = new StringBuilder("<p>Leave a command empty to keep its default.</p><table class=\"results\"><tbody>");
		for (String c : COMMANDS) {
			buf.append("<tr><td>" + esc(c) + "</td><td><input type=\"text\" size=\"50\" name=\"" + esc(prefix + "_" + c) + "\" value=\"\"></td></tr>");
		}
		return buf.append("</tbody></table>").toString();
	}

	/**
	 * @return the tags of the instances of the stored instance sets, sorted
	 */
	public static List<String> getUserDefinedTags(FullAccessDataManager dm) throws NoSuchRecordException {
		Set<String> tags = new TreeSet<String>();
		for (String set : dm.getInstanceDistributionNames()) {
			for (ProblemInstance instance : dm.getInstanceDistribution(set)) {
				tags.addAll(instance.getTags());
			}
		}
		return new ArrayList<String>(tags);
	}

	public static JSONObject parameterSpaceToUIJSON(ParameterSpace space, AlgorithmImplementation implementation) {
		return parameterSpaceToUIJSON(space, null, implementation);
	}

	/**
	 * @return for each parameter: its description, its domain as UtilitiesForm describes domains,
	 *         and its value in the setting if one is given
	 */
	public static JSONObject parameterSpaceToUIJSON(ParameterSpace space, ParameterSetting setting, AlgorithmImplementation implementation) {
		UtilitiesForm domains = new UtilitiesForm();
		JSONObject o = new JSONObject();
		for (String key : space.keySet()) {
			JSONObject p = new JSONObject();
			p.put("description", implementation.describeSemantics(key));
			p.put("domain", domains.buildDomainJSON(space.get(key)));
			if (setting != null && setting.get(key) != null) {
				p.put("value", String.valueOf(setting.get(key)));
			}
			o.put(key, p);
		}
		return o;
	}

	/**
	 * @param state the fractional part of a run status (see AlgorithmRun.RunStatus)
	 */
	public static String getHumanReadableRunState(double state) {
		long s = Math.round(state * 100);
		if (s < 10) return "created";
		if (s < 20) return "queued";
		if (s < 30) return "running";
		if (s == 30) return "finished";
		if (s == 40) return "timed out";
		if (s == 50) return "terminated";
		if (s == 60) return "failed";
		if (s == 70) return "failed to queue";
		return "finished with an error";
	}
}
