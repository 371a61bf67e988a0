/*
 * Turns web form input into stored algorithms and parameter domains. buildForm renders a name
 * field and a spec textarea, and its script posts them to processForm. processForm parses the spec
 * into an external implementation and stores it, an algorithm with the user's name, and the
 * default configuration, tolerating records that already exist. The algorithmInput snippet builds
 * a select of stored algorithms compatible with an instance distribution's tags and wires
 * client-side loading of the configuration and scenario choices. parseDomain collects prefixed
 * domain fields into JSON, and createDomain maps that JSON to a concrete Domain by its type. Only
 * processForm and algorithmInput use the data manager set by registerDataManager.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.BooleanDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.CategoricalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.FileDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.StringDomain;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Form helper for algorithms: the form stores an algorithm with its implementation and parameter
 * space, the snippet algorithmInput lets a form choose a stored algorithm that suits an instance
 * set, and parseDomain/createDomain read a domain from form fields, in the terms
 * UtilitiesForm.buildDomainJSON describes domains with.
 */
public class CreateAlgorithmForm implements WebFormHelper {

	/**
	 * The fields of a domain, each named prefix + key.
	 */
	private static final String[] DOMAIN_KEYS = { "type", "lowerBound", "upperBound", "isLowerBoundOpen", "isUpperBoundOpen", "transformation",
			"values", "regex", "isInverted", "filePathRestrictions", "defaultValue" };

