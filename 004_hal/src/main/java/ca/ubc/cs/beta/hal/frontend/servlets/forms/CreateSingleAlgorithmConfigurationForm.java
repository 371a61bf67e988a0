/*
 * Builds the page for launching an algorithm-configuration experiment and, for the
 * createSingleAlgorithmConfiguration snippet, turns the submitted form fields into a queued run.
 * buildForm emits only script includes and an empty container div. processSnippet sends the
 * submission to createSingleAlgorithmConfiguration, which resolves each selection through the data
 * manager in its own try block and collects error strings rather than stopping at the first
 * failure. registerDataManager must be called first, because every lookup goes through dm. The
 * reply is a JSON object holding successful and either runId or errorMessages.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.RunReceipt;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.FeatureInstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public class CreateSingleAlgorithmConfigurationForm implements 
WebFormHelper {

	
	/**
	 * Set by registerDataManager and null until then; createSingleAlgorithmConfiguration
	 * dereferences it in almost every stage.
	 */
	private FullAccessDataManager dm = null;
	
	/**
	 * The page body is only a heading, a rule and an empty div with a fixed id, behind the script
	 * tags; arguments and paramMap are not read.
	 */
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		
		StringBuffer buf = new StringBuffer();

		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.singleAlgorithmConfiguration.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instances.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instanceFeatures.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.domain.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.metric.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.environment.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.parameterSpace.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.algorithm.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.metaalgorithm.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.features.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.cloneExperiment.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.createSingleAlgorithmConfigurationForm.js\"></script>");
		
		buf.append("<h2>Optimize the performance of a single parameterized algorithm</h2>");
		buf.append("<hr>");
		
		buf.append("<div id=\"newSingleAlgorithmConfigurationExperiment_container\"></div>");
		
		return buf.toString();	
	}

	
	/**
	 * Placeholder because you should use processSnippet
	 * @param arguments
	 */
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// Submissions for this form are handled through processSnippet, so any call here fails.
		throw new UnsupportedOperationException("Should be using processSnippet.createSingleAlgorithmConfiguration().");
	}
	
	
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		
		// No snippets are built here; every name gets the not-found text.
		return "snippet " + name + " not found.";
	}
	
	
	/**
	 * Each stage reads one group of fields prefixed newSingleAlgorithmConfiguration_, takes the
	 * first value of each, and looks it up in dm. A failure adds a message to errors and leaves
	 * that stage's result null, so later stages still run and the caller sees every problem at
	 * once. Missing required objects end the method early with successful false.
	 */
	protected JSONObject createSingleAlgorithmConfiguration(Map<String, String[]> paramMap) {
		
		JSONObject ret = new JSONObject();
		List<String> errors = new ArrayList<String>();
		
		String experimentName = null;
		String experimentNotes = null;
		
		try {
			// A missing name field leaves experimentName null, which the final check rejects.
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_experimentName")) {
				experimentName = paramMap.get("newSingleAlgorithmConfiguration_experimentName")[0];
			}
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_experimentNotes")) {
				experimentNotes = paramMap.get("newSingleAlgorithmConfiguration_experimentNotes")[0];
			}
		} catch(Exception e) {
			String err = "Unexpected exception when validating experiment name and notes";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		// Duplicate experiment names are detected only when the data manager is SQL-backed; other
		// managers skip this check.
		if (dm instanceof AbstractSQLDataManager) {
			
			AbstractSQLDataManager dataManager = (AbstractSQLDataManager) dm;
			List<String> runNames = dataManager.getRunNames();
			if (runNames.contains(experimentName)) {
				String error = "Configuration experiment with name " + experimentName + " already exists";
				errors.add(error);
				System.err.println(error);
			}
		}
		
		String maProcedureName = null;
		String maProcedureVersion = null;
		MetaAlgorithmImplementation maProcedureImplementation = null;
		ParameterizedAlgorithm maProcedure = null;
		try {
			
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_metaAlgorithmPluginName")) {
				
				String maProcedureId = paramMap.get("newSingleAlgorithmConfiguration_metaAlgorithmPluginName")[0];
				// An id of foo_xXxversionxXx_1.2 gives name foo and version 1.2; without the
				// separator the version becomes the empty string.
				String[] split = maProcedureId.split("_xXxversionxXx_");
				maProcedureName = split[0];
				maProcedureVersion = (split.length > 1) ? split[1] : "";
			}

			// If the plugin field was absent, both name and version are still null and are passed
			// to the lookup as they are.
			maProcedureImplementation = (MetaAlgorithmImplementation) dm.getImplementation(maProcedureName,maProcedureVersion);
			// This default parameterized procedure is the object that later receives the
			// configuration, scenario and problem instance.
			maProcedure = maProcedureImplementation.getDefaultParameterizedAlgorithm();
			

		} catch(NoSuchRecordException e) {
			String err = "Selected meta-algorithmic procedure implementation does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(ClassCastException e) {
			String err = "Selected meta-algorithmic procedure was not actually a MetaAlgorithmImplementation?";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating meta-algorithmic procedure from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		
		String instanceDistributionName = null;
		InstanceDistribution instanceDistribution = null;
		try {
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_instanceDistributionName")) {
				instanceDistributionName = paramMap.get("newSingleAlgorithmConfiguration_instanceDistributionName")[0];
			}
			// The lookup runs even when the field is absent, with a null name.
			instanceDistribution = dm.getInstanceDistribution(instanceDistributionName);

		} catch(NoSuchRecordException e) {
			String err = "Selected instance distribution does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating instance distribution from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}

		List<String> featureExtractorNames = new ArrayList<String>();
		Set<FeatureExtractor> featureExtractors = new HashSet<>();
		Set<Feature> extractedFeatures = new HashSet<>();
		Set<Feature> selectedExtractedFeatures = new HashSet<>();
		
		try {
				
			// Feature extractors are optional: without the count field all the sets stay empty and
			// no error is recorded.
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_featureExtractors_numberOfFeatureExtractors")) {
				
				
				// Indexes 0 to count-1 are probed and a missing index is skipped; a non-numeric
				// count raises NumberFormatException, which is reported by the generic catch.
				int numberOfExtractors = Integer.parseInt(paramMap.get("newSingleAlgorithmConfiguration_featureExtractors_numberOfFeatureExtractors")[0]);
				for (int i = 0; i < numberOfExtractors; i++) {
					
					if (paramMap.containsKey("newSingleAlgorithmConfiguration_featureExtractors_" +i + "_extractorName")) {
						
						String extractorId = paramMap.get("newSingleAlgorithmConfiguration_featureExtractors_" +i + "_extractorName")[0];
						String[] split = extractorId.split("_xXxversionxXx_");
						String extractorName = split[0];
						String extractorVersion = (split.length > 1) ? split[1] : "";
						FeatureExtractor extractor = dm.getFeatureExtractor(extractorName, extractorVersion);
						
						featureExtractorNames.add(extractorName);
						featureExtractorNames.add(extractorVersion);
						featureExtractors.add(extractor);
					}
				}
				
				for (FeatureExtractor extractor : featureExtractors) {
					extractedFeatures.addAll(extractor.getSupportedFeatures());
				}
				
				// Only features supported by a chosen extractor are considered, and each is
				// selected only when its field holds on, the value a browser sends for a checked
				// box that has no value attribute.
				for (Feature f : extractedFeatures) {
					if (paramMap.containsKey("newSingleAlgorithmConfiguration_extractedFeatures_" + f.getName())
							&& "on".equals(paramMap.get("newSingleAlgorithmConfiguration_extractedFeatures_" + f.getName())[0]) ) {
						selectedExtractedFeatures.add(f);
					}
				}
			}
		} catch(NoSuchRecordException e) {
			String err = "Selected feature extractor or extracted feature does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating the feature extractors and selected features from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		
		String targetAlgorithmImplementationName = null;
		String targetAlgorithmImplementationVersion = null;
		String targetAlgorithmName = null;
		ParameterizedAlgorithm targetAlgorithm = null;
		try {
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_algorithms_0_id")) {
				String targetAlgorithmId  = paramMap.get("newSingleAlgorithmConfiguration_algorithms_0_id")[0];
				// This id has three parts: implementation name, implementation version and
				// algorithm name, as in impl_xXxversionxXx_2_xXxversionxXx_myAlg. Only the third
				// part is used for the lookup. Fewer than three parts raises
				// ArrayIndexOutOfBoundsException, which is reported as an unexpected error.
				String[] split = targetAlgorithmId.split("_xXxversionxXx_");
				targetAlgorithmImplementationName = split[0];
				targetAlgorithmImplementationVersion = split[1];
				targetAlgorithmName = split[2];

				Algorithm target = dm.getAlgorithm(targetAlgorithmName);
				
				// If the stored algorithm is not parameterized, the ClassCastException is reported
				// by its own catch.
				targetAlgorithm = (ParameterizedAlgorithm) target;
				
			}
		} catch(NoSuchRecordException e) {
			String err = "Selected target algorithm does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(ClassCastException e) {
			String err = "Selected target algorithm was not a parameterized algorithm";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating the target algorithm from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		

		String executionEnvironmentName = null;
		Environment environment = null;
		try {
			
			// Unlike the distribution lookup, this lookup and the metric lookup run only when
			// their field is present. An absent field adds no message, so the final check can fail
			// with an empty errorMessages list.
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_environmentName")) {
				executionEnvironmentName = paramMap.get("newSingleAlgorithmConfiguration_environmentName")[0];
				
				environment = dm.getEnvironment(executionEnvironmentName);
			}
		} catch(NoSuchRecordException e) {
			String err = "Selected execution environment does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating the execution environment from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		String metricName = null;
		PerformanceMetric metric = null;
		try {
			
			if (paramMap.containsKey("newSingleAlgorithmConfiguration_metric_metricName")) {
				
				metricName = paramMap.get("newSingleAlgorithmConfiguration_metric_metricName")[0];
				metric = dm.getMetric(metricName);
			}
		} catch(NoSuchRecordException e) {
			String err = "Selected performance metric does not exist in the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		} catch(Exception e) {
			String err = "Unexpected error instantiating the performance metric from the data manager";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		
		//Final check of the inputs.
		if (experimentName == null || "".equals(experimentName) || maProcedure == null 
				|| instanceDistribution ==  null
				|| targetAlgorithm == null || metric == null
				|| environment == null) {
			// Reached when the name is empty or any required object is null; feature selections
			// are not required. Because of this return, the building steps below can rely on
			// maProcedure, the target, the distribution, the metric and the environment being
			// non-null.
			ret.accumulate("successful", false);
			ret.accumulate("errorMessages", errors);
			return ret;
		} 
		
		
		//Build the configuration setting object
		try {
			
			// Every key of the procedure's configuration space needs a field named
			// ..._configurationSpace_<key>_value. A blank value adds an error, but the key is
			// still put with its null or empty value, so the build continues and only the launch
			// is skipped because errors is non-empty.
			ParameterSpace configurationSpace = maProcedure.getConfigurationSpace();
			
			ParameterSettingBuilder configurationSetting = new ParameterSettingBuilder();
			
			for (String key : configurationSpace.keySet()) {
				String value = null;
				if (paramMap.containsKey("newSingleAlgorithmConfiguration_configurationSpace_" + key + "_value")) {
					value = paramMap.get("newSingleAlgorithmConfiguration_configurationSpace_"+key+"_value")[0];
				}
				
				if (value == null || "".equals(value)) {
					errors.add("You must provide a value for " + key);

				} 
				
				configurationSetting.put(key, value);
			}
			
			maProcedure.updateConfiguration(configurationSetting.build(), true);
			

			
		} catch(Exception e) {
			String err = "Unexpected error building the meta-algorithmic procedure configuration setting";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		
		//Build the scenario setting object
		try {
			
			// Same pattern as the configuration block, over the scenario space and the
			// ..._scenarioSpace_<key>_value fields.
			ParameterSpace scenarioSpace = maProcedure.getScenarioSpace();
			
			ParameterSettingBuilder scenarioSetting = new ParameterSettingBuilder();
			
			for (String key : scenarioSpace.keySet()) {
				String value = null;
				if (paramMap.containsKey("newSingleAlgorithmConfiguration_scenarioSpace_" + key + "_value")) {
					value = paramMap.get("newSingleAlgorithmConfiguration_scenarioSpace_"+key+"_value")[0];
				}
				
				if (value == null || "".equals(value)) {
					errors.add("You must provide a value for " + key);

				} 
				
				scenarioSetting.put(key, value);
			}
			
			maProcedure.updateScenario(scenarioSetting.build(), true);
			

			
		} catch(Exception e) {
			String err = "Unexpected error building the meta-algorithmic procedure scenario setting";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		
		//build the meta problem instance
		MetaProblemInstance instance = null;
		try {
			
			// Instance options come from the implementation rather than from the parameterized
			// procedure; they are read with the same blank-value rule.
			ParameterSpace supportedInstanceOptionSpace = maProcedureImplementation.getSupportedInstanceOptionSpace();
			
			ParameterSettingBuilder supportedInstanceOptionSetting = new ParameterSettingBuilder();
			
			for (String key : supportedInstanceOptionSpace.keySet()) {
				String value = null;
				if (paramMap.containsKey("newSingleAlgorithmConfiguration_supportedInstanceOptionSpace_" + key + "_value")) {
					value = paramMap.get("newSingleAlgorithmConfiguration_supportedInstanceOptionSpace_"+key+"_value")[0];
				}
				
				if (value == null || "".equals(value)) {
					errors.add("You must provide a value for " + key);

				} 
				
				supportedInstanceOptionSetting.put(key, value);
			}
			
			// The string setting is cast against the option space and built again, and that result
			// is what the problem instance receives.
			ParameterSetting castSupportedOptionSetting = supportedInstanceOptionSpace.cast(supportedInstanceOptionSetting.build()).build();
			
			// A procedure whose name contains SMAC gets an instance that carries the selected
			// features and extractors; every other procedure gets one without features, so feature
			// selections are not used. Both instances are named after the experiment with "
			// meta-instance" appended.
			if (maProcedure.getName().contains("SMAC")) { 
				instance = new FeatureInstanceMetricMetaProblemInstance(targetAlgorithm, selectedExtractedFeatures, featureExtractors, 
						instanceDistribution, metric, experimentName + " meta-instance", castSupportedOptionSetting);
			} else {
				instance = new InstanceMetricMetaProblemInstance(targetAlgorithm, instanceDistribution, metric, experimentName + " meta-instance", castSupportedOptionSetting);
			}

			
		} catch(Exception e) {
			String err = "Unexpected error building the meta-algorithmic problem instance";
			errors.add(err);
			System.err.println(err);
			e.printStackTrace();
		}
		
		// maProcedure is non-null here because of the early return. instance can be null if its
		// block failed, but then errors is non-empty and nothing is launched.
		maProcedure.setProblemInstance(instance);
		
		//Launch the experiment
		RunReceipt receipt = null;
		// A message from any stage, including a blank required value, stops the run from being
		// queued.
		if (errors.size() == 0) {
			try {
	
				// The request is taken from the procedure only after its configuration, scenario
				// and instance have been set, so those steps must come first.
				AlgorithmRunRequest request = maProcedure.getAlgorithmRunRequest();
				request.setName(experimentName);
				request.setDescription(experimentNotes);
				receipt = environment.queueRun(request);
	
			} catch(Exception e) {
				String err = "Unexpected error launching the experiment";
				errors.add(err);
				System.err.println(err);
				e.printStackTrace();
			}
		}
			
		if (errors.size() == 0) {
			ret.accumulate("successful", true);
			try {
				if (receipt != null) {
					// waitForId blocks until the environment assigns an id. If the wait is
					// interrupted, the reply still says successful but has no runId.
					ret.accumulate("runId", receipt.waitForId());
				}
			} catch (InterruptedException e) {
				System.err.println("Unexpected Interrupted exception waiting for the id of this run");
			}
		} else {
			ret.accumulate("successful", false);
			ret.accumulate("errorMessages", errors);
		}
		
		return ret;
	}
	
	
	/**
	 * createSingleAlgorithmConfiguration is the only snippet name handled; its JSON result is
	 * returned as a string, and any other name gets the not-found text.
	 */
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		String ret = "snippet " + name + " not found.";
		
		if ("createSingleAlgorithmConfiguration".equals(name)) {
			ret = createSingleAlgorithmConfiguration(paramMap).toString();
		}
		
		return ret;
	}


	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		// Must be called before processSnippet, because every lookup goes through this manager.
		dm = manager;
	}

}
