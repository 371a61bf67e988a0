/*
 * Generates the HTML and embedded jQuery for a web form that sets up a single-algorithm analysis
 * experiment, and turns the posted fields into a queued algorithm run. buildForm emits a page
 * skeleton whose empty divs are later filled by AJAX calls to getFormSnippet endpoints; some of
 * these are served by buildSnippet here. processForm reads the posted fields and uses the data
 * manager to resolve the meta-algorithm implementation, target algorithm, instance distribution,
 * metric and environment, then queues a run request. Every data lookup goes through the dm field,
 * so registerDataManager must be called first. An implementation name and its version travel
 * together in one option value joined by "_xXxversionxXx_", and a regex splits them apart again.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the four WebFormHelper entry points (buildForm, processForm, buildSnippet,
 * processSnippet). Its only state is the data manager it is given.
 */
public class CreateSingleAlgorithmAnalysisForm implements WebFormHelper
{

	/**
	 * Stays null until registerDataManager runs; every builder and processForm dereferences it, so
	 * any earlier call ends in a NullPointerException.
	 */
	protected FullAccessDataManager dm = null;
	
	/**
	 * Returns a single HTML string: a script block that wires the buttons and the initial snippet
	 * loads, followed by the form itself. Neither argument is read.
	 */
	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("<script type=\"text/javascript\">\n");
		
		// On document ready
		buf.append("$(document).ready( function() {\n");
			// On cancel
			buf.append("$('#createSingleAlgorithmAnalysis_formCancel').click( function() {");
				// Forms can be stacked under #formParent. When more than one is present, removing
				// the last one reveals the form beneath it; when this is the only form, cancel
				// goes back to the dashboard root.
				buf.append("if ($('#formParent').children().size() > 1) {");
					buf.append("$('#formParent').children().last().slideUp();");
					buf.append("$('#formParent').children().last().remove();");
					buf.append("$('#formParent').children().last().slideDown();");
				buf.append("} else {");
					buf.append("window.location.href = '/hal/';");
				buf.append("}");
			buf.append("} );");
			
			// On submit
			buf.append("$('#createSingleAlgorithmAnalysis_formSubmit').click( function() {\n");
				// The button is disabled while the post is in flight, which blocks double
				// submission; the response callback re-enables it.
				buf.append("$('#createSingleAlgorithmAnalysis_formSubmit').attr('disabled', true);\n");
				buf.append("$('#createSingleAlgorithmAnalysis_formProcessingStatus').html('Processing...');\n");
				// The whole form is serialized and posted to the processing endpoint, and whatever
				// text comes back is shown in the status span.
				buf.append("$.post('/hal/processForm/createSingleAlgorithmAnalysis', $('#createSingleAlgorithmAnalysis').serialize(), function(data) {\n");
					buf.append("$('#createSingleAlgorithmAnalysis_formProcessingStatus').html(data);\n");
					buf.append("$('#createSingleAlgorithmAnalysis_formSubmit').attr('disabled', 'false');\n");
					buf.append("$('#createSingleAlgorithmAnalysis_formSubmit').removeAttr('disabled');\n");
					// The form closes only when the response is exactly 'Success!'. Any other text
					// leaves the form open with that text displayed, so the user can correct it
					// and resubmit.
					buf.append("if (data === 'Success!') {");
					    buf.append("if ($('#formParent').children().size() > 1) {\n");
						buf.append("$('#formParent').children().last().slideUp();\n");
						buf.append("$('#formParent').children().last().remove();\n");
						buf.append("$('#formParent').children().last().slideDown();\n");
					    buf.append("} else if (data === 'Success!') {");
					        // We're on the dashboard.  Just reload the page.
						buf.append("setTimeout(\"window.location.href = '/hal/'\", 1000);");
					    buf.append("}");
					buf.append("}");
				buf.append("}, 'html'");
				buf.append(");");
			buf.append("} );");
			
			// Initial choice loading.
			buf.append("$('#createSingleAlgorithmAnalysis_metricChoice').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/metricChoice', { 'varPrefix' : 'createSingleAlgorithmAnalysis'} );");
			// The trailing .change() fires the handler once at page ready, so the parameter
			// section for the initially selected procedure loads without any user action. The
			// value sent still carries the version marker, and buildExperimentParameterChoice
			// splits it.
			buf.append("$('#createSingleAlgorithmAnalysis_maProcedureName').change( function() { $('#createSingleAlgorithmAnalysis_experimentParameterChoice').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/experimentParameterChoice', { 'maProcedureName' : $('#createSingleAlgorithmAnalysis_maProcedureName').val(), 'varPrefix' : 'createSingleAlgorithmAnalysis' }); } ).change();");
			// The environment select comes from the environment form's snippet. classesToUpdate
			// names createSingleAlgorithmAnalysis_environmentName, the key processForm expects.
			buf.append("$('#createSingleAlgorithmAnalysis_environmentChoice').load('/hal/getFormSnippet/createEnvironment/environmentChoice', { 'classesToUpdate' : 'createSingleAlgorithmAnalysis_environmentName', 'varPrefix' : 'createSingleAlgorithmAnalysis' });");
		buf.append("} );\n");
		buf.append("</script>\n");
		
