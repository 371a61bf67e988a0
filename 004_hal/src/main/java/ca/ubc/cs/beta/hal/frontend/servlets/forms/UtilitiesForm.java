/*
 * Answers named snippet requests from a web front end with JSON strings built from the registered
 * data manager: lists of environments, instance sets, tags, metrics, instances, compatible
 * features, extractors, algorithms and plugins, plus parameter spaces and semantics metadata.
 * buildSnippet dispatches on the snippet name, reads request values from the parameter map,
 * queries dm, and wraps lists through packageListIntoJSONResult into
 * {"successful":true,"result":{key:[...]}}. Semantics requests go through getSemanticInformation,
 * which uses buildDomainJSON to describe each parameter domain's type, bounds, scale and default.
 * registerDataManager must run before buildSnippet, since every data-backed branch reads dm. Form
 * building and snippet processing return fixed answers.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.BooleanDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.CategoricalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.FileDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.algorithms.parameters.StringDomain;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.HalUIException;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FeatureExtractor;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.json.JSONObject;

/**
 * Form for general utilities
 *
 */
public class UtilitiesForm implements WebFormHelper {

	/**
	 * Source for every data query; stays null until registerDataManager sets it. A try-wrapped
	 * branch then reports the error JSON, while getDefinedMetrics and getDefinedEnvironments throw
	 * to the caller.
	 */
	private FullAccessDataManager dm = null;
	

	/**
	 * Builds no form: always returns an empty string whatever the arguments.
	 */
	@Override
	public String buildForm(String arguments,
			Map<String, String[]> paramMap) {
		return "";
	}
	
	/**
	 * Handles no form submissions and always reports false.
	 */
	@Override
	public boolean processForm(Map<String, String[]> paramMap,
			String arguments) {
		return false;
	}
	
