package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;

/**
 * A request with the stored run that answers it: the run's own status and measured time
 * ("original"), and what the request reports of them.
 */
public class RequestedRunBean {

	private Long id = null, runId = null, parentId = null, hostId = null, startTime = null, finishTime = null;
	private Double status = 0.0, originalStatus = 0.0, measuredCpuTime = 0.0, originalMeasuredTime = 0.0, overheadCpuTime = 0.0;
	private String scenarioHash = null, activeDetails = null, spec = null, outputs = null, environmentSpec = null;
	private AlgorithmRunRequest request = null;

	public RequestedRunBean() {
	}

	public RequestedRunBean(AlgorithmRunRequest request) {
		setRequest(request);
		id = request.getId();
		parentId = request.getParentId();
		scenarioHash = request.getScenarioHash();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getHostId() {
		return hostId;
	}

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	/**
	 * @return the start time in milliseconds, or null
	 */
	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Long finishTime) {
		this.finishTime = finishTime;
	}

	public double getStatus() {
		return status == null ? 0.0 : status;
	}

	public void setStatus(Double status) {
		this.status = status;
	}

	public Double getOriginalStatus() {
		return originalStatus;
	}

	public void setOriginalStatus(Double originalStatus) {
		this.originalStatus = originalStatus;
	}

	public Double getMeasuredCpuTime() {
		return measuredCpuTime;
	}

	public void setMeasuredCpuTime(Double measuredCpuTime) {
		this.measuredCpuTime = measuredCpuTime;
	}

	public double getOriginalMeasuredTime() {
		return originalMeasuredTime == null ? 0.0 : originalMeasuredTime;
	}

	public void setOriginalMeasuredTime(Double originalMeasuredTime) {
		this.originalMeasuredTime = originalMeasuredTime;
	}

	public Double getOverheadCpuTime() {
		return overheadCpuTime;
	}

	public void setOverheadCpuTime(Double overheadCpuTime) {
		this.overheadCpuTime = overheadCpuTime;
	}

	public String getScenarioHash() {
		return scenarioHash;
	}

	public void setScenarioHash(String scenarioHash) {
		this.scenarioHash = scenarioHash;
	}

	/**
	 * @param activeDetails the active run properties as a JSON object
	 */
	public void setActiveDetails(String activeDetails) {
		this.activeDetails = activeDetails;
	}

	public String getActiveDetailsString() {
		return activeDetails;
	}

	/**
	 * @return the full spec of the request as stored
	 */
	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	/**
	 * @return the stored outputs: a JSON object of [value, time] lists by output name
	 */
	public String getOutputs() {
		return outputs;
	}

	public void setOutputs(String outputs) {
		this.outputs = outputs;
	}

	/**
	 * @return the spec of the stored environment the run was done in, or null
	 */
	public String getEnvironmentSpec() {
		return environmentSpec;
	}

	public void setEnvironmentSpec(String environmentSpec) {
		this.environmentSpec = environmentSpec;
	}

	public AlgorithmRunRequest getRequest() {
		return request;
	}

	public void setRequest(AlgorithmRunRequest request) {
		this.request = request;
	}

	@Override
	public String toString() {
		return "RequestedRunBean(" + id + ", " + runId + ", " + status + ")";
	}
}
