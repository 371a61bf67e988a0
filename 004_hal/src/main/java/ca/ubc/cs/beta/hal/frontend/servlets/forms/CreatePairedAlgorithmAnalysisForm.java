/*
 * Renders an HTML form for setting up an analysis that compares two target algorithms, and turns
 * its submitted fields into a queued run of the chosen meta-algorithm. buildForm emits the markup
 * and jQuery that fill sub-sections from snippet endpoints and post the form. processForm reads
 * the same field names back from the request map, resolves each name through the data manager, and
 * assembles the meta-algorithm with its scenario, configuration and problem instance before
 * queueing it in the chosen environment. Both methods read dm, so registerDataManager must be
 * called first.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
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
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and processes a form to create a paired algorithm analysis.
 */
public class CreatePairedAlgorithmAnalysisForm implements WebFormHelper {
    /**
     * Set only by registerDataManager and null until then. buildForm dereferences it directly, so
     * calling buildForm first throws a NullPointerException.
     */
    protected FullAccessDataManager dm = null;

    /**
     * Returns one HTML string: an inline script block, then the form. Every element id and field
     * name starts with the prefix createPairedAlgorithmAnalysis, and processForm reads exactly
     * these names, so renaming a field here means changing the matching key there.
     */
    @Override
    public String buildForm(String arguments, Map<String, String[]> paramMap) {
        // The pieces are joined in order, so the script is emitted ahead of the elements it binds
        // to. It only runs them inside a document-ready handler.
        StringBuffer buf = new StringBuffer();
        buf.append("<script type=\"text/javascript\">");
        buf.append("$(document).ready( function() {");
        // Forms are stacked as children of #formParent. Cancel discards the newest one and
        // re-shows the one beneath it. It falls back to the home page only when this is the sole
        // form.
        buf.append("$('#createPairedAlgorithmAnalysis_formCancel').click( function() {");
        // Prevent the removal of the last form (i.e., the first tab).
        buf.append("if ($('#formParent').children().size() > 1) {");
        // Slide the top form away and remove it. The next last() then names the form below, which
        // is slid back into view.
        buf.append("$('#formParent').children().last().slideUp();");
        buf.append("$('#formParent').children().last().remove();");
        buf.append("$('#formParent').children().last().slideDown();");
        buf.append("} else {");
        buf.append("window.location.href = '/hal/';");  // Return to the homepage instead.
        buf.append("}");
        buf.append("} );");        
        // The submit button is a plain button, so this handler is the only path that sends the
        // form. It posts the serialized fields to the processForm endpoint.
        buf.append("$('#createPairedAlgorithmAnalysis_formSubmit').click( function() {");
        // The button is disabled while the request is pending, so repeated clicks cannot queue the
        // same analysis twice. It is re-enabled in the response callback whatever the outcome.
        buf.append("$('#createPairedAlgorithmAnalysis_formSubmit').attr('disabled', true);");
        buf.append("$('#createPairedAlgorithmAnalysis_formProcessingStatus').html('Processing...');");
        // The server's reply text is placed verbatim into the status span. The stacking logic
        // below runs only when that text is exactly 'Success!'.
        buf.append("$.post('/hal/processForm/createPairedAlgorithmAnalysis', $('#createPairedAlgorithmAnalysis').serialize(), function(data) {");
        buf.append("$('#createPairedAlgorithmAnalysis_formProcessingStatus').html(data);");
        buf.append("$('#createPairedAlgorithmAnalysis_formSubmit').attr('disabled', 'false');");
        buf.append("$('#createPairedAlgorithmAnalysis_formSubmit').removeAttr('disabled');");
        // On success a stacked form is popped, as Cancel does. A lone form instead leads back to
        // the home page.
        buf.append("if (data === 'Success!') {");
        // If this isn't the first form, remove it, leaving the previous form and its contents
        // unchanged and restoring it to the main view.
        buf.append("if ($('#formParent').children().size() > 1) {");
        buf.append("$('#formParent').children().last().slideUp();");
        buf.append("$('#formParent').children().last().remove();");
        buf.append("$('#formParent').children().last().slideDown();");
        // If this is the first form, reset to the homepage.
        buf.append("} else if (data === 'Success!') {");
        // Waits 1000 ms before leaving, so the 'Success!' message stays visible for a moment.
        buf.append("setTimeout(\"window.location.href = '/hal/'\", 1000);");
        buf.append("}");
        buf.append("}");
        buf.append("}, 'html'");
        buf.append(");");
        buf.append("} );");
        // Load the parameter, metric and environment snippets.
        buf.append("$('#createPairedAlgorithmAnalysis_maProcedureName').change( function() { $('#createPairedAlgorithmAnalysis_experimentParameterChoice').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/experimentParameterChoice', { 'maProcedureName' : $('#createPairedAlgorithmAnalysis_maProcedureName').val(), 'varPrefix' : 'createPairedAlgorithmAnalysis' }); } ).change();");
        // Unlike the parameter snippet, the metric choice does not depend on the chosen procedure.
        // It is loaded once when the page is ready.
        buf.append("$('#createPairedAlgorithmAnalysis_metricChoice').load('/hal/getFormSnippet/createSingleAlgorithmAnalysis/metricChoice', { 'varPrefix' : 'createPairedAlgorithmAnalysis'} );");
        // The environment snippet is given this form's environment field name to update.
        // processForm later reads that name as createPairedAlgorithmAnalysis_environmentName.
        buf.append("$('#createPairedAlgorithmAnalysis_environmentChoice').load('/hal/getFormSnippet/createEnvironment/environmentChoice', { 'classesToUpdate' : 'createPairedAlgorithmAnalysis_environmentName', 'varPrefix' : 'createPairedAlgorithmAnalysis' });");
        buf.append("} );");
        buf.append("</script>");
        // Visible labels come from UIHelper's properties rather than literals here, so text
        // changes belong in that properties source.
        buf.append("<h2>" + UIHelper.uiProperties.getProperty("ui_pairedAlgorithmAnalysis_formTitle") + "</h2>");
        buf.append("<hr>");
        buf.append("<form id=\"createPairedAlgorithmAnalysis\">");
        buf.append("<div id=\"createPairedAlgorithmAnalysis_formContent\">\n");
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_experiment\">\n");
        // processForm treats an empty experiment name as missing and rejects the whole submission.
        buf.append(UIHelper.uiProperties.getProperty("ui_experimentNameField") + ": <span><input name=\"createPairedAlgorithmAnalysis_experimentName\" id=\"createPairedAlgorithmAnalysis_experimentName\" type=\"text\" size=\"50\" ></span>\n");
        buf.append("</div>\n");
        // Get a list of compatible meta-algorithm implementations and then display their names.
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_maProcedureChoice\">");
        // Each pair holds an implementation name (first) and version (second). It drives the
        // procedure select below.
        List<Pair<String, String>> compatibleImplementations = dm.getCompatibleAlgorithmImplementations("PairedAlgorithmAnalysis");
        buf.append(UIHelper.uiProperties.getProperty("ui_pairedAlgorithmAnalysisProcedureNameField") + ": <select id=\"createPairedAlgorithmAnalysis_maProcedureName\" name=\"createPairedAlgorithmAnalysis_maProcedureName\">");
        for (Pair<String, String> implementation : compatibleImplementations) {
            // The option value joins name and version with the _xXxversionxXx_ separator, e.g.
            // name "foo" and version "1.2" give "foo_xXxversionxXx_1.2". processForm splits it
            // back apart with a regex.
            buf.append("<option value=\"" + implementation.first() + "_xXxversionxXx_" + implementation.second() + "\">" + implementation.first());
            // An empty version is left out of the label, but the separator is still appended to
            // the value.
            if (!"".equals(implementation.second())) {
                buf.append(" (" + implementation.second() + ")");
            }
            buf.append("</option>");
        }
        buf.append("</select>");
        buf.append("</div>");
        buf.append("<hr>");
        // Add divs to keep different formElements from wrapping text onto
        // each other.
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_instanceDistributionChoice\">");
        // Reload both target algorithm choices whenever the instance distribution changes.
        buf.append("<script type=\"text/javascript\">");
        // Both target-algorithm sections are empty until the distribution select fires its change
        // event. Each is then reloaded for the newly chosen distribution.
        buf.append("$(document).ready( function() {");
        buf.append("$('#createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName').change( function() {");
        // The varPrefix given here makes the loaded fields carry names such as
        // createPairedAlgorithmAnalysis_targetAlgorithm1_algorithmName, which processForm reads.
        // showScenarioChoice is passed as 'false' to this snippet.
        buf.append("$('#createPairedAlgorithmAnalysis_firstTargetAlgorithmChoice').load('/hal/getFormSnippet/createAlgorithm/algorithmInput', { 'instanceDistributionName' : $('#createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName').val(), 'classesToUpdate' : 'createPairedAlgorithmAnalysis_targetAlgorithm1_algorithmImplementationName', 'varPrefix' : 'createPairedAlgorithmAnalysis_targetAlgorithm1', 'showScenarioChoice' : 'false' });");
        buf.append("$('#createPairedAlgorithmAnalysis_secondTargetAlgorithmChoice').load('/hal/getFormSnippet/createAlgorithm/algorithmInput', { 'instanceDistributionName' : $('#createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName').val(), 'classesToUpdate' : 'createPairedAlgorithmAnalysis_targetAlgorithm2_algorithmImplementationName', 'varPrefix' : 'createPairedAlgorithmAnalysis_targetAlgorithm2', 'showScenarioChoice' : 'false' });");
        buf.append("} );");
        buf.append("} );");
        buf.append("</script>");
        // Reuses the instance-distribution form's input builder. It needs the same data manager,
        // so it is registered before the builder is called.
        CreateInstanceDistributionForm f = new CreateInstanceDistributionForm();
        f.registerDataManager(dm);
        // With this prefix the distribution select is named
        // createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName. The script above
        // listens on that id, and processForm reads that key.
        buf.append(f.buildInstanceDistributionInput("createPairedAlgorithmAnalysis_instanceDist1", new String[] { "createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName" }));
        buf.append("</div>");
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_firstTargetAlgorithmChoice\">");
        // Will refresh depending on instance distribution choice.
        buf.append("</div>");
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_secondTargetAlgorithmChoice\">");
        // Will refresh depending on instance distribution choice.
        buf.append("</div>");
        buf.append("<div id=\"createPairedAlgorithmAnalysis_metaParameters\">");
        buf.append("<hr>");
        buf.append("<h3>" + UIHelper.uiProperties.getProperty("ui_metaAlgorithmParametersTitle") + "</h3>");
        // Filled by the procedure-dependent snippet. Its fields use the maScenario_,
        // maConfiguration_ and maSupportedInstanceOption_ prefixes that processForm expects.
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_experimentParameterChoice\">");
        buf.append("</div>");
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_metricChoice\">");
        buf.append("</div>");
        buf.append("</div>");
        buf.append("<hr>");
        buf.append("<div class=\"formElement\" id=\"createPairedAlgorithmAnalysis_environmentChoice\">");
        buf.append("</div>");
        buf.append("</div>");
        buf.append("<hr>");
        // Both controls are type button, not submit. Pressing Enter or clicking does not post the
        // form natively; only the handlers above act.
        buf.append("\t<div class=\"center\"><input id=\"createPairedAlgorithmAnalysis_formCancel\" type=\"button\" value=\"Cancel\" ><input id=\"createPairedAlgorithmAnalysis_formSubmit\" type=\"button\" value=\"Submit\" >&nbsp;<span id=\"createPairedAlgorithmAnalysis_formProcessingStatus\"></span></div>\n");
        buf.append("</form>");
        return buf.toString();
    }

    /**
     * Returns true only when a run request was queued. It returns false when a required field is
     * missing, any lookup or cast fails, or the thread is interrupted while queueing.
     */
    @Override
    public boolean processForm(Map<String, String[]> paramMap, String arguments) {
        // Start with this form's portion.
        String analysisExperimentName = null;
        try {
            // A missing key makes get return null, and indexing it throws. The catch leaves the
            // value null, which is how absent fields are detected below.
            analysisExperimentName = paramMap.get("createPairedAlgorithmAnalysis_experimentName")[0];
            if ("".equals(analysisExperimentName)) {
                analysisExperimentName = null;
            }
        } catch (Exception e) {
            // Nothing to report.
        }
        // Meta-algorithm procedure
        String maProcedureName = null;
        try {
            // Still holds the combined name-and-version value here. It is split after the
            // required-field check.
            maProcedureName = paramMap.get("createPairedAlgorithmAnalysis_maProcedureName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // Instance distribution
        String instanceDistributionName = null;
        try {
            instanceDistributionName = paramMap.get("createPairedAlgorithmAnalysis_instanceDist1_instanceDistributionName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // First algorithm implementation
        String targetAlgorithm1ImplementationName = null;
        try {
            targetAlgorithm1ImplementationName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm1_algorithmImplementationName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // Second algorithm implementation
        String targetAlgorithm2ImplementationName = null;
        try {
            targetAlgorithm2ImplementationName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm2_algorithmImplementationName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // First algorithm
        String targetAlgorithm1Name = null;
        try {
            targetAlgorithm1Name = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm1_algorithmName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // Second algorithm
        String targetAlgorithm2Name = null;
        try {
            targetAlgorithm2Name = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm2_algorithmName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // Metric
        String metricName = null;
        try {
            metricName = paramMap.get("createPairedAlgorithmAnalysis_metricName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }
        // Environment
        String environmentName = null;
        try {
            environmentName = paramMap.get("createPairedAlgorithmAnalysis_environmentName")[0];
        } catch (Exception e) {
            // Nothing to report.
        }

        // Only the experiment name is checked for emptiness. An empty string in any other field
        // passes here and fails later in a lookup, if at all.
        if (analysisExperimentName == null || maProcedureName == null || instanceDistributionName == null || targetAlgorithm1ImplementationName == null || targetAlgorithm2ImplementationName == null || targetAlgorithm1Name == null || targetAlgorithm2Name == null || metricName == null || environmentName == null) {
            return false;
        } else {
            // Split the submitted name of each target algorithm implementation and of the meta-algorithm into name and version.
            Pattern p = Pattern.compile("(.*)_xXxversionxXx_(.*)");
            // For "foo_xXxversionxXx_1.2" the single match sets the name to "foo" and the version
            // to "1.2". Without the separator there is no match, so the name stays as submitted
            // and the version stays null.
            Matcher m = p.matcher(targetAlgorithm1ImplementationName);
            String targetAlgorithm1ImplementationVersion = null;
            while (m.find()) {
                int groups = m.groupCount();
                if (groups == 2) {
                    targetAlgorithm1ImplementationName = m.group(1);
                    targetAlgorithm1ImplementationVersion = m.group(2);
                }
            }
            // Same split as for the first target algorithm.
            m = p.matcher(targetAlgorithm2ImplementationName);
            String targetAlgorithm2ImplementationVersion = null;
            while (m.find()) {
                int groups = m.groupCount();
                if (groups == 2) {
                    targetAlgorithm2ImplementationName = m.group(1);
                    targetAlgorithm2ImplementationVersion = m.group(2);
                }
            }
            // The procedure name is split last. Both parts are used together to look up the
            // implementation.
            m = p.matcher(maProcedureName);
            String maProcedureVersion = null;
            while (m.find()) {
                int groups = m.groupCount();
                if (groups == 2) {
                    maProcedureName = m.group(1);
                    maProcedureVersion = m.group(2);
                }
            }
            // Lookups, casts and missing form keys in this block all throw. The catch at the end
            // turns every one into a false return.
            try {
                // Get the meta-algorithm's implementation and set its scenario from the submitted values.
                MetaAlgorithmImplementation mAlgImp = (MetaAlgorithmImplementation) dm.getImplementation(maProcedureName, maProcedureVersion);
                // The implementation's default parameterized algorithm is then customised in place
                // with the submitted scenario and configuration.
                ParameterizedAlgorithm metaAlg = mAlgImp.getDefaultParameterizedAlgorithm();
                ParameterSpace metaAlgScenarioSpace = metaAlg.getScenarioSpace();
                // Seeded with the scenario space's semantics, so the built setting is interpreted
                // the same way as the space's own keys.
                ParameterSettingBuilder metaAlgScenarioSetting = new ParameterSettingBuilder();
                metaAlgScenarioSetting.addSemantics(metaAlgScenarioSpace.getSemantics());
                for (String key : metaAlgScenarioSpace.keySet()) {
                    // Every key of the scenario space must appear in the request with the
                    // maScenario_ prefix. One missing key throws and fails the whole submission.
                    metaAlgScenarioSetting.put(key, paramMap.get("createPairedAlgorithmAnalysis_maScenario_" + key)[0]);
                }
                metaAlg.updateScenario(metaAlgScenarioSetting.build(), true);
                // Set the meta-algorithm's configuration from the submitted values.
                if (metaAlg instanceof ParameterizedAlgorithm) {
                    // Built the same way as the scenario, but from the maConfiguration_ fields.
                    ParameterSpace metaAlgConfigurationSpace = metaAlg.getConfigurationSpace();
                    ParameterSettingBuilder metaAlgConfigurationSetting = new ParameterSettingBuilder();
                    metaAlgConfigurationSetting.addSemantics(metaAlgConfigurationSpace.getSemantics());
                    for (String key : metaAlgConfigurationSpace.keySet()) {
                        metaAlgConfigurationSetting.put(key, paramMap.get("createPairedAlgorithmAnalysis_maConfiguration_" + key)[0]);
                    }
                    metaAlg.updateConfiguration(metaAlgConfigurationSetting.build(), true);
                }
                // The same distribution is used for both target algorithms, since the page loads
                // both choices from one select.
                InstanceDistribution instanceDistribution = dm.getInstanceDistribution(instanceDistributionName);
                // Holds the first target algorithm, then the second. The order they are added
                // fixes their order in the analysis.
                List<ParameterlessAlgorithm> targetAlgList = new ArrayList<ParameterlessAlgorithm>();
                // The scenario is applied only if the request carries a scenario name. A
                // configuration name, by contrast, is required whenever the algorithm is
                // parameterized.
                Algorithm alg1 = dm.getAlgorithm(targetAlgorithm1Name);
                // The scenario name may be absent.
                if (paramMap.containsKey("createPairedAlgorithmAnalysis_targetAlgorithm1_scenario_" + "scenarioName")) {
                    String targetAlgorithm1ScenarioName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm1_scenario_" + "scenarioName")[0];
                    ParameterSetting targetAlgorithm1Scenario = dm.getScenario(targetAlgorithm1ImplementationName, targetAlgorithm1ImplementationVersion, targetAlgorithm1ScenarioName);
                    alg1.updateScenario(targetAlgorithm1Scenario, true);
                }
                if (alg1 instanceof ParameterizedAlgorithm) {
                    ParameterizedAlgorithm pAlg1 = (ParameterizedAlgorithm) alg1;
                    // Read without a presence check. If a parameterized algorithm arrives without
                    // a configuration name, this throws and the submission fails.
                    String targetAlgorithm1ConfigurationName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm1_configuration_" + "configurationName")[0];
                    ParameterSetting targetAlgorithm1Configuration = dm.getConfiguration(targetAlgorithm1ImplementationName, targetAlgorithm1ImplementationVersion, targetAlgorithm1ConfigurationName);
                    pAlg1.updateConfiguration(targetAlgorithm1Configuration, true);
                    // Turns the configured algorithm into a parameterless one named after both
                    // parts, e.g. "sat (fast)" for algorithm "sat" and configuration "fast".
                    ParameterlessAlgorithm grounded = pAlg1.getParameterlessAlgorithm(pAlg1.getName() + " (" + targetAlgorithm1ConfigurationName + ")");
                    targetAlgList.add(grounded);
                } else {
                    // Any algorithm that is not parameterized must be parameterless here.
                    // Otherwise the cast throws and the outer catch returns false.
                    ParameterlessAlgorithm plAlg1 = (ParameterlessAlgorithm) alg1;
                    targetAlgList.add(plAlg1);
                }
                // Resolved and prepared in the same way as the first target algorithm.
                Algorithm alg2 = dm.getAlgorithm(targetAlgorithm2Name);
                // The scenario name may be absent.
                if (paramMap.containsKey("createPairedAlgorithmAnalysis_targetAlgorithm2_scenario_" + "scenarioName")) {
                    String targetAlgorithm2ScenarioName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm2_scenario_" + "scenarioName")[0];
                    ParameterSetting targetAlgorithm2Scenario = dm.getScenario(targetAlgorithm2ImplementationName, targetAlgorithm2ImplementationVersion, targetAlgorithm2ScenarioName);
                    alg2.updateScenario(targetAlgorithm2Scenario, true);
                }
                if (alg2 instanceof ParameterizedAlgorithm) {
                    ParameterizedAlgorithm pAlg2 = (ParameterizedAlgorithm) alg2;
                    String targetAlgorithm2ConfigurationName = paramMap.get("createPairedAlgorithmAnalysis_targetAlgorithm2_configuration_" + "configurationName")[0];
                    ParameterSetting targetAlgorithm2Configuration = dm.getConfiguration(targetAlgorithm2ImplementationName, targetAlgorithm2ImplementationVersion, targetAlgorithm2ConfigurationName);
                    pAlg2.updateConfiguration(targetAlgorithm2Configuration);
                    ParameterlessAlgorithm grounded = pAlg2.getParameterlessAlgorithm(pAlg2.getName() + " (" + targetAlgorithm2ConfigurationName + ")");
                    targetAlgList.add(grounded);
                } else {
                    ParameterlessAlgorithm plAlg2 = (ParameterlessAlgorithm) alg2; // Should be parameterless.
                    targetAlgList.add(plAlg2);
                }
                // The cast is unchecked, so a metric of another run type is not rejected here.
                PerformanceMetric<AlgorithmRun> metric = (PerformanceMetric<AlgorithmRun>) dm.getMetric(metricName);
                // Wraps the two-element list so the problem instance receives both algorithms
                // together.
                ParameterlessAlgorithmList targetAlgs = new ParameterlessAlgorithmList(targetAlgList);
                // The experiment name is passed into the instance as well as set on the run
                // request below.
                MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(targetAlgs, instanceDistribution, metric, analysisExperimentName);
                // These options come from the implementation rather than from the parameterized
                // algorithm. They are read from the maSupportedInstanceOption_ fields.
                ParameterSpace metaAlgOptionSpace = mAlgImp.getSupportedInstanceOptionSpace();
                ParameterSettingBuilder supportedInstanceOptionsSetting = new ParameterSettingBuilder();
                supportedInstanceOptionsSetting.addSemantics(metaAlgOptionSpace.getSemantics());
                for (String key : metaAlgOptionSpace.keySet()) {
                    supportedInstanceOptionsSetting.put(key, paramMap.get("createPairedAlgorithmAnalysis_maSupportedInstanceOption_" + key)[0]);
                }
                // The builder is replaced by the result of the option space's cast, and that
                // result is what gets built and stored on the instance.
                supportedInstanceOptionsSetting = metaAlgOptionSpace.cast(supportedInstanceOptionsSetting);
                inst.setOptions(supportedInstanceOptionsSetting.build());     
                // The instance is attached only after the scenario and configuration are set. The
                // run request is taken only after all three.
                metaAlg.setProblemInstance(inst);
                Environment env = dm.getEnvironment(environmentName);
                try {
                    // If the thread is interrupted here, the flag is restored and false is
                    // returned.
                    AlgorithmRunRequest request = metaAlg.getAlgorithmRunRequest();
                    // The request is given the experiment name entered in the form.
                    request.setName(analysisExperimentName);
                    env.queueRun(request);
                } catch (InterruptedException e) {
                    // nothing was queued
                    Thread.currentThread().interrupt();
                    return false;
                }
                // Reaching here means queueRun returned without throwing.
                return true;
            } catch (Exception e) {
                // The stack trace goes to standard error. The caller sees only false.
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * This form serves no snippets, so any name yields a not-found message such as "snippet foo
     * not found.".
     */
    @Override
    public String buildSnippet(String name, Map<String, String[]> paramMap) {
        return "snippet " + name + " not found.";
    }

    @Override
    public String processSnippet(String name, Map<String, String[]> paramMap) {
        // As with buildSnippet, no snippet is handled and the reply echoes the requested name.
        return "snippet " + name + " not found.";
    }

    @Override
    public void registerDataManager(FullAccessDataManager manager) {
        // Must be called before buildForm or processForm. It replaces any previously registered
        // manager.
        this.dm = manager;
    }
}
