package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * What to run: an implementation with a configuration and a scenario on a problem instance, and
 * how: whether the run is archived, may be distributed or reuse an archived run, has its
 * MAX_CPUTIME enforced, is a meta-algorithm's target run, and is run by the lab or by an outside
 * caller. Requests are equal when they ask for the same run.
 */
public class AlgorithmRunRequest implements JsonSerializable {

	private final AlgorithmImplementation implementation;
	private final ParameterSetting configuration;
	private final ParameterSetting scenario;
	private final ProblemInstance instance;
	private volatile Long id = null;
	private volatile Long parentId = null;
	private volatile String name = null;
	private volatile String description = null;
	private volatile boolean archiveRun = true;
	private volatile boolean distributedExecutionOK = true;
	private volatile boolean enforceMaxTime = true;
	private volatile boolean targetRun = false;
	private volatile boolean halRunnable = true;
	private volatile boolean reusedRunOK = true;
	private volatile Environment requestedEnvironment = null;

	public AlgorithmRunRequest(AlgorithmImplementation implementation, ParameterSetting configuration, ParameterSetting scenario,
			ProblemInstance instance) {
		this.implementation = implementation;
		this.configuration = configuration;
		this.scenario = scenario;
		this.instance = instance;
	}

	public AlgorithmImplementation getImplementation() {
		return implementation;
	}

	public ParameterSetting getConfiguration() {
		return configuration;
	}

	public ParameterSetting getScenario() {
		return scenario;
	}

	public ProblemInstance getProblemInstance() {
		return instance;
	}

	public ParameterSpace getOutputSpace() {
		return implementation.getOutputSpace();
	}

	/**
	 * @return a scenario value, by name or semantic, or null if unset
	 */
	public Object getScenarioValue(String key) {
		return scenario.get(key);
	}

	public Object getConfigurationValue(String key) {
		return configuration.get(key);
	}

	public String getScenarioHash() {
		return scenario.getHash();
	}

	/**
	 * @return the id a data manager gave the request, or null
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param dm the data manager that stored the request and gave the id
	 */
	public void setId(ReadOnlyDataManager dm, Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	/**
	 * @param parentId the id of the meta-algorithm's run this request is a subrun of
	 */
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getArchiveRun() {
		return archiveRun;
	}

	public void setArchiveRun(boolean archiveRun) {
		this.archiveRun = archiveRun;
	}

	public void setDistributedExecutionOK(boolean ok) {
		this.distributedExecutionOK = ok;
	}

	public void setEnforceMaxTime(boolean enforce) {
		this.enforceMaxTime = enforce;
	}

	/**
	 * @return whether a run is stopped when it uses more CPU time than its MAX_CPUTIME allows
	 */
	public boolean getEnforceMaxTime() {
		return enforceMaxTime;
	}

	public void setTargetRun(boolean targetRun) {
		this.targetRun = targetRun;
	}

	/**
	 * @return whether this is a target run of a meta-algorithm
	 */
	public boolean getTargetRun() {
		return targetRun;
	}

	public boolean getHalRunnable() {
		return halRunnable;
	}

	public void setHalRunnable(boolean halRunnable) {
		this.halRunnable = halRunnable;
	}

	public boolean isReusedRunOK() {
		return reusedRunOK;
	}

	/**
	 * @param ok whether the request may be answered by a stored run instead of being run
	 */
	public void setReusedRunOK(boolean ok) {
		this.reusedRunOK = ok;
	}

	/**
	 * @return the environment the request is to be run in, or null when none was asked for
	 */
	public Environment getRequestedEnvironment() {
		return requestedEnvironment;
	}

	public void setRequestedEnvironment(Environment environment) {
		this.requestedEnvironment = environment;
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<AlgorithmRunRequest>(this).getStubSpec();
		o.put("implementation", JSONObject.fromObject(implementation.toSpec()));
		o.put("configuration", JSONObject.fromObject(configuration.toSpec()));
		o.put("scenario", JSONObject.fromObject(scenario.toSpec()));
		if(instance != null) o.put("instance", JSONObject.fromObject(instance.toSpec()));
		return o;
	}

	/**
	 * @return the spec with the request's name, description and run options added
	 */
	public JSONObject getFullSpecStub() {
		JSONObject o = buildSpec();
		o.put("name", name);
		o.put("description", description);
		o.put("archiveRun", archiveRun);
		o.put("distributedExecutionOK", distributedExecutionOK);
		o.put("enforceMaxTime", enforceMaxTime);
		o.put("targetRun", targetRun);
		o.put("halRunnable", halRunnable);
		o.put("reusedRunOK", reusedRunOK);
		return o;
	}

	/**
	 * Rebuilds a request from its spec or full spec; the id is not part of either.
	 */
	public static AlgorithmRunRequest fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(AlgorithmRunRequest.class, spec);
		AlgorithmRunRequest out = new AlgorithmRunRequest(Misc.<AlgorithmImplementation>fromSpec(o.getString("implementation")),
				ParameterSetting.fromSpec(o.getString("configuration")), ParameterSetting.fromSpec(o.getString("scenario")),
				o.has("instance") ? Misc.<ProblemInstance>fromSpec(o.getString("instance")) : null);
		if(o.has("name") && !(o.get("name") instanceof JSONNull)) out.name = o.getString("name");
		if(o.has("description") && !(o.get("description") instanceof JSONNull)) out.description = o.getString("description");
		out.archiveRun = o.optBoolean("archiveRun", true);
		out.distributedExecutionOK = o.optBoolean("distributedExecutionOK", true);
		out.enforceMaxTime = o.optBoolean("enforceMaxTime", true);
		out.targetRun = o.optBoolean("targetRun", false);
		out.halRunnable = o.optBoolean("halRunnable", true);
		out.reusedRunOK = o.optBoolean("reusedRunOK", true);
		return out;
	}

	@Override
	public String toFullSpec() {
		return getFullSpecStub().toString();
	}

	@Override
	public boolean equals(Object o) {
		return new JsonHelper<AlgorithmRunRequest>(this).getEquals(o);
	}

	@Override
	public int hashCode() {
		return toSpec().hashCode();
	}

	@Override
	public String toString() {
		return "AlgorithmRunRequest(" + implementation + ", " + configuration + ", " + scenario + ", " + instance + ")";
	}
}
