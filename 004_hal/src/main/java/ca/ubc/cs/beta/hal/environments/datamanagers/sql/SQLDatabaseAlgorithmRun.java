package ca.ubc.cs.beta.hal.environments.datamanagers.sql;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.environments.AbstractAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.datamanagers.DatabaseAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.RequestedRunBean;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A run read from the SQL data manager. Read for a request that is answered from the archive,
 * it shows nothing until it is run, and then reports the stored run's outputs and status; read
 * as it is stored, it shows them at once.
 */
public class SQLDatabaseAlgorithmRun extends AbstractAlgorithmRun implements DatabaseAlgorithmRun {

	private final RequestedRunBean bean;
	private final AbstractSQLDataManager dm;
	private final boolean reused;

	public SQLDatabaseAlgorithmRun(RequestedRunBean bean, AbstractSQLDataManager dm) {
		super(requestOf(bean), dm.getReadOnlyView());
		this.bean = bean;
		this.dm = dm;
		this.reused = bean.getRequest() != null;
		if(!reused) restore();
	}

	private static AlgorithmRunRequest requestOf(RequestedRunBean bean) {
		if(bean.getRequest() != null) return bean.getRequest();
		AlgorithmRunRequest r = AlgorithmRunRequest.fromSpec(bean.getSpec());
		r.setId(null, bean.getId());
		r.setParentId(bean.getParentId());
		if(bean.getEnvironmentSpec() != null) r.setRequestedEnvironment(Environment.fromSpec(bean.getEnvironmentSpec()));
		return r;
	}

	/**
	 * Puts in the stored outputs, at their times.
	 */
	private void restore() {
		JSONObject o = (bean.getOutputs() == null) ? new JSONObject() : JSONObject.fromObject(bean.getOutputs());
		TreeMap<Double, java.util.Map<String, Object>> byTime = new TreeMap<Double, java.util.Map<String, Object>>();
		for(Object k : o.keySet()) {
			for(Object v : o.getJSONArray((String) k)) {
				JSONArray a = (JSONArray) v;
				// an object is stored as its spec
				Object x = (a.get(0) instanceof JSONObject && ((JSONObject) a.get(0)).has(JsonSerializable.CLASSNAME)) ? Misc.fromSpec(a.get(0).toString()) : a.get(0);
				byTime.computeIfAbsent(a.getDouble(1), t -> new TreeMap<String, Object>()).put((String) k, x);
			}
		}
		for(java.util.Map.Entry<Double, java.util.Map<String, Object>> e : byTime.entrySet()) {
			updateOutput(e.getValue(), e.getKey());
		}
	}

	@Override
	protected void start() {
		if(reused) restore();
		setStatus(bean.getStatus());
	}

	public Long getRunId() {
		return bean.getRunId();
	}

	public RequestedRunBean getBean() {
		return bean;
	}

	@Override
	public boolean wasReused() {
		return reused;
	}

	@Override
	public double getStatus() {
		return (!reused && !wasRunCalled()) ? bean.getStatus() : super.getStatus();
	}

	@Override
	public synchronized double waitFor() throws InterruptedException {
		return (!reused && !wasRunCalled()) ? bean.getStatus() : super.waitFor();
	}

	@Override
	public Date getStartTime() {
		return bean.getStartTime() == null ? super.getStartTime() : new Date(bean.getStartTime());
	}

	@Override
	public Date getFinishTime() {
		return bean.getFinishTime() == null ? super.getFinishTime() : new Date(bean.getFinishTime());
	}

	@Override
	public String getHostName() {
		String h = bean.getHostId() == null ? null : dm.getHostName(bean.getHostId());
		return h == null ? super.getHostName() : h;
	}

	@Override
	public java.util.List<String> getHostMACs() {
		return Collections.emptyList();
	}

	@Override
	public double measureCpuTime() {
		return bean.getMeasuredCpuTime() == null ? 0.0 : bean.getMeasuredCpuTime();
	}

	/**
	 * @return the stored runs recorded with this run as their parent; a reused run answers a new
	 *         request, which has none
	 */
	@Override
	public List<AlgorithmRun> getSubruns() {
		return reused ? super.getSubruns() : dm.getSubruns(getId());
	}

	@Override
	public long getSubrunCount() {
		return getSubruns().size();
	}

	@Override
	public double getOverheadCpuTime() {
		return (bean.getOverheadCpuTime() == null ? 0.0 : bean.getOverheadCpuTime()) + super.getOverheadCpuTime();
	}
}
