/*
 * Shows one select per kind of stored object. On each change, it fetches the export snippet and
 * fills a read-only text area with the chosen object's full spec. buildForm lists the names from
 * the data manager, and buildSnippet looks the object up by kind and name and returns its
 * toFullSpec. The form posts nothing, so processForm always returns false.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Exports stored objects as their specs, which ImportObjectsForm reads back: the snippet export
 * (kind, name) gives the spec of one instance set, execution manager, environment or metric.
 */
public class ExportObjectsForm implements WebFormHelper {

	protected FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Export objects</h2><hr><form id=\"exportObjects\">");
		// The kind strings double as select names, which the script sends as kind, so they must
		// match the branches in buildSnippet.
		kind(buf, "instanceSet", "Instance set", dm.getInstanceDistributionNames());
		kind(buf, "executionManager", "Execution manager", dm.getExecutionManagerNames());
		kind(buf, "environment", "Environment", dm.getEnvironmentNames());
		kind(buf, "metric", "Metric", dm.getMetricNames());
		buf.append("</form><textarea id=\"exportObjects_spec\" rows=\"12\" cols=\"100\" readonly></textarea>");
		buf.append("<div class=\"center\"><input type=\"button\" value=\"Close\" onclick=\"closeForm()\"></div>");
		buf.append("<script type=\"text/javascript\">$('#exportObjects select').change( function() {");
		// The 'text' reply type puts the spec, or the error text, into the text area unchanged.
		buf.append("$.get('/hal/getFormSnippet/exportObjects/export', { 'kind' : $(this).attr('name'), 'name' : $(this).val() }, function(spec) { $('#exportObjects_spec').val(spec); }, 'text');");
		buf.append("} );</script>");
		return buf.toString();
	}

	/**
	 * Appends one labelled select whose first option is empty; each name is escaped both as the
	 * value and as the label.
	 */
	private static void kind(StringBuilder buf, String kind, String label, List<String> names) {
		buf.append("<div class=\"formElement\">" + label + ": <select name=\"" + kind + "\"><option value=\"\"></option>");
		for (String n : names) {
			buf.append("<option value=\"" + StringEscapeUtils.escapeHtml(n) + "\">" + StringEscapeUtils.escapeHtml(n) + "</option>");
		}
		buf.append("</select></div>");
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		if (!"export".equals(name)) {
			return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
		}
		// A missing kind or name throws here, before the try, and so out of the method.
		String kind = paramMap.get("kind")[0];
		String objectName = paramMap.get("name")[0];
		try {
			JsonSerializable o;
			// Any kind other than the first three, including the empty first option, falls through
			// to the metric lookup.
			if ("instanceSet".equals(kind)) {
				o = dm.getInstanceDistribution(objectName);
			} else if ("executionManager".equals(kind)) {
				o = dm.getExecutionManager(objectName);
			} else if ("environment".equals(kind)) {
				o = dm.getEnvironment(objectName);
			} else {
				o = dm.getMetric(objectName);
			}
			return o.toFullSpec();
		} catch (Exception e) {
			// A failure comes back as the exception text in place of a spec, so the user sees it
			// in the text area.
			return e.toString();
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
