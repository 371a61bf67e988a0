package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A program run as an outside process. Its spec is the format users write algorithms in:
 * <pre>
 * {'name':'solver', 'command':'java', 'path':'.', 'tags':[['sat']], 'deterministic':false,
 *  'inputFormat':{'callstring':['-jar solver.jar -t $time$ [-s $seed$]']},
 *  'inputs':{'time':{'domain':'Real[0, 10]', 'default':1, 'scale':'LOG', 'conditional':[{'x':{'domain':'[1, 2]'}}]},
 *            'seed':{'domain':'Integer[1, 100]', 'semantics':'SEED'}, 'mode':{'domain':'[a, b]', 'fixed':true}},
 *  'outputFormat':{'stdout':['result $q$']}, 'outputs':{'q':{'semantics':'SOLUTION_QUALITY'}},
 *  'prohibited':[{'time':{'domain':'Real[5, 10]'}, 'mode':{'domain':'[a]'}}]}
 * </pre>
 * Inputs with an instance semantic (INSTANCE_FILE) take their value from the problem instance;
 * inputs with a scenario semantic, or marked fixed, belong to the scenario; the others to the
 * configuration. An input or output without a domain takes its semantic's. The scenario always
 * holds MAX_CPUTIME and MAX_RUNLENGTH. In the callstring, $name$ stands for a value, [...] for a
 * part left out when a value in it is unset or inactive, and ` makes the next character plain.
 */
public class ExternalAlgorithmImplementation extends AlgorithmImplementation {

	private static final List<String> PROPERTIES = Arrays.asList("deterministic", "cutoffAgnostic", "exportable");
	private static final List<String> DFLT_SCENARIO = Arrays.asList("MAX_CPUTIME", "MAX_RUNLENGTH");

	private final String command;
	private final File workingDir;
	private final List<String> callstring;
	private final JSONObject outputFormat;
	private final Map<String, String> instanceInputs;

	private ExternalAlgorithmImplementation(String name, String version, Map<String, Object> properties, Set<Set<String>> tags, String command,
			File workingDir, List<String> callstring, JSONObject outputFormat, Map<String, String> instanceInputs,
			ParameterSpace configurationSpace, ParameterSpace scenarioSpace, ParameterSpace outputSpace) {
		super(name, version, properties, tags, configurationSpace, scenarioSpace, outputSpace);
		this.command = command;
		this.workingDir = workingDir;
		this.callstring = Collections.unmodifiableList(callstring);
		this.outputFormat = outputFormat;
		this.instanceInputs = Collections.unmodifiableMap(instanceInputs);
	}

	/**
	 * @return the directory the program is run in
	 */
	public File getWorkingDir() {
		return workingDir;
	}

	public List<String> getInputFormat() {
		return callstring;
	}

	/**
	 * @return the output patterns by stream: {"stdout":[...], "stderr":[...]}
	 */
	public JSONObject getOutputFormat() {
		return JSONObject.fromObject(outputFormat);
	}

	/**
	 * @return an absolute path for a file or path, relative ones taken from the reference point
	 */
	public String resolvePath(Object path) {
		File f = (path instanceof File) ? (File) path : new File(String.valueOf(path));
		return (f.isAbsolute() ? f : new File(Global.getReferencePoint(), f.getPath())).getAbsolutePath();
	}

	/**
	 * @return the command line for a request: the command followed by the callstring with its
	 *         placeholders filled. A placeholder outside [...] without a value is left as it is,
	 *         as in a sample command line for a design that has no instance yet.
	 * @throws IllegalArgumentException for an unclosed $ or [
	 */
	public String getCommandString(AlgorithmRunRequest request) {
		String template = command + (callstring.isEmpty() ? "" : " " + String.join(" ", callstring));
		StringBuilder top = new StringBuilder();
		Deque<StringBuilder> parts = new ArrayDeque<StringBuilder>();
		Deque<Boolean> complete = new ArrayDeque<Boolean>();
		parts.push(top);
		complete.push(true);
		for(int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			if(c == '`' && i + 1 < template.length()) {
				parts.peek().append(template.charAt(++i));
			} else if(c == '$') {
				int end = template.indexOf('$', i + 1);
				if(end < 0) throw new IllegalArgumentException("Unclosed $ in " + template);
				String var = template.substring(i + 1, end);
				Object v = valueOf(var, request);
				if(v != null) {
					parts.peek().append(v instanceof File ? ((File) v).getPath() : v.toString());
				} else if(parts.size() == 1) {
					parts.peek().append('$').append(var).append('$');
				} else {
					complete.pop();
					complete.push(false);
				}
				i = end;
			} else if(c == '[') {
				parts.push(new StringBuilder());
				complete.push(true);
			} else if(c == ']' && parts.size() > 1) {
				StringBuilder part = parts.pop();
				if(complete.pop()) parts.peek().append(part);
			} else {
				parts.peek().append(c);
			}
		}
		if(parts.size() > 1) throw new IllegalArgumentException("Unclosed [ in " + template);
		return top.toString().trim();
	}

	/**
	 * @return the value of a callstring variable, by name or semantic, or null when it is unset
	 *         or inactive
	 */
	private Object valueOf(String var, AlgorithmRunRequest request) {
		if(instanceInputs.containsKey(var)) {
			ProblemInstance pi = request.getProblemInstance();
			Object f = (pi == null) ? null : pi.getFeatureValue(instanceInputs.get(var));
			return f == null ? null : resolvePath(f);
		}
		ParameterSetting cfg = request.getConfiguration();
		if(getConfigurationSpace().containsKey(var)) {
			return getConfigurationSpace().isActive(var, cfg) ? cfg.get(var) : null;
		}
		return request.getScenario().get(var);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ExternalAlgorithmImplementation>(this).getStubSpec();
		o.put("name", getName());
		o.put("version", getVersion());
		o.put("command", command);
		o.put("path", workingDir.getPath());
		o.put("tags", JsonHelper.tagSetsToJson(getRequiredTags()));
		for(String p : PROPERTIES) {
			if(getProperty(p) != null) o.put(p, getProperty(p));
		}
		JSONObject in = new JSONObject();
		in.put("callstring", JSONArray.fromObject(callstring));
		o.put("inputFormat", in);
		o.put("outputFormat", outputFormat);
		Map<String, JSONObject> inputs = new TreeMap<String, JSONObject>();
		for(Map.Entry<String, String> e : instanceInputs.entrySet()) {
			JSONObject i = new JSONObject();
			i.put("semantics", e.getValue());
			inputs.put(e.getKey(), i);
		}
		writeInputs(getConfigurationSpace(), false, inputs);
		writeInputs(getScenarioSpace(), true, inputs);
		o.put("inputs", inputs);
		Map<String, JSONObject> outputs = new TreeMap<String, JSONObject>();
		writeInputs(getOutputSpace(), false, outputs);
		o.put("outputs", outputs);
		o.put("prohibited", JSONObject.fromObject(getConfigurationSpace().toSpec()).get("prohibited"));
		return o;
	}

	private static void writeInputs(ParameterSpace space, boolean scenario, Map<String, JSONObject> out) {
		JSONObject spec = JSONObject.fromObject(space.toSpec());
		JSONObject conditionals = spec.getJSONObject("conditionals");
		for(String name : space.keySet()) {
			JSONObject i = spec.getJSONObject("parameters").getJSONObject(name);
			for(Map.Entry<String, String> s : space.getSemantics().entrySet()) {
				if(s.getValue().equals(name)) i.put("semantics", s.getKey());
			}
			if(scenario && !(i.has("semantics") && Semantics.getScenarioSemantics().contains(i.getString("semantics")))) i.put("fixed", true);
			if(conditionals.has(name)) i.put("conditional", conditionals.get(name));
			out.put(name, i);
		}
	}

	/**
	 * Reads an implementation from the user's format above, or from its own spec.
	 *
	 * @throws IllegalArgumentException for an input or output without a domain, or a domain,
	 *         default or scale that cannot be read
	 */
	public static ExternalAlgorithmImplementation fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(ExternalAlgorithmImplementation.class, spec);
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		for(String p : PROPERTIES) {
			if(o.has(p)) properties.put(p, o.get(p));
		}
		Set<Set<String>> tags = o.has("tags") ? JsonHelper.tagSetsFromJson(o.getJSONArray("tags")) : new LinkedHashSet<Set<String>>();
		List<String> callstring = new ArrayList<String>();
		JSONObject inputFormat = o.optJSONObject("inputFormat");
		if(inputFormat != null && inputFormat.has("callstring")) {
			for(Object s : inputFormat.getJSONArray("callstring")) {
				callstring.add(s.toString());
			}
		}
		JSONObject outputFormat = o.has("outputFormat") ? o.getJSONObject("outputFormat") : new JSONObject();

		Map<String, String> instanceInputs = new LinkedHashMap<String, String>();
		JSONObject cfg = emptySpace(), scn = emptySpace(), out = emptySpace();
		JSONObject inputs = o.optJSONObject("inputs");
		for(Object k : inputs == null ? Collections.emptySet() : inputs.keySet()) {
			JSONObject in = inputs.getJSONObject((String) k);
			String semantic = in.has("semantics") ? in.getString("semantics") : null;
			if(semantic != null && Semantics.getInstanceSemantics().contains(semantic)) {
				instanceInputs.put((String) k, semantic);
			} else {
				boolean scenario = in.optBoolean("fixed") || (semantic != null && Semantics.getScenarioSemantics().contains(semantic));
				addParameter(scenario ? scn : cfg, (String) k, in, semantic);
			}
		}
		for(String s : DFLT_SCENARIO) {
			if(!scn.getJSONObject("semantics").has(s) && !scn.getJSONObject("parameters").has(s)) {
				JSONObject in = new JSONObject();
				addParameter(scn, s, in, s);
			}
		}
		JSONObject outputs = o.optJSONObject("outputs");
		for(Object k : outputs == null ? Collections.emptySet() : outputs.keySet()) {
			JSONObject in = outputs.getJSONObject((String) k);
			addParameter(out, (String) k, in, in.has("semantics") ? in.getString("semantics") : null);
		}
		if(o.has("prohibited")) cfg.put("prohibited", o.getJSONArray("prohibited"));

		return new ExternalAlgorithmImplementation(o.optString("name", ""), o.optString("version", ""), properties, tags,
				o.optString("command", ""), new File(o.optString("path", ".")), callstring, outputFormat, instanceInputs,
				ParameterSpace.fromSpec(cfg.toString()), ParameterSpace.fromSpec(scn.toString()), ParameterSpace.fromSpec(out.toString()));
	}

	private static JSONObject emptySpace() {
		JSONObject s = new JSONObject();
		s.put("parameters", new JSONObject());
		s.put("semantics", new JSONObject());
		s.put("conditionals", new JSONObject());
		return s;
	}

	private static void addParameter(JSONObject space, String name, JSONObject in, String semantic) {
		JSONObject d = new JSONObject();
		if(in.has("domain")) {
			d.put("domain", in.get("domain"));
		} else {
			Domain sd = (semantic == null) ? null : Semantics.getDomain(semantic);
			if(sd == null) throw new IllegalArgumentException(name + " has neither a domain nor a semantic with one");
			d.put("domain", sd.toString());
		}
		if(in.has("default")) d.put("default", in.get("default"));
		if(in.has("scale")) d.put("scale", in.get("scale"));
		space.getJSONObject("parameters").put(name, d);
		if(semantic != null) space.getJSONObject("semantics").put(semantic, name);
		if(in.has("conditional")) space.getJSONObject("conditionals").put(name, in.get("conditional"));
	}
}