		// Header.
		buf.append("<h2>");
		// Labels come from UIHelper.uiProperties. A missing key gives null, which
		// StringBuffer.append writes out as the text "null".
		buf.append(UIHelper.uiProperties.getProperty("ui_singleAlgorithmAnalysis_formTitle"));
		buf.append("</h2>");
		buf.append("<hr>");
		buf.append("<form id=\"createSingleAlgorithmAnalysis\">");
		
		// Form content; all form elements nested here.
		buf.append("<div id=\"createSingleAlgorithmAnalysis_FormContent\">\n");
		
		// Experiment name
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_experiment\">\n");
		buf.append(UIHelper.uiProperties.getProperty("ui_experimentNameField"));
		buf.append(": <span><input name=\"createSingleAlgorithmAnalysis_experimentName\" id=\"createSingleAlgorithmAnalysis_experimentName\" type=\"text\" size=\"50\" ></span>\n");
		buf.append("</div>\n");
		
		// Meta-algorithm choice
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_maProcedureChoice\">");
		// Each pair is an implementation name and its version, limited to implementations
		// compatible with SingleAlgorithmAnalysis.
		List<Pair<String, String>> compatibleImplementations = dm.getCompatibleAlgorithmImplementations("SingleAlgorithmAnalysis");
		
		buf.append(UIHelper.uiProperties.getProperty("ui_singleAlgorithmAnalysisProcedureNameField"));
		buf.append(": <select id=\"createSingleAlgorithmAnalysis_maProcedureName\" name=\"createSingleAlgorithmAnalysis_maProcedureName\">");
		for (Pair<String, String> implementation : compatibleImplementations) {
			// The option value packs name and version into one string. Name "Foo" with version
			// "1.0" becomes "Foo_xXxversionxXx_1.0", and processForm splits it back apart. The
			// visible label adds " (1.0)" only when the version is non-empty.
			buf.append("<option value=\"");
			buf.append(implementation.first());
			buf.append("_xXxversionxXx_");
			buf.append(implementation.second());
			buf.append("\">");
			buf.append(implementation.first());
			if (!"".equals(implementation.second())) {
				buf.append(" (");
				buf.append(implementation.second());
				buf.append(")");
			}
			buf.append("</option>");
		}
		buf.append("</select>");
		buf.append("</div>");

		
		// Instance Distribution choice/creation
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_instanceDistributionChoice\">");
			buf.append("<script type=\"text/javascript\">");
			buf.append("$(document).ready( function() {");
			
			// Changing the instance distribution reloads the target algorithm chooser with
			// varPrefix createSingleAlgorithmAnalysis_targetAlgorithm1. That prefix is what gives
			// processForm its ..._targetAlgorithm1_algorithmImplementationName and
			// ..._algorithmName keys.
			buf.append("$('#createSingleAlgorithmAnalysis_instanceDist1_instanceDistributionName').change( function() {");
			buf.append("$('#createSingleAlgorithmAnalysis_targetAlgorithmChoice').load('/hal/getFormSnippet/createAlgorithm/algorithmInput', { 'instanceDistributionName' : $('#createSingleAlgorithmAnalysis_instanceDist1_instanceDistributionName').val(), 'classesToUpdate' : 'createSingleAlgorithmAnalysis_targetAlgorithm1_algorithmImplementationName', 'varPrefix' : 'createSingleAlgorithmAnalysis_targetAlgorithm1', 'showScenarioChoice' : 'false' });");
			buf.append("} );");
			
			buf.append("} );");
			buf.append("</script>");
		
			
			buf.append("<div id=\"createSingleAlgorithmAnalysis_targets\">");
			// Reuses the instance distribution form's input builder under the prefix
			// ..._instanceDist1. It receives the same data manager before use, because it queries
			// data too. The class-to-update argument names the select that the change handler
			// above listens on.
			CreateInstanceDistributionForm instanceDistributionForm = new CreateInstanceDistributionForm();
			instanceDistributionForm.registerDataManager(dm);
			buf.append(instanceDistributionForm.buildInstanceDistributionInput("createSingleAlgorithmAnalysis_instanceDist1", new String[] {"createSingleAlgorithmAnalysis_instanceDist1_instanceDistributionName"}));
			buf.append("</div>");
			
		// Left empty here; the change handler above fills it once a distribution is chosen.
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_targetAlgorithmChoice\">");
		buf.append("</div>");
		
		
		
		
		// These two lines close the instance distribution section and then the form content div.
		// As a result, the target algorithm placeholder sits inside the instance distribution
		// section.
		buf.append("</div>");
		buf.append("</div>");
		
		// Meta-Algorithm Parameters
		buf.append("<div id=\"createSingleAlgorithmAnalysis_metaParameters\">");
		buf.append("<hr>");
		buf.append("<h3>");
		buf.append(UIHelper.uiProperties.getProperty("ui_metaAlgorithmParametersTitle"));
		buf.append("</h3>");
		
		// Experiment Parameter Choice/Creation
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_experimentParameterChoice\">");
		buf.append("</div>");

		// Metric Choice/Creation
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_metricChoice\">");
		buf.append("</div>");
		
		buf.append("</div>");

		
		buf.append("<hr>");

		// Environment Choice
		buf.append("<div class=\"formElement\" id=\"createSingleAlgorithmAnalysis_environmentChoice\">");
		buf.append("</div>");

		

		buf.append("<hr>");
		
		
		// Cancel & Submit Buttons.
		buf.append("<div class=\"center\"><input id=\"createSingleAlgorithmAnalysis_formCancel\" type=\"button\" value=\"Cancel\" >");
		buf.append("<input id=\"createSingleAlgorithmAnalysis_formSubmit\" type=\"button\" value=\"");
		buf.append(UIHelper.uiProperties.getProperty("ui_submitExperimentField"));
		buf.append("\" >&nbsp;<span id=\"createSingleAlgorithmAnalysis_formProcessingStatus\"></span></div>\n");
		
		
		// End of the form.
		buf.append("</form>");
		
		return buf.toString();

	}

	/**
	 * Returns true only after a run request has been queued. Each field is read inside its own
	 * try, so a missing key (null array) or an empty array leaves that value null instead of
	 * aborting. The arguments string is not read.
	 */
	@Override
	public boolean processForm(Map<String, String[]> paramMap,
			String arguments) {

		/*
		 * Extract all of the variables from the provided parameter map.
		 */
		String analysisExperimentName = null;
		try {
			analysisExperimentName = paramMap.get("createSingleAlgorithmAnalysis_experimentName")[0];
			// An empty experiment name counts as missing. The other fields become null only when
			// their key is absent, so an empty string for them still passes the check below.
			if ("".equals(analysisExperimentName)) { analysisExperimentName = null; }
		} catch (Exception e) { }
		
		String maProcedureName = null;
		try {
			maProcedureName = paramMap.get("createSingleAlgorithmAnalysis_maProcedureName")[0];
		} catch (Exception e) { }
		
		String instanceDistributionName = null;
		try {
			instanceDistributionName = paramMap.get("createSingleAlgorithmAnalysis_instanceDist1_instanceDistributionName")[0];
		} catch (Exception e) { }
		String targetAlgorithmImplementationName = null;
		try {
			targetAlgorithmImplementationName = paramMap.get("createSingleAlgorithmAnalysis_targetAlgorithm1_algorithmImplementationName")[0];
		} catch (Exception e) { }
		String targetAlgorithmName = null;
		try {
			targetAlgorithmName = paramMap.get("createSingleAlgorithmAnalysis_targetAlgorithm1_algorithmName")[0];
		} catch (Exception e) { }
		String metricName = null;
		try {
			metricName = paramMap.get("createSingleAlgorithmAnalysis_metricName")[0];
			
		} catch (Exception e) { }
		
		String environmentName = null;
		try {
			environmentName = paramMap.get("createSingleAlgorithmAnalysis_environmentName")[0];
		} catch (Exception e) { }
		
		
		// All seven values are required. If any is null, no lookup is attempted and the method
		// falls through to return false.
		if ((analysisExperimentName != null) && (maProcedureName != null) && (instanceDistributionName != null) && (targetAlgorithmImplementationName != null) && (targetAlgorithmName != null) && (metricName != null) && (environmentName != null)) {
			
			// The greedy groups split at the last marker. "Foo_xXxversionxXx_1.0" yields name
			// "Foo" and version "1.0". With no marker, find fails, the name is kept unchanged and
			// the version stays null.
			Pattern p = Pattern.compile("(.*)_xXxversionxXx_(.*)");
			Matcher m = p.matcher(targetAlgorithmImplementationName);
			
			String targetAlgorithmImplementationVersion = null;
			while (m.find()) {
				int groups = m.groupCount();
				if (groups == 2) {
					targetAlgorithmImplementationName = m.group(1);
					targetAlgorithmImplementationVersion = m.group(2);
				}
			}
			
			// Splits the meta-procedure value the same way, so the lookup below gets the bare name
			// and the version separately.
			m = p.matcher(maProcedureName);
			String maProcedureVersion = null;
			while (m.find()) {
				int groups = m.groupCount();
				if (groups == 2) {
					maProcedureName = m.group(1);
					maProcedureVersion = m.group(2);
				}
			}
		
			MetaAlgorithmImplementation mAlgImp;
			try {
				
				// A missing implementation throws NoSuchRecordException, which the outer catch
				// turns into false. The cast assumes the selected procedure is a meta-algorithm
				// implementation, which holds for the compatible list that buildForm offers.
				mAlgImp = (MetaAlgorithmImplementation) dm.getImplementation(maProcedureName, maProcedureVersion);
				// This default algorithm object receives the scenario, configuration and problem
				// instance in place, and the run request is later taken from it.
				ParameterizedAlgorithm metaAlg = mAlgImp.getDefaultParameterizedAlgorithm();
				
				// First of all, set the meta-algorithm's scenario settings
				ParameterSpace metaAlgScenarioSpace = metaAlg.getScenarioSpace();
				// Each scenario key is read from createSingleAlgorithmAnalysis_maScenario_<key>,
				// the prefix that buildExperimentParameterChoice hands to the parameter snippet.
				// These reads are not wrapped, so a missing key throws out of processForm.
				ParameterSettingBuilder metaAlgScenarioSetting = new ParameterSettingBuilder();
				metaAlgScenarioSetting.addSemantics(metaAlgScenarioSpace.getSemantics());
				for (String key : metaAlgScenarioSpace.keySet()) {
					metaAlgScenarioSetting.put(key, paramMap.get("createSingleAlgorithmAnalysis_maScenario_" + key)[0]);
				}

				metaAlg.updateScenario(metaAlgScenarioSetting.build(), true);
				
				// If the meta-algorithm accepts configuration parameters, then set them
				if (metaAlg instanceof ParameterizedAlgorithm) {
				
					// Configuration values come from
					// createSingleAlgorithmAnalysis_maConfiguration_<key>, matching the
					// _maConfiguration prefix set in buildExperimentParameterChoice.
					ParameterSpace metaAlgConfigurationSpace = metaAlg.getConfigurationSpace();
					ParameterSettingBuilder metaAlgConfigurationSetting = new ParameterSettingBuilder();
					metaAlgConfigurationSetting.addSemantics(metaAlgConfigurationSpace.getSemantics());
					for (String key : metaAlgConfigurationSpace.keySet()) {
						metaAlgConfigurationSetting.put(key, paramMap.get("createSingleAlgorithmAnalysis_maConfiguration_" + key)[0]);
					}
	
					metaAlg.updateConfiguration(metaAlgConfigurationSetting.build(), true);
				}

				// Both lookups throw NoSuchRecordException when the name is unknown, which leads
				// to a false return.
				InstanceDistribution instanceDistribution = dm.getInstanceDistribution(instanceDistributionName);
				Algorithm alg = dm.getAlgorithm(targetAlgorithmName);
				// A target scenario is optional. When one is posted, it is looked up by the
				// implementation name and version split out above.
				if (paramMap.containsKey("createSingleAlgorithmAnalysis_targetAlgorithm1_scenario_scenarioName")) {
					String targetAlgorithmScenarioName = paramMap.get("createSingleAlgorithmAnalysis_targetAlgorithm1_scenario_scenarioName")[0];
					ParameterSetting targetAlgorithmScenario = dm.getScenario(targetAlgorithmImplementationName, targetAlgorithmImplementationVersion, targetAlgorithmScenarioName);
					alg.updateScenario(targetAlgorithmScenario, true);
				}
				
				
				// A single target algorithm, grounded to a parameterless one if needed.
				ParameterlessAlgorithmList targetAlgs = null;
				// A parameterized target must have a posted configuration name. That configuration
				// is applied, and the algorithm is then grounded to a parameterless one named
				// after both, e.g. "solver" with configuration "fast" becomes "solver (fast)". A
				// target that is already parameterless is wrapped as is.
				if (alg instanceof ParameterizedAlgorithm) {
					ParameterizedAlgorithm pAlg = (ParameterizedAlgorithm) alg;
					String targetAlgorithmConfigurationName = paramMap.get("createSingleAlgorithmAnalysis_targetAlgorithm1_configuration_configurationName")[0];
					ParameterSetting targetAlgorithmConfiguration = dm.getConfiguration(targetAlgorithmImplementationName, targetAlgorithmImplementationVersion, targetAlgorithmConfigurationName);
					pAlg.updateConfiguration(targetAlgorithmConfiguration, true);
					
					ParameterlessAlgorithm grounded = pAlg.getParameterlessAlgorithm(pAlg.getName() + " (" + targetAlgorithmConfigurationName + ")");
					targetAlgs = new ParameterlessAlgorithmList(grounded);
				}
				else {
					ParameterlessAlgorithm plAlg = (ParameterlessAlgorithm) alg;
					targetAlgs = new ParameterlessAlgorithmList(plAlg);
				}
				
				// The stored metric is cast to one that scores AlgorithmRun objects.
				PerformanceMetric<AlgorithmRun> metric = (PerformanceMetric<AlgorithmRun>) dm.getMetric(metricName);
				
				// Bundles the single-target list, the instance distribution, the metric and the
				// experiment name into one problem instance for the meta-algorithm.
				MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(targetAlgs, instanceDistribution, metric, analysisExperimentName);
				
				
				
				// Set the supported instance option parameters.
				ParameterSpace metaAlgOptionSpace = mAlgImp.getSupportedInstanceOptionSpace();
				ParameterSettingBuilder supportedInstanceOptionsSetting = new ParameterSettingBuilder();
				supportedInstanceOptionsSetting.addSemantics(metaAlgOptionSpace.getSemantics());
				for (String key : metaAlgOptionSpace.keySet()) {
					supportedInstanceOptionsSetting.put(key, paramMap.get("createSingleAlgorithmAnalysis_maSupportedInstanceOption_" + key )[0]);
				}
				supportedInstanceOptionsSetting = metaAlgOptionSpace.cast(supportedInstanceOptionsSetting);
				inst.setOptions(supportedInstanceOptionsSetting.build());
				
				// Set before getAlgorithmRunRequest, so the request is produced from a
				// meta-algorithm that already holds this instance.
				metaAlg.setProblemInstance(inst);
				
				/*
				 * Queue the run request.
				 */
				Environment env = dm.getEnvironment(environmentName);
				try {
					// The request carries the experiment name. If queueing is interrupted, the
					// thread's interrupt flag is restored and false is returned.
					AlgorithmRunRequest request = metaAlg.getAlgorithmRunRequest();
					request.setName(analysisExperimentName);
					env.queueRun(request);
					return true;
				} catch (InterruptedException e) {
					// nothing was queued
					Thread.currentThread().interrupt();
					return false;
				}
				
			} catch (NoSuchRecordException e) {
				return false;
			}
			
			
		}
		
		
		return false;
		
	}

	/**
	 * Dispatches on the snippet name. Each branch reads its keys from paramMap without a guard, so
	 * a missing key throws. An unknown name returns a "not found" message with the name
	 * HTML-escaped.
	 */
	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		String ret = "";
		
		if ("scenarioChoice".equals(name)) {
			String algorithmImplementationName = paramMap.get("algorithmImplementationName")[0];
			String algorithmImplementationVersion = paramMap.get("algorithmImplementationVersion")[0];
			String algorithmName = paramMap.get("algorithmName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildScenarioChoice(algorithmImplementationName, algorithmImplementationVersion, algorithmName, prefix);
		} else if ("scenarioInput".equals(name)) {
			String algorithmImplementationName = paramMap.get("algorithmImplementationName")[0];
			String algorithmImplementationVersion = paramMap.get("algorithmImplementationVersion")[0];
			String algorithmName = paramMap.get("algorithmName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildScenarioInputSnippet(algorithmImplementationName, algorithmImplementationVersion, algorithmName, prefix);
		} else if ("configurationChoice".equals(name)){
			String algorithmImplementationName = paramMap.get("algorithmImplementationName")[0];
			String algorithmImplementationVersion = paramMap.get("algorithmImplementationVersion")[0];
			String algorithmName = paramMap.get("algorithmName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildConfigurationChoice(algorithmImplementationName, algorithmImplementationVersion, algorithmName, prefix);
		} else if ("configurationInput".equals(name)) {
			String algorithmImplementationName = paramMap.get("algorithmImplementationName")[0];
			String algorithmImplementationVersion = paramMap.get("algorithmImplementationVersion")[0];
			String algorithmName = paramMap.get("algorithmName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildConfigurationInputSnippet(algorithmImplementationName, algorithmImplementationVersion, algorithmName, prefix);
		} else if ("optionInput".equals(name)) {
			String algorithmImplementationName = paramMap.get("algorithmImplementationName")[0];
			String algorithmImplementationVersion = paramMap.get("algorithmImplementationVersion")[0];
			String algorithmName = paramMap.get("algorithmName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildOptionInputSnippet(algorithmImplementationName, algorithmImplementationVersion, algorithmName, prefix);
		} else if ("experimentParameterChoice".equals(name)) {
			String maProcedureName = paramMap.get("maProcedureName")[0];
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildExperimentParameterChoice(maProcedureName, prefix);
		} else if ("environmentChoice".equals(name)) {
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildEnvironmentChoice(prefix);
		} else if ("metricChoice".equals(name)) {
			String prefix = paramMap.get("varPrefix")[0];
			ret = buildMetricChoice(prefix);
		} else {
			ret = "snippet " + escapeHtml(name) + " not found.";
		}
		
		return ret;
	
	}
	
	/**
	 * The getAlgorithm call acts only as an existence check. If the algorithm is unknown, it
	 * throws before anything is appended, so the result is an empty string. The listed scenarios
	 * are keyed by implementation name and version, not by the algorithm.
	 */
	protected String buildScenarioChoice(String algorithmImplementationName, String algorithmImplementationVersion, String algorithmName, String prefix) {
		StringBuffer buf = new StringBuffer();
		try {
			dm.getAlgorithm(algorithmName);
			buf.append("<h4>Scenario Information</h4>");
			buf.append("<script type=\"text/javascript\">");
			buf.append("$(document).ready( function() {");
				buf.append("$('#");
				// The prefix passes through escapeJs inside script string literals and through
				// escapeHtml inside attributes. Each escape fits its context, and both yield the
				// same id once decoded.
				buf.append(escapeJs(prefix));
				buf.append("_scenarioName').change( function() {");
				buf.append("} );");
				buf.append("$('#");
				buf.append(escapeJs(prefix));
				buf.append("_newScenarioButton').click( function() {");
				buf.append("window.alert('new scenario');");
				buf.append("} );");
			buf.append("} );");
			buf.append("</script>");
			// Build the basic choice section.
			List<String> definedScenarios = dm.getScenarioNames(algorithmImplementationName, algorithmImplementationVersion);
			buf.append(UIHelper.uiProperties.getProperty("ui_scenarioChoiceField"));
			buf.append(": <select id=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_scenarioName\" name=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_scenarioName\">");
				// The blank first option lets the select start with no scenario chosen.
				buf.append("<option value=\"\"></option>");
				for (String scenario : definedScenarios) {
					buf.append("<option value=\"");
					buf.append(escapeHtml(scenario));
					buf.append("\">");
					buf.append(escapeHtml(scenario));
					buf.append("</option>");				
				}
			buf.append("</select>");
			buf.append("<input type=\"button\" id=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_newScenarioButton\" value=\"");
			buf.append(UIHelper.uiProperties.getProperty("ui_newScenarioButtonField"));
			buf.append("\">");
			
		} catch (NoSuchRecordException e) { }
		return buf.toString();
	}
		
	/**
	 * Mirrors buildScenarioChoice for named configurations: an unknown algorithm gives an empty
	 * string, and the list is keyed by implementation name and version.
	 */
	protected String buildConfigurationChoice(String algorithmImplementationName, String algorithmImplementationVersion, String algorithmName, String prefix) {
		StringBuffer buf = new StringBuffer();
		try {
			dm.getAlgorithm(algorithmName);
			buf.append("<h4>Configuration Information</h4>");
			buf.append("<script type=\"text/javascript\">");
			buf.append("$(document).ready( function() {");
				buf.append("$('#");
				buf.append(escapeJs(prefix));
				buf.append("_configurationName').change( function() {");
				buf.append("} );");
				buf.append("$('#");
				buf.append(escapeJs(prefix));
				buf.append("_newConfigurationButton').click( function() {");
				buf.append("window.alert('new configuration');");
				buf.append("} );");
			buf.append("} );");
			buf.append("</script>");
			// Build the basic choice section.
			List<String> definedConfigurations = dm.getConfigurationNames(algorithmImplementationName, algorithmImplementationVersion);
			buf.append(UIHelper.uiProperties.getProperty("ui_configurationChoiceField"));
			buf.append(": <select id=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_configurationName\" name=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_configurationName\">");
				buf.append("<option value=\"\"></option>");
				for (String conf : definedConfigurations) {
					buf.append("<option value=\"");
					buf.append(escapeHtml(conf));
					buf.append("\">");
					buf.append(escapeHtml(conf));
					buf.append("</option>");				
				}
			buf.append("</select>");
			buf.append("<input type=\"button\" id=\"");
			buf.append(escapeHtml(prefix));
			buf.append("_newConfigurationButton\" value=\"");
			buf.append(UIHelper.uiProperties.getProperty("ui_newConfigurationButtonField"));
			buf.append("\">");
			
		} catch (NoSuchRecordException e) { }
		return buf.toString();
	}
	
	/**
	 * An empty procedure name, or one without the version marker, produces an empty string.
	 * Otherwise three placeholder divs are emitted, and each is loaded with the assignParameters
	 * snippet for one space type (scenario, supportedInstanceOption, configuration). The varPrefix
	 * values give the field keys that processForm reads.
	 */
	protected String buildExperimentParameterChoice(String maProcedureName, String prefix) {
		StringBuffer buf = new StringBuffer();

		// A null name throws NullPointerException here, so the caller must always send
		// maProcedureName.
		if (maProcedureName.length() > 0) {
			Pattern p = Pattern.compile("(.*)_xXxversionxXx_(.*)");
			Matcher m = p.matcher(maProcedureName);

			while (m.find()) {
				int groups = m.groupCount();
				if (groups == 2) {
					String implementationName = m.group(1);
					String version = m.group(2);
					try {
						AlgorithmImplementation metaAlgImp = dm.getImplementation(implementationName, version);
						// The default parameterized algorithm is needed only for its name, which
						// the assignParameters snippet receives.
						Algorithm ma = ((MetaAlgorithmImplementation) metaAlgImp).getDefaultParameterizedAlgorithm();
						
						buf.append("<h4>Select the Meta-Algorithmic Parameters</h4>");
						buf.append("<script type=\"text/javascript\">");
						buf.append("$(document).ready( function() {");
							buf.append("$('#");
							buf.append(escapeJs(prefix));
							buf.append("_maScenario').load('/hal/getFormSnippet/parameterSpace/assignParameters', {");
							buf.append("'algorithmImplementationName' : '");
							buf.append(escapeJs(implementationName));
							buf.append("', 'algorithmImplementationVersion' : '");
							buf.append(escapeJs(version));
							buf.append("', 'algorithmName' : '");
							buf.append(escapeJs(ma.getName()));
							buf.append("', 'parameterSpaceType' : '");
							buf.append("scenario'");
							buf.append(", 'varPrefix' : '");
							buf.append(escapeJs(prefix));
							buf.append("_maScenario");
							buf.append("'});");
							
							buf.append("$('#");
							buf.append(escapeJs(prefix));
							buf.append("_maOption').load('/hal/getFormSnippet/parameterSpace/assignParameters', {");
							buf.append("'algorithmImplementationName' : '");
							buf.append(escapeJs(implementationName));
							buf.append("', 'algorithmImplementationVersion' : '");
							buf.append(escapeJs(version));
							buf.append("', 'algorithmName' : '");
							buf.append(escapeJs(ma.getName()));
							buf.append("', 'parameterSpaceType' : '");
							buf.append("supportedInstanceOption'");
							buf.append(", 'varPrefix' : '");
							buf.append(escapeJs(prefix));
							buf.append("_maSupportedInstanceOption");
							buf.append("'});");
							
							buf.append("$('#");
							buf.append(escapeJs(prefix));
							buf.append("_maConfiguration').load('/hal/getFormSnippet/parameterSpace/assignParameters', {");
							buf.append("'algorithmImplementationName' : '");
							buf.append(escapeJs(implementationName));
							buf.append("', 'algorithmImplementationVersion' : '");
							buf.append(escapeJs(version));
							buf.append("', 'algorithmName' : '");
							buf.append(escapeJs(ma.getName()));
							buf.append("', 'parameterSpaceType' : '");
							buf.append("configuration'");
							buf.append(", 'varPrefix' : '");
							buf.append(escapeJs(prefix));
							buf.append("_maConfiguration");
							buf.append("'});");
						buf.append("} );");
						buf.append("</script>");
						
						// The placeholder ids use the same prefix plus _maScenario, _maOption and
						// _maConfiguration that the selectors above target.
						buf.append("<div id=\"");
						buf.append(escapeHtml(prefix));
						buf.append("_maScenario\">");
						buf.append("</div>");
						
						buf.append("<div id=\"");
						buf.append(escapeHtml(prefix));
						buf.append("_maOption\">");
						buf.append("</div>");
				
						buf.append("<div id=\"");
						buf.append(escapeHtml(prefix));
						buf.append("_maConfiguration\">");
						buf.append("</div>");
						
					} catch (NoSuchRecordException e) { }
				}
			}
		}
		return buf.toString();
	}
	
	/**
	 * @param prefix prefix
	 * @return HTML for environment choice.
	 */
	protected String buildEnvironmentChoice(String prefix) {
		// Lists every environment name from the data manager after a blank option. The
		// new-environment button only shows an alert, and the change handler is empty.
		StringBuffer buf = new StringBuffer();
		buf.append("<hr>");
		buf.append("<h4>Select a Run Environment</h4>");
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
			buf.append("$('#");
			buf.append(escapeJs(prefix));
			buf.append("_environmentName').change( function() {");
			buf.append("} );");
			buf.append("$('#");
			buf.append(escapeJs(prefix));
			buf.append("_newEnvironmentButton').click( function() {");
			buf.append("window.alert('new environment');");
			buf.append("} );");
		buf.append("} );");
		buf.append("</script>");
		// Build the basic choice section.
		List<String> environmentNames = dm.getEnvironmentNames();
		buf.append(UIHelper.uiProperties.getProperty("ui_environmentChoiceField"));
		buf.append(": <select id=\"");
		buf.append(escapeHtml(prefix));
		buf.append("_environmentName\" name=\"");
		buf.append(escapeHtml(prefix));
		buf.append("_environmentName\">");
			buf.append("<option value=\"\"></option>");
			for (String env : environmentNames) {
				buf.append("<option value=\"");
				buf.append(escapeHtml(env));
				buf.append("\">");
				buf.append(escapeHtml(env));
				buf.append("</option>");				
			}
		buf.append("</select>");
		buf.append("<input type=\"button\" id=\"");
		buf.append(escapeHtml(prefix));
		buf.append("_newEnvironmentButton\" value=\"");
		buf.append(UIHelper.uiProperties.getProperty("ui_newEnvironmentButtonField"));
		buf.append("\">");
		
		return buf.toString();
		
	}
	
	/**
	 * @param prefix prefix
	 * @return HTML for the metric choice
	 */
	protected String buildMetricChoice(String prefix) {
		
		// Builds a plain select of all metric names after a blank option. Unlike the other
		// choices, it has no create button.
		StringBuffer buf = new StringBuffer();
		buf.append("<h4>");
		buf.append(UIHelper.uiProperties.getProperty("ui_metricChoiceTitle"));
		buf.append("</h4>");
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
			buf.append("$('#");
			buf.append(escapeJs(prefix));
			buf.append("_metricName').change( function() {");
			buf.append("} );");
		buf.append("} );");
		buf.append("</script>");
		// Build the basic choice section.
		List<String> metricNames = dm.getMetricNames();
		buf.append(UIHelper.uiProperties.getProperty("ui_metricChoiceField"));
		buf.append(": <select id=\"");
		buf.append(escapeHtml(prefix));
		buf.append("_metricName\" name=\"");
		buf.append(escapeHtml(prefix));
		buf.append("_metricName\">");
			buf.append("<option value=\"\"></option>");
			for (String metric : metricNames) {
				buf.append("<option value=\"");
				buf.append(escapeHtml(metric));
				buf.append("\">");
				buf.append(escapeHtml(metric));
				buf.append("</option>");				
			}
		buf.append("</select>");
		
		return buf.toString();
		
	}
	
	/**
	 * Read-only listing: each configuration parameter appears with its semantic description and
	 * the space's entry for it, one per line. The implementation name, version and prefix are not
	 * used. An unknown algorithm leaves only the header and the empty script.
	 */
	protected String buildConfigurationInputSnippet(String algorithmImplementationName, String algorithmImplementationVersion, String algorithmName, String prefix) {

		StringBuffer buf = new StringBuffer();
		buf.append("<h4>Configuration Information</h4>");
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
		buf.append("} );");
		buf.append("</script>");
		try {
			// See what, if any, parameters we have.
			Algorithm alg = dm.getAlgorithm(algorithmName);
			if (alg instanceof ParameterizedAlgorithm) {
				ParameterizedAlgorithm pAlg = (ParameterizedAlgorithm) alg;
				ParameterSpace configurationSpace = pAlg.getConfigurationSpace();
				for (String param : configurationSpace.keySet()) {
					buf.append(alg.getImplementation().describeSemantics(param));
					buf.append(": ");
					buf.append(configurationSpace.get(param));
					buf.append("<br>");
				}
			} else {
				buf.append("No configurable parameters.");
			}

		} catch (NoSuchRecordException e) {
			
		}
		
		return buf.toString();
	}
	
	/**
	 * Lists the scenario space of any algorithm in the same way. An unknown algorithm leaves only
	 * the header and the empty script.
	 */
	protected String buildScenarioInputSnippet(String algorithmImplementationName, String algorithmImplementationVersion, String algorithmName, String prefix) {
		StringBuffer buf = new StringBuffer();
		buf.append("<h4>Scenario Information</h4>");
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
		buf.append("} );");
		buf.append("</script>");
		try {
			// See what, if any, parameters we have.
			Algorithm alg = dm.getAlgorithm(algorithmName);
			ParameterSpace scenarioSpace = alg.getScenarioSpace();
			for (String param : scenarioSpace.keySet()) {
				buf.append(alg.getImplementation().describeSemantics(param));
				buf.append(": ");
				buf.append(scenarioSpace.get(param));
				buf.append("<br>");
			}

		} catch (NoSuchRecordException e) {
			
		}
		return buf.toString();
	}
	
	/**
	 * Produces output only when the algorithm's implementation is a meta-algorithm implementation.
	 * For any other algorithm, or an unknown one, it returns an empty string.
	 */
	protected String buildOptionInputSnippet(String algorithmImplementationName, String algorithmImplementationVersion, String algorithmName, String prefix) {
		StringBuffer buf = new StringBuffer();
		try {
			Algorithm alg = dm.getAlgorithm(algorithmName);
			if (alg.getImplementation() instanceof MetaAlgorithmImplementation) {
				buf.append("<h4>Meta-Algorithmic Instance Option Information</h4>");
				buf.append("<script type=\"text/javascript\">");
				buf.append("$(document).ready( function() {");
				buf.append("} );");
				buf.append("</script>");
				MetaAlgorithmImplementation imp = (MetaAlgorithmImplementation) alg.getImplementation();
				ParameterSpace supportedInstanceOptionSpace = imp.getSupportedInstanceOptionSpace();
				for (String param : supportedInstanceOptionSpace.keySet()) {
					buf.append(imp.describeSemantics(param));
					buf.append(": ");
					buf.append(supportedInstanceOptionSpace.get(param));
					buf.append("<br>");
				}
			}
		} catch (NoSuchRecordException e) {
			
		}
		return buf.toString();
	
	}

	
	/**
	 * This form handles no snippet processing, so every name gets the not-found message.
	 */
	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + escapeHtml(name) + " not found.";
	}

	/**
	 * Replaces the five characters that can break out of element text or quoted attributes, e.g.
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null is returned unchanged, and
	 * StringBuffer.append then writes it as "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) { return null; }
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) { return null; }
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_') {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}
	
	/**
	 * Must be called before any builder or processForm, since all of them read dm. buildForm also
	 * passes this manager on to the nested instance distribution form.
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}

}