	/**
	 * Chooses the reply by exact, case-sensitive snippet name; a name with no branch yields the
	 * plain text "No snippet found: " plus the name instead of JSON. Inside each try branch, any
	 * exception, including a NullPointerException from a missing request key read with [0],
	 * becomes {"successful":false,"errorMessage":...} carrying a HalUIException object rather than
	 * a string.
	 */
	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		String ret = "";
		if("getExecutionEnvironmentNames".equals(name)) {
			try {
				// This branch and getDefinedEnvironments read the same environment-name list but
				// publish it under different result keys.
				ret = packageListIntoJSONResult(dm.getEnvironmentNames(), "executionEnvironmentNames").toString();
			} catch (Exception e) {
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package execution environment names."));
				ret = o.toString();
			}
		} else if("getDefinedMetaAlgorithmPlugins".equals(name)) {
			try {
				// compatibilityFilter must be present in the request; only its first value is
				// used.
				String compatibilityFilter = paramMap.get("compatibilityFilter")[0];
				List<Pair<String,String>> compatibleNameVersions = dm.getCompatibleAlgorithmImplementationNameVersions(compatibilityFilter);
				List<JSONObject> plugins = new ArrayList<JSONObject>();
				for(Pair<String,String> p : compatibleNameVersions) {
					JSONObject obj = new JSONObject();
					obj.accumulate("name", p.first());
					obj.accumulate("version", p.second());
					plugins.add(obj);
				}
				// Built by hand instead of through packageListIntoJSONResult, but with the same
				// successful/result shape.
				JSONObject o = new JSONObject();
				o.accumulate("successful", true);
				JSONObject result = new JSONObject();
				result.accumulate("metaAlgorithmPlugins", plugins);
				o.accumulate("result", result);
				ret = o.toString();
			} catch (Exception e) {
				e.printStackTrace();
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package meta-algorithm plugin names."));
				ret = o.toString();
			}
		} else if("getDefinedTags".equals(name)) {
			try {
				ret = packageListIntoJSONResult(UIHelper.getUserDefinedTags(dm), "definedTags").toString();
			} catch (Exception e) {
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package tags."));
				ret = o.toString();
			}
		} else if("getDefinedInstanceSets".equals(name)) {
			try {
				ret = packageListIntoJSONResult(dm.getInstanceDistributionNames(), "instanceSets").toString();
			} catch (Exception e) {
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package instance set names."));
				ret = o.toString();
			}
		} else if("getCompatibleFeatures".equals(name)) {
			try {
				String instanceSet = paramMap.get("instanceSet")[0];
				InstanceDistribution dist = dm.getInstanceDistribution(instanceSet);
				// Feature names are filtered by the distribution's common tags; an unknown
				// instance set name fails here or earlier and yields the error JSON.
				Set<String> commonTags = dist.getCommonTags();
				ret = packageListIntoJSONResult(dm.getCompatibleFeatureNames(commonTags), "compatibleFeatures").toString();
			} catch (Exception e) {
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package compatible features."));
				ret = o.toString();
			}
		} else if ("getInstances".equals(name)) {
			try {
				String instanceSet = paramMap.get("instanceSet")[0];
				InstanceDistribution dist = dm.getInstanceDistribution(instanceSet);
				List<JSONObject> instances = new ArrayList<JSONObject>();
				// Each instance becomes a name and hash pair, in the distribution's iteration
				// order.
				for(ProblemInstance inst : dist) {
					JSONObject obj = new JSONObject();
					obj.accumulate("name", inst.getName());
					obj.accumulate("hash", inst.getHash());
					instances.add(obj);
				}
				ret = packageListIntoJSONResult(instances, "instances").toString();
			} catch (Exception e) {
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package compatible features."));
				ret = o.toString();
			}
		} else if("getCompatibleFeatureExtractors".equals(name)) {
			try {
				String instanceSetName = paramMap.get("instanceSet")[0];
				InstanceDistribution dist = dm.getInstanceDistribution(instanceSetName);
				Set<String> tags = dist.getCommonTags();
				List<JSONObject> nameVersions = new ArrayList<JSONObject>();
				
				// Each returned name/version pair triggers a further lookup of the full extractor
				// so its supported features can be listed.
				List<Pair<String, String>> fromDB = dm.getCompatibleFeatureExtractorNameVersions(tags);
				for(Pair<String,String> entry : fromDB) {
					JSONObject o = new JSONObject();
					o.put("name", entry.first());
					o.put("version", entry.second());
					
					FeatureExtractor extractor = dm.getFeatureExtractor(entry.first(), entry.second());
					Collection<Feature> features = extractor.getSupportedFeatures();
					// A TreeSet sorts the feature names and drops duplicates, so two features
					// sharing a name appear once.
					Set<String> featureNames = new TreeSet<String>();
					for(Feature f : features) {
						featureNames.add(f.getName());
					}
					
					o.put("features", featureNames);
					nameVersions.add(o);
				}
				ret = packageListIntoJSONResult(nameVersions, "compatibleFeatureExtractors").toString();
			} catch (Exception e) {
				e.printStackTrace();
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package compatible feature extractors."));
				ret = o.toString();
			}
		} else if("getCompatibleAlgorithms".equals(name)) {
	
			try {
				String instanceSetName = paramMap.get("instanceSet")[0];
				InstanceDistribution dist = dm.getInstanceDistribution(instanceSetName);
				Set<String> tags = dist.getCommonTags();
				// Implementations are filtered by the instance set's common tags; algorithms and
				// configurations are then gathered per implementation.
				List<Pair<String,String>> implementations = dm.getCompatibleImplementationNameVersions(tags);
				List<JSONObject> algsObj = new ArrayList<JSONObject>();
				
				for(Pair<String,String> entry : implementations) {
					List<String> algs = dm.getAlgorithmNames(entry.first(), entry.second());
					// All named configurations of the implementation are loaded once here, before
					// the algorithm loop, and reused to test each of its algorithms.
					List<Pair<String,ParameterSetting>> configurations = new ArrayList<Pair<String,ParameterSetting>>();
					List<String> configNames = dm.getConfigurationNames(entry.first(), entry.second());
					for(String conf : configNames) {
						ParameterSetting s = dm.getConfiguration(entry.first(), entry.second(), conf);
						configurations.add(new Pair<String,ParameterSetting>(conf,s));
					}
					
					for(String alg : algs) {
						Algorithm a = dm.getAlgorithm(alg);
						JSONObject o = new JSONObject();
						o.put("implementationName", entry.first());
						o.put("implementationVersion", entry.second());
						o.put("algorithmName", alg);

						// A parameterized algorithm lists only the stored configurations its
						// configuration space accepts, keyed by configuration name, and the
						// TreeMap keeps names sorted. For example, with configurations "a" and "b"
						// where only "b" passes isValidSetting, configurations becomes
						// {"b":{...}}. If none pass, the map is empty but isParameterized is still
						// true.
						if(a instanceof ParameterizedAlgorithm) {
							ParameterizedAlgorithm pAlg = (ParameterizedAlgorithm) a;
							Map<String, JSONObject> algConfigurations = new TreeMap<String, JSONObject>();
							ParameterSpace configSpace = pAlg.getConfigurationSpace();
							for(Pair<String, ParameterSetting> setting : configurations) {
								if(configSpace.isValidSetting(setting.second())) {
									JSONObject c = new JSONObject();
									for(String key : setting.second().keySet()) {
										c.put(key, setting.second().get(key));
									}
									algConfigurations.put(setting.first(), c);
								}
							}
							o.put("isParameterized", true);
							o.put("configurations", algConfigurations);
						} else {
							// A parameterless algorithm carries its own fixed setting, reported
							// under the single key "single configuration".
							Map<String, JSONObject> algConfiguration = new TreeMap<String, JSONObject>();
							ParameterSetting conf = a.getConfiguration();
							JSONObject c = new JSONObject();
							for(String key : conf.keySet()) {
								c.put(key, conf.get(key));
							}
							
							algConfiguration.put("single configuration", c);
							
							o.put("isParameterized", false);
							o.put("configurations", algConfiguration);
						}
						algsObj.add(o);
					}
					
				}
				
				ret = packageListIntoJSONResult(algsObj, "compatibleAlgorithms").toString();
			} catch (Exception e) {
				e.printStackTrace();
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package compatible algorithms."));
				ret = o.toString();
			}
		} else if("getDefinedMetrics".equals(name)) {
			// Unlike the other data branches, this one and the next have no try block, so a
			// failing data manager call propagates out of buildSnippet.
			ret = packageListIntoJSONResult(dm.getMetricNames(), "metrics").toString();
		} else if("getDefinedEnvironments".equals(name)) {
			ret = packageListIntoJSONResult(dm.getEnvironmentNames(), "environments").toString();
		} else if("getAlgorithmParameterSpaces".equals(name)) {
			try {
				Map<String, JSONObject> spaces = new HashMap<String, JSONObject>();
				// The algorithm value packs identifiers joined by the "_xXxversionxXx_" separator:
				// two parts are implementation name and version, three parts end with an algorithm
				// name. For example "solver_xXxversionxXx_1.2_xXxversionxXx_fast" splits to
				// ["solver","1.2","fast"] and the three-part branch looks up "fast". Any other
				// count leaves spaces empty yet still reports success.
				String[] algIds = paramMap.get("algorithm")[0].split("_xXxversionxXx_");

				if(algIds.length == 2) {
					AlgorithmImplementation implementation = dm.getImplementation(algIds[0], algIds[1]);
					// Only a meta-algorithm implementation fills spaces here, from its default
					// parameterized algorithm; other implementations yield an empty
					// parameterSpaces map with success true.
					if(implementation instanceof MetaAlgorithmImplementation) {
						ParameterizedAlgorithm alg = ((MetaAlgorithmImplementation) implementation).getDefaultParameterizedAlgorithm();
						ParameterSpace scenarioSpace = alg.getScenarioSpace();
						spaces.put("scenarioSpace", UIHelper.parameterSpaceToUIJSON(scenarioSpace, implementation));
						ParameterSpace configurationSpace = alg.getConfigurationSpace();
						spaces.put("configurationSpace", UIHelper.parameterSpaceToUIJSON(configurationSpace, implementation));
						ParameterSpace supportedInstanceOptionSpace = ((MetaAlgorithmImplementation) implementation).getSupportedInstanceOptionSpace();
						spaces.put("supportedInstanceOptionSpace", UIHelper.parameterSpaceToUIJSON(supportedInstanceOptionSpace, implementation));
					}
				} else if(algIds.length == 3) {
					Algorithm alg = dm.getAlgorithm(algIds[2]);
					AlgorithmImplementation implementation = alg.getImplementation();
					ParameterSpace scenarioSpace = alg.getScenarioSpace();
					spaces.put("scenarioSpace", UIHelper.parameterSpaceToUIJSON(scenarioSpace, implementation));
					if(alg instanceof ParameterizedAlgorithm) {
						ParameterizedAlgorithm pAlg = (ParameterizedAlgorithm) alg;
						ParameterlessAlgorithm plAlg = null;
						if(paramMap.containsKey("configuration")) {
							// The configuration value uses the same separator and must have at
							// least three parts; its third names a stored algorithm that must be
							// parameterless, otherwise the indexing or cast throws and the error
							// JSON is returned.
							String[] configurationIds = paramMap.get("configuration")[0].split("_xXxversionxXx_");
							plAlg = (ParameterlessAlgorithm) dm.getAlgorithm(configurationIds[2]);
						}
						ParameterSpace configurationSpace = pAlg.getConfigurationSpace();
						// Without a chosen configuration the space is rendered on its own; with
						// one, that algorithm's setting is passed to the UI conversion as well.
						if(plAlg == null) {
							spaces.put("configurationSpace", UIHelper.parameterSpaceToUIJSON(configurationSpace, implementation));
						} else {
							spaces.put("configurationSpace", UIHelper.parameterSpaceToUIJSON(configurationSpace, plAlg.getConfiguration(), implementation));
						}

						// The full specification text is parsed as JSON only to pull out its
						// "conditionals" object; if that key is missing getJSONObject throws and
						// the error JSON is returned.
						JSONObject conditionals = JSONObject.fromObject(configurationSpace.toFullSpec());
						spaces.put("conditionals", conditionals.getJSONObject("conditionals"));
					}
					// Checked for every three-part algorithm, parameterized or not, so a
					// parameterless algorithm of a meta-algorithm implementation also gets this
					// space.
					if(implementation instanceof MetaAlgorithmImplementation) {
						ParameterSpace supportedInstanceOptionSpace = ((MetaAlgorithmImplementation) alg.getImplementation()).getSupportedInstanceOptionSpace();
						spaces.put("supportedInstanceOptionSpace", UIHelper.parameterSpaceToUIJSON(supportedInstanceOptionSpace, implementation));
					}
				}
				JSONObject o = new JSONObject();
				o.accumulate("successful", true);
				JSONObject result = new JSONObject();
				result.accumulate("parameterSpaces", spaces);
				o.accumulate("result", result);
				ret = o.toString();
			} catch (Exception e) {
				e.printStackTrace();
				JSONObject o = new JSONObject();
				o.accumulate("successful", false);
				o.accumulate("errorMessage", new HalUIException("Could not package algorithm parameter spaces."));
				ret = o.toString();
			}
		} else if("getOtherAlgorithmSettingsSemantics".equals(name)) {
			// Keys are concatenated in user, instance, scenario order; a key found in more than
			// one list is processed twice by getSemanticInformation.
			List<String> semantics = new ArrayList<String>();
			semantics.addAll(Semantics.getUserSemantics());
			semantics.addAll(Semantics.getInstanceSemantics());
			semantics.addAll(Semantics.getScenarioSemantics());
			ret = getSemanticInformation(semantics).toString();
		} else if("getOutputSemantics".equals(name)) {
			List<String> semantics = new ArrayList<String>();
			semantics.addAll(Semantics.getUserSemantics());
			semantics.addAll(Semantics.getOutputSemantics());
			ret = getSemanticInformation(semantics).toString();
		} else {
			ret = "No snippet found: " + name;
		}
		return ret;
	}

	/**
	 * Wraps a list as {"successful":true,"result":{name:[...]}}; an empty list yields an empty
	 * array. toArray returns Object[], and the unchecked cast to T[] does not fail at runtime
	 * because T erases to Object here.
	 */
	public <T> JSONObject packageListIntoJSONResult(List<T> objects, String name) {
		T[] objArray = (T[]) objects.toArray();
		JSONObject o = new JSONObject();
		o.accumulate("successful", true);
		JSONObject result = new JSONObject();
		result.accumulate(name, objArray);
		o.accumulate("result", result);
		return o;
	}

	/**
	 * Builds {"successful":true,"semanticsOptions":{key:{humanReadableName, hasDomain, domain}}}
	 * for each key, taking the label and domain from the Semantics registry.
	 */
	public JSONObject getSemanticInformation(List<String> semantics) {
		JSONObject o = new JSONObject();
		JSONObject semanticsOptions = new JSONObject();
		
		for (String key : semantics) {
			JSONObject semanticsObj = new JSONObject();
			semanticsObj.accumulate("humanReadableName", Semantics.describe(key));
			
			Domain d = Semantics.getDomain(key);
			if(d != null) {
				JSONObject domain = buildDomainJSON(d);
				// A domain of a subtype buildDomainJSON does not handle comes back null, and then
				// neither hasDomain nor domain is written for that key.
				if(domain != null) {
					semanticsObj.accumulate("hasDomain", true);
					semanticsObj.accumulate("domain", domain);
				}
			} else {
				semanticsObj.accumulate("hasDomain", false);
			}
			// accumulate on an existing key turns its value into an array, so a duplicate key in
			// semantics produces an array of two descriptions instead of one object.
			semanticsOptions.accumulate(key, semanticsObj);
		}
		
		o.accumulate("successful", true);
		o.accumulate("semanticsOptions", semanticsOptions);
		
		return o;
	}
	
	/**
	 * Describes a domain for the UI as a type tag plus type-specific fields; hasDefaultValue is
	 * written only when a default exists, never as false. Returns null for any domain outside the
	 * six handled subtypes.
	 */
	public JSONObject buildDomainJSON(Domain d) {
		JSONObject obj = new JSONObject();
		if(d instanceof RealDomain) {
			RealDomain domain = (RealDomain) d;
			obj.accumulate("type", "REAL_INTERVAL");
			obj.accumulate("isLowerBoundOpen", domain.isLowerOpen());
			obj.accumulate("isUpperBoundOpen", domain.isUpperOpen());
			// Infinite bounds are sent as the strings "Infinity" and "-Infinity" because JSON has
			// no literal for them; a NaN lower bound is sent as "-Infinity" and a NaN upper bound
			// as "Infinity". Example: bounds [0, +inf] give lowerBound 0.0 and upperBound
			// "Infinity".
			double lb = domain.getLowerBound().doubleValue();
			if(Double.isNaN(lb)) {
				//TODO catch these strings at the HAL level; do not pass what is effectively a magic string to UI.
				obj.accumulate("lowerBound", "-Infinity");
			} else if(lb == Double.POSITIVE_INFINITY) {
				obj.accumulate("lowerBound", "Infinity");
			} else if(lb == Double.NEGATIVE_INFINITY) {
				obj.accumulate("lowerBound", "-Infinity");
			} else {
				obj.accumulate("lowerBound",lb);
			}
			double ub = domain.getUpperBound().doubleValue();
			if(Double.isNaN(ub)) {
				obj.accumulate("upperBound", "Infinity");
			} else if(ub == Double.POSITIVE_INFINITY) {
				obj.accumulate("upperBound", "Infinity");
			} else if(ub == Double.NEGATIVE_INFINITY) {
				obj.accumulate("upperBound", "-Infinity");
			} else {
				obj.accumulate("upperBound",ub);
			}
			// LOG and EXP pass through by name; LINEAR, a null scale and any other scale all map
			// to NO_TRANSFORMATION.
			NumericalDomain.Scale scale = domain.getScale();
			if(scale != null) {
				if(scale.equals(NumericalDomain.Scale.LINEAR)) {
					obj.accumulate("transformation", "NO_TRANSFORMATION");
				} else if(scale.equals(NumericalDomain.Scale.LOG)) {
					obj.accumulate("transformation", "LOG");
				} else if(scale.equals(NumericalDomain.Scale.EXP)) {
					obj.accumulate("transformation", "EXP");
				} else {
					obj.accumulate("transformation", "NO_TRANSFORMATION");
				}
			} else {
				obj.accumulate("transformation", "NO_TRANSFORMATION");
			}
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				// The default must be stored as a Double; another Number type would make this cast
				// throw a ClassCastException.
				double defaultValue = (Double) domain.getDefaultValue();
				obj.accumulate("defaultValue",defaultValue);
			}
		} else if(d instanceof IntegerDomain) {
			IntegerDomain domain = (IntegerDomain) d;
			obj.accumulate("type", "INTEGER_INTERVAL");
			long lb = domain.getLowerBound().longValue();
			// Integer bounds are compared as longs against the IntegerDomain.POSITIVE_INFINITY and
			// NEGATIVE_INFINITY values rather than floating infinities; any other value is sent as
			// a number.
			if(lb == IntegerDomain.POSITIVE_INFINITY.longValue()) {
				obj.accumulate("lowerBound", "Infinity");
			} else if(lb == IntegerDomain.NEGATIVE_INFINITY.longValue()) {
				obj.accumulate("lowerBound", "-Infinity");
			} else {
				obj.accumulate("lowerBound",lb);
			}
			long ub = domain.getUpperBound().longValue();
			if(ub == IntegerDomain.POSITIVE_INFINITY.longValue()) {
				obj.accumulate("upperBound", "Infinity");
			} else if(ub == IntegerDomain.NEGATIVE_INFINITY.longValue()) {
				obj.accumulate("upperBound", "-Infinity");
			} else {
				obj.accumulate("upperBound",ub);
			}
			NumericalDomain.Scale scale = domain.getScale();
			if(scale != null) {
				if(scale.equals(NumericalDomain.Scale.LINEAR)) {
					obj.accumulate("transformation", "NO_TRANSFORMATION");
				} else if(scale.equals(NumericalDomain.Scale.LOG)) {
					obj.accumulate("transformation", "LOG");
				} else if(scale.equals(NumericalDomain.Scale.EXP)) {
					obj.accumulate("transformation", "EXP");
				} else {
					obj.accumulate("transformation", "NO_TRANSFORMATION");
				}
			} else {
				obj.accumulate("transformation", "NO_TRANSFORMATION");
			}
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				// The default must be stored as a Long for this cast to succeed.
				long defaultValue = (Long) domain.getDefaultValue();
				obj.accumulate("defaultValue",defaultValue);
			}
		} else if(d instanceof BooleanDomain) {
			BooleanDomain domain = (BooleanDomain) d;
			obj.accumulate("type","BOOLEAN");
			obj.accumulate("regex", domain.getRegex());
			obj.accumulate("isInverted", domain.isInverted());
			
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				obj.accumulate("defaultValue",domain.getDefaultValue());
			}
		} else if(d instanceof StringDomain) {
			StringDomain domain = (StringDomain) d;
			obj.accumulate("type","STRING");
			obj.accumulate("regex",domain.getRegex());	
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				obj.accumulate("defaultValue",domain.getDefaultValue());
			}
		} else if(d instanceof CategoricalDomain) {
			CategoricalDomain domain = (CategoricalDomain) d;
			obj.accumulate("type","CATEGORICAL");
			// Values are listed as their toString forms in the domain's iteration order, while the
			// default is written as stored.
			Iterator<Object> it = domain.iterator();
			List<String> values = new ArrayList<String>();
			while(it.hasNext()) {
				Object o = it.next();
				values.add(o.toString());	
			}
			obj.accumulate("values", values);
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				obj.accumulate("defaultValue",domain.getDefaultValue());
			}
		} else if(d instanceof FileDomain) {
			FileDomain domain = (FileDomain) d;
			obj.accumulate("type", "FILE");
			FileDomain.Restriction r = domain.getRestriction();
			// Only EXISTS and ANY are mapped; any other restriction leaves filePathRestrictions
			// absent.
			if(r.equals(FileDomain.Restriction.EXISTS)) {
				obj.accumulate("filePathRestrictions", "EXISTS");
			} else if(r.equals(FileDomain.Restriction.ANY)) {
				obj.accumulate("filePathRestrictions", "ANY");
			}
			if(domain.getDefaultValue() != null) {
				obj.accumulate("hasDefaultValue", true);
				obj.accumulate("defaultValue",domain.getDefaultValue());
			}
		} else {
			obj = null; //No domain (shouldn't reach here)
		}
		return obj;
	}

	
	/**
	 * Processes no snippets; every name gets the same not-found text that buildSnippet gives for
	 * unknown names.
	 */
	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "No snippet found: " + name;
	}

	/**
	 * Must be called before buildSnippet; a later call replaces the manager used by all following
	 * snippet requests.
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
		
	}

}