	/**
	 * Set by registerDataManager; used by processForm, buildAlgorithmInput and algorithmSelect.
	 */
	protected FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Create a new algorithm</h2><hr><form id=\"createAlgorithm\">");
		// The field names carry the createAlgorithm_ prefix, which processForm reads back.
		buf.append("<div class=\"formElement\">Algorithm name: <input type=\"text\" size=\"40\" name=\"createAlgorithm_algorithmName\"></div>");
		buf.append("<div class=\"formElement\">Implementation: the program, how it is called, its parameters (the parameter space) and outputs, as a spec:<br>");
		buf.append("<textarea name=\"createAlgorithm_implementationSpec\" rows=\"14\" cols=\"100\" placeholder=\"");
		// The example spec is HTML-escaped so its quotes and newlines cannot break out of the
		// placeholder attribute.
		buf.append(StringEscapeUtils.escapeHtml("{'name':'solver', 'version':'1.0', 'command':'java', 'path':'.', 'tags':[['sat']],\n 'inputFormat':{'callstring':['-jar solver.jar $instance$ -t $time$']},\n"
				+ " 'inputs':{'instance':{'semantics':'INSTANCE_FILE'}, 'time':{'domain':'Real[0, 10]', 'default':1}},\n 'outputFormat':{'stdout':['result $q$']}, 'outputs':{'q':{'semantics':'SOLUTION_QUALITY'}}}"));
		buf.append("\"></textarea></div>");
		buf.append("<hr><div class=\"center\"><input type=\"button\" value=\"Cancel\" onclick=\"closeForm()\"> <input type=\"button\" id=\"createAlgorithm_formSubmit\" value=\"Submit\"> <span id=\"createAlgorithm_formProcessingStatus\"></span></div></form>");
		buf.append("<script type=\"text/javascript\">$('#createAlgorithm_formSubmit').click( function() {");
		// Posts the serialised form to processForm/createAlgorithm and shows the reply. Only a
		// reply of exactly 'Success!' closes the form, after one second.
		buf.append("$.post('/hal/processForm/createAlgorithm', $('#createAlgorithm').serialize(), function(data) { $('#createAlgorithm_formProcessingStatus').html(data);");
		buf.append("if (data === 'Success!') { setTimeout(closeForm, 1000); } }, 'html'); } );</script>");
		return buf.toString();
	}

	/**
	 * Stores the implementation the spec describes (unless it is stored already) and an algorithm
	 * of it under the given name, whose configuration ranges over the implementation's parameter
	 * space; the space's default setting is stored as the implementation's configuration "default",
	 * which the analysis forms offer.
	 */
	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// A missing field reads as empty, and both values are trimmed before use.
		String name = paramMap.containsKey("createAlgorithm_algorithmName") ? paramMap.get("createAlgorithm_algorithmName")[0].trim() : "";
		String spec = paramMap.containsKey("createAlgorithm_implementationSpec") ? paramMap.get("createAlgorithm_implementationSpec")[0].trim() : "";
		// If either field is blank, it returns false without touching the store.
		if (name.length() == 0 || spec.length() == 0) {
			return false;
		}
		try {
			// A spec that fails to parse throws, and the outer catch turns that into false.
			ExternalAlgorithmImplementation impl = ExternalAlgorithmImplementation.fromSpec(spec);
			try {
				// RecordExistsException means an equal implementation is already stored; it is
				// ignored so the algorithm can still be added to it.
				dm.addImplementation(impl);
			} catch (RecordExistsException e) {
				// another algorithm of a stored implementation
			}
			ParameterizedAlgorithm alg = new ParameterizedAlgorithm(name, impl);
			// Unlike the two adds around it, a failure here is not caught locally, so the outer
			// catch returns false while the implementation added above stays stored.
			dm.addAlgorithm(alg);
			try {
				// Stores the algorithm's configuration under the implementation's name and version
				// with the label default; an existing one is kept as it is.
				dm.addConfiguration(alg.getConfiguration(), impl.getName(), impl.getVersion(), "default");
			} catch (RecordExistsException e) {
				// the implementation's default setting, stored with another of its algorithms
			}
			return true;
		} catch (Exception e) {
			// Every failure is printed to stderr and reported as false.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		if ("algorithmInput".equals(name)) {
			// instanceDistributionName and varPrefix are read directly, while classesToUpdate may
			// be absent and then arrives as null. The scenario choice shows only when
			// showScenarioChoice is exactly "true".
			return buildAlgorithmInput(paramMap.get("instanceDistributionName")[0], paramMap.get("classesToUpdate"), paramMap.get("varPrefix")[0],
					paramMap.containsKey("showScenarioChoice") && "true".equals(paramMap.get("showScenarioChoice")[0]));
		}
		return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
	}

	/**
	 * A select of the stored algorithms whose implementations suit the instance set, named
	 * prefix_algorithmName, and the field prefix_algorithmImplementationName ("name_xXxversionxXx_version")
	 * it sets. Choosing one loads its configuration choice, and its scenario choice if asked, from
	 * createSingleAlgorithmAnalysis under prefix_configuration and prefix_scenario.
	 */
	protected String buildAlgorithmInput(String instanceDistributionName, String[] classesToUpdate, String prefix, boolean showScenarioChoice) {
		String p = StringEscapeUtils.escapeHtml(prefix);
		// The prefix is escaped twice: p goes into HTML ids and names, and js goes into JavaScript
		// string literals and selectors inside the script.
		String js = StringEscapeUtils.escapeJavaScript(prefix);
		StringBuilder buf = new StringBuilder();
		try {
			InstanceDistribution dist = dm.getInstanceDistribution(instanceDistributionName);
			// Lists implementations compatible with the distribution's common tags. Any lookup
			// failure returns an error span instead of a partial form.
			List<Pair<String, String>> implementations = dm.getCompatibleImplementationNameVersions(dist.getCommonTags());
			buf.append(algorithmSelect(prefix, classesToUpdate, implementations));
		} catch (Exception e) {
			return "<span class=\"error\">" + StringEscapeUtils.escapeHtml(e.toString()) + "</span>";
		}
		// Empty containers that the change handler below loads into.
		buf.append("<div id=\"" + p + "_scenario\"></div><div id=\"" + p + "_configuration\"></div>");
		buf.append("<script type=\"text/javascript\">$('#" + js + "_algorithmName').change( function() {");
		// The chosen option's data-name and data-version attributes, set by algorithmSelect, plus
		// the algorithm name form the arguments of both loads.
		buf.append("var o = $(this).find('option:selected'); var args = { 'algorithmImplementationName' : o.attr('data-name'), 'algorithmImplementationVersion' : o.attr('data-version'), 'algorithmName' : $(this).val() };");
		// The hidden field gets name_xXxversionxXx_version; for example, solver and 1.0 give
		// solver_xXxversionxXx_1.0.
		buf.append("$('#" + js + "_algorithmImplementationName').val(o.attr('data-name') + '_xXxversionxXx_' + o.attr('data-version'));");
		if (showScenarioChoice) {
			buf.append("$('#" + js + "_scenario').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/scenarioChoice', $.extend({ 'varPrefix' : '" + js + "_scenario' }, args));");
		}
		// The configuration choice always loads, and each load gets its own varPrefix so the
		// nested fields' names do not collide.
		buf.append("$('#" + js + "_configuration').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/configurationChoice', $.extend({ 'varPrefix' : '" + js + "_configuration' }, args));");
		buf.append("} );</script>");
		return buf.toString();
	}

	private String algorithmSelect(String prefix, String[] classesToUpdate, List<Pair<String, String>> implementations) throws NoSuchRecordException {
		String p = StringEscapeUtils.escapeHtml(prefix);
		StringBuilder buf = new StringBuilder();
		buf.append("<h4>Target algorithm</h4>");
		buf.append("<input type=\"hidden\" id=\"" + p + "_algorithmImplementationName\" name=\"" + p + "_algorithmImplementationName\" class=\"");
		// Each class name is escaped and followed by a space, so the hidden field carries all of
		// them as CSS classes.
		if (classesToUpdate != null) {
			for (String c : classesToUpdate) {
				buf.append(StringEscapeUtils.escapeHtml(c) + " ");
			}
		}
		// The leading empty option means nothing is chosen at first, so the first real pick fires
		// the change handler.
		buf.append("\">Algorithm: <select id=\"" + p + "_algorithmName\" name=\"" + p + "_algorithmName\"><option value=\"\"></option>");
		for (Pair<String, String> impl : implementations) {
			// Adds one option for each algorithm of each compatible implementation, labelled with
			// the implementation's name and version.
			for (String alg : dm.getAlgorithmNames(impl.first(), impl.second())) {
				buf.append("<option value=\"" + StringEscapeUtils.escapeHtml(alg) + "\" data-name=\"" + StringEscapeUtils.escapeHtml(impl.first())
						+ "\" data-version=\"" + StringEscapeUtils.escapeHtml(impl.second()) + "\">" + StringEscapeUtils.escapeHtml(alg) + " ("
						+ StringEscapeUtils.escapeHtml(impl.first() + " " + impl.second()) + ")</option>");
			}
		}
		return buf.append("</select>").toString();
	}

	/**
	 * Reads the domain fields prefix + key (type, bounds, values, ...) that are given and not
	 * empty; values is a comma-separated list.
	 */
	public JSONObject parseDomain(String prefix, Map<String, String[]> paramMap) {
		JSONObject o = new JSONObject();
		for (String key : DOMAIN_KEYS) {
			String[] v = paramMap.get(prefix + key);
			// Only the first value of each field is read. A missing or blank field is skipped, so
			// the key stays absent and createDomain's has and opt checks treat it as unset.
			if (v == null || v[0].trim().length() == 0) {
				continue;
			}
			if ("values".equals(key)) {
				List<String> values = new ArrayList<String>();
				// For example, "a, b ,c" gives ["a","b","c"]; there is no quoting, so a value
				// cannot itself hold a comma.
				for (String s : v[0].split(",")) {
					values.add(s.trim());
				}
				o.put(key, JSONArray.fromObject(values));
			} else {
				o.put(key, v[0].trim());
			}
		}
		return o;
	}

	/**
	 * @return the domain a parsed spec describes, or null for an unknown type
	 */
	public Domain createDomain(JSONObject spec) {
		String type = spec.optString("type");
		Object dflt = spec.opt("defaultValue");
		NumericalDomain.Scale scale = NumericalDomain.Scale.LINEAR;
		// The scale stays LINEAR unless the transformation is exactly LOG or EXP; any other text
		// is ignored.
		if ("LOG".equals(spec.optString("transformation")) || "EXP".equals(spec.optString("transformation"))) {
			scale = NumericalDomain.Scale.valueOf(spec.getString("transformation"));
		}
		if ("REAL_INTERVAL".equals(type)) {
			// The open flags default to false through optBoolean, and the default is parsed as a
			// double, for example "0.5".
			return new RealDomain(bound(spec, "lowerBound"), bound(spec, "upperBound"), spec.optBoolean("isLowerBoundOpen"), spec.optBoolean("isUpperBoundOpen"),
					scale, dflt == null ? null : Double.valueOf(dflt.toString()));
		} else if ("INTEGER_INTERVAL".equals(type)) {
			Double lb = bound(spec, "lowerBound"), ub = bound(spec, "upperBound");
			// The bounds are truncated by longValue, for example 2.9 becomes 2. The default must
			// be an integer literal, since Long.valueOf rejects "3.0".
			return new IntegerDomain(lb == null ? null : lb.longValue(), ub == null ? null : ub.longValue(), scale, dflt == null ? null : Long.valueOf(dflt.toString()));
		} else if ("BOOLEAN".equals(type)) {
			Boolean d = dflt == null ? null : Boolean.valueOf(dflt.toString());
			// With a regex given, the matching constructor is used and isInverted defaults to
			// false; without one, only the default is set.
			return spec.has("regex") ? new BooleanDomain(d, spec.getString("regex"), spec.optBoolean("isInverted")) : new BooleanDomain(d);
		} else if ("STRING".equals(type)) {
			return new StringDomain(spec.has("regex") ? spec.getString("regex") : null, dflt == null ? null : dflt.toString());
		} else if ("CATEGORICAL".equals(type)) {
			// The values field is required here, since getJSONArray throws when it is absent.
			return new CategoricalDomain(spec.getJSONArray("values"), dflt);
		} else if ("FILE".equals(type)) {
			// The restriction defaults to ANY, and a name that is not a Restriction constant makes
			// valueOf throw.
			return new FileDomain(FileDomain.Restriction.valueOf(spec.optString("filePathRestrictions", "ANY")), dflt == null ? null : dflt.toString());
		}
		// Reached for a missing or unrecognised type.
		return null;
	}

	/**
	 * @return the bound, null where none is given or it is infinite
	 */
	private static Double bound(JSONObject spec, String key) {
		if (!spec.has(key)) {
			return null;
		}
		// A value that does not parse as a number throws NumberFormatException.
		Double d = Double.valueOf(spec.getString(key));
		// "Infinity" or "-Infinity" parse to infinite values and give null, which means unbounded
		// on that side.
		return d.isInfinite() ? null : d;
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// No snippet here accepts submissions, so every name gets the not-found text.
		return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		// Must be called before processForm or the algorithmInput snippet, both of which use dm.
		dm = manager;
	}
}
