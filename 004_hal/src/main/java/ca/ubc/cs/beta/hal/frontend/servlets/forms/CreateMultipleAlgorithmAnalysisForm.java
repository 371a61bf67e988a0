/*
 * Builds and processes the form for an experiment that runs a meta-algorithm procedure over
 * several algorithms, one instance set, a metric and an environment. Every field name and element
 * id starts with prefix and an underscore. Subclasses change prefix, compatibilityFilter and title
 * to reuse the whole form. The form posts to /hal/processForm/ plus prefix, so prefix also serves
 * as the form name the servlet looks up. The page script fills the meta-algorithm, metric and
 * environment parts through the loaded scripts and reloads the algorithm checkboxes whenever an
 * instance set is picked. processForm reads the fields through param and setting, builds the
 * problem instance and queues the run request on the chosen environment.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The form of an experiment on several algorithms: a procedure of the kind named by the
 * compatibility filter, an instance set, the algorithms, a metric and an environment. Its fields
 * are named prefix_...; processForm queues the procedure's run on the environment.
 */
public class CreateMultipleAlgorithmAnalysisForm implements WebFormHelper {

	/**
	 * Set by registerDataManager; every lookup in processForm goes through it.
	 */
	protected FullAccessDataManager dm = null;
	/**
	 * Prefix of every field name and element id, and the form name in the post URL; subclasses
	 * overwrite it in their constructor.
	 */
	protected String prefix = "createMultipleAlgorithmAnalysis";
	/**
	 * Handed to the page's metaAlgorithmChoice call as its filter argument.
	 */
	protected String compatibilityFilter = "MultipleAlgorithmAnalysis";
	protected String title = "Compare the performance of several algorithms";

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		String p = prefix;
		StringBuilder buf = new StringBuilder();
		// These scripts supply metaAlgorithmChoice, metricChoice and environmentChoice, which the
		// inline script below calls, so they are loaded first.
		for (String js : new String[] { "hal.domain.js", "hal.parameterSpace.js", "hal.metaalgorithm.js", "hal.metric.js", "hal.environment.js" }) {
			buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/" + js + "\"></script>");
		}
		buf.append("<h2>" + title + "</h2><hr><form id=\"" + p + "\">");
		buf.append("<div class=\"formElement\">Experiment name: <input type=\"text\" size=\"50\" name=\"" + p + "_experimentName\"></div>");
		buf.append("<div class=\"formElement\" id=\"" + p + "_metaAlgorithm\"></div><div class=\"formElement\" id=\"" + p + "_spaces\"></div>");
		buf.append("<div class=\"formElement\" id=\"" + p + "_instanceSet\"></div><div class=\"formElement\" id=\"" + p + "_algorithms\"></div>");
		buf.append("<div class=\"formElement\" id=\"" + p + "_metric\"></div><div class=\"formElement\" id=\"" + p + "_environment\"></div>");
		buf.append("<hr><div class=\"center\"><input type=\"button\" value=\"Cancel\" onclick=\"closeForm()\"> <input type=\"button\" id=\"" + p
				+ "_formSubmit\" value=\"Run experiment\"> <span id=\"" + p + "_formProcessingStatus\"></span></div></form>");
		buf.append("<script type=\"text/javascript\">");
		// The chosen procedure must post as prefix_metaAlgorithmPluginName and its parameters as
		// prefix_<space>_<key>_value, because those are the names processForm reads.
		buf.append("metaAlgorithmChoice($('#" + p + "_metaAlgorithm'), $('#" + p + "_spaces'), '" + p + "', '" + compatibilityFilter + "');");
		// These names match the metricName and environmentName keys that processForm reads through
		// param.
		buf.append("metricChoice($('#" + p + "_metric'), '" + p + "_metricName'); environmentChoice($('#" + p + "_environment'), '" + p + "_environmentName');");
		buf.append("$.getJSON('/hal/getFormSnippet/utilities/getDefinedInstanceSets', function(reply) {");
		buf.append("$('#" + p + "_instanceSet').html('Instance set: ' + selectField('" + p + "_instanceDistributionName', reply.result.instanceSets));");
		buf.append("$('#" + p + "_instanceSet select').change( function() {");
		// Every change of instance set fetches the compatible algorithms again and replaces the
		// checkboxes, so earlier ticks are lost.
		buf.append("$.getJSON('/hal/getFormSnippet/utilities/getCompatibleAlgorithms', { 'instanceSet' : $(this).val() }, function(r) { var html = 'Algorithms: ';");
		// An unsuccessful reply gives no checkboxes. All checkboxes share the name
		// prefix_algorithm, so the ticked ones post as several values of one key.
		buf.append("$.each(r.successful ? r.result.compatibleAlgorithms : [], function(i, a) { html += '<label><input type=\"checkbox\" name=\"" + p
				+ "_algorithm\" value=\"' + escapeHtml(a.algorithmName) + '\"> ' + escapeHtml(a.algorithmName) + '</label> '; });");
		buf.append("$('#" + p + "_algorithms').html(html); } ); } ); } );");
		buf.append("$('#" + p + "_formSubmit').click( function() { $('#" + p + "_formProcessingStatus').html('Processing...');");
		buf.append("$.post('/hal/processForm/" + p + "', $('#" + p + "').serialize(), function(data) { $('#" + p + "_formProcessingStatus').html(data);");
		buf.append("if (data === 'Success!') { setTimeout(closeForm, 1000); } }, 'html'); } );");
		buf.append("</script>");
		return buf.toString();
	}

	/**
	 * Returns the first value of prefix_name and throws if it is absent or empty, so a required
	 * field never yields an empty string; with the default prefix, "metricName" reads
	 * createMultipleAlgorithmAnalysis_metricName.
	 */
	private String param(Map<String, String[]> paramMap, String name) {
		String[] v = paramMap.get(prefix + "_" + name);
		if (v == null || v[0].length() == 0) {
			throw new IllegalArgumentException("No " + name + " given");
		}
		return v[0];
	}

	/**
	 * @return the values of the fields <prefix>_<space>_<key>_value, cast to the space
	 */
	private ParameterSettingBuilder setting(Map<String, String[]> paramMap, String space, ParameterSpace s) {
		ParameterSettingBuilder b = new ParameterSettingBuilder();
		b.addSemantics(s.getSemantics());
		// Every key of the space needs a posted non-empty value; one missing field throws through
		// param and fails the whole form.
		for (String key : s.keySet()) {
			b.put(key, param(paramMap, space + "_" + key + "_value"));
		}
		return s.cast(b);
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		try {
			String name = param(paramMap, "experimentName");
			// The field holds name and version joined by _xXxversionxXx_; "foo_xXxversionxXx_1.2"
			// gives "foo" and "1.2", and with no separator the version is empty.
			String[] id = param(paramMap, "metaAlgorithmPluginName").split("_xXxversionxXx_");
			// If the implementation is not a meta-algorithm, the cast throws and the catch turns
			// it into false.
			MetaAlgorithmImplementation impl = (MetaAlgorithmImplementation) dm.getImplementation(id[0], id.length > 1 ? id[1] : "");
			ParameterizedAlgorithm ma = impl.getDefaultParameterizedAlgorithm();
			// Configuration and scenario are read from separate field groups, configurationSpace
			// and scenarioSpace, under the same prefix.
			ma.updateConfiguration(setting(paramMap, "configurationSpace", ma.getConfigurationSpace()).build(), true);
			ma.updateScenario(setting(paramMap, "scenarioSpace", ma.getScenarioSpace()).build(), true);
			List<ParameterlessAlgorithm> algorithms = new ArrayList<ParameterlessAlgorithm>();
			// If no algorithm is ticked, get returns null and the loop throws, which ends in
			// false.
			for (String algorithmName : paramMap.get(prefix + "_algorithm")) {
				Algorithm a = dm.getAlgorithm(algorithmName);
				// Parameterized algorithms are reduced to their parameterless form so the list
				// holds one type; any other algorithm must already be parameterless, or the cast
				// throws.
				algorithms.add(a instanceof ParameterizedAlgorithm ? ((ParameterizedAlgorithm) a).getParameterlessAlgorithm() : (ParameterlessAlgorithm) a);
			}
			// The experiment name also names the problem instance.
			MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(new ParameterlessAlgorithmList(algorithms),
					dm.getInstanceDistribution(param(paramMap, "instanceDistributionName")), dm.getMetric(param(paramMap, "metricName")), name);
			// Instance options are read against the implementation's supported space, not against
			// a space of ma.
			inst.setOptions(setting(paramMap, "supportedInstanceOptionSpace", impl.getSupportedInstanceOptionSpace()).build());
			ma.setProblemInstance(inst);
			// Obtained only after the configuration, scenario and problem instance are all set on
			// ma.
			AlgorithmRunRequest request = ma.getAlgorithmRunRequest();
			request.setName(name);
			// Queuing is the last step, so a failure anywhere earlier queues nothing.
			dm.getEnvironment(param(paramMap, "environmentName")).queueRun(request);
			return true;
		} catch (Exception e) {
			// The failure is only printed, and the caller sees just false.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}
}
