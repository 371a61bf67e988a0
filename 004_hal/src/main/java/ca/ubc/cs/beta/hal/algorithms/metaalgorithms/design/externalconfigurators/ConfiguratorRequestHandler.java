/*
 * Decodes JSON request strings that reach the run's XML-RPC server and forwards the values to the
 * owning configuration run, returning its answer as a string. The server's factory builds a
 * handler per request, bound to the run that started the server, so the handler keeps only that
 * reference. A wrapper first asks for a call string, which registers an external run and returns
 * its id. It then reports that run's pid and finally its output against the id; ids not registered
 * in the run throw.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.externalconfigurators;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

public class ConfiguratorRequestHandler {

	private AbstractExternalConfiguratorImplementation.ExternalConfigurationMetaAlgorithmRun metaalgorithm;

	public ConfiguratorRequestHandler(
			AbstractExternalConfiguratorImplementation.ExternalConfigurationMetaAlgorithmRun proc)
	{
		metaalgorithm = proc;	
	}

	public String doRun(String runRequestJSON)
	{
		JSONObject json = JSONObject.fromObject(runRequestJSON);
		String instance = json.getString("instanceName");
		long seed = json.getLong("instanceSeed");
		double runtimeCutoff = json.getDouble("runtimeCutoff");
		long runlengthCutoff = json.getLong("runlengthCutoff");
		JSONObject paramSet = json.getJSONObject("parameters");

		ParameterSettingBuilder parameterMap = new ParameterSettingBuilder();
		for(@SuppressWarnings("unchecked")
		Iterator<Map.Entry<Object, Object>> it = paramSet.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Object, Object> kv = it.next();
			parameterMap.put((String) kv.getKey(), kv.getValue());
		}

		// Parameter values are passed on as the JSON library typed them; when the run cannot build
		// a target request it answers "bad config".
		return metaalgorithm.doRun(instance, seed, runtimeCutoff, runlengthCutoff, parameterMap.build());
	}
	
	public String requestExternalRunCallstring(String runRequestJSON)
	{

		JSONObject json = JSONObject.fromObject(runRequestJSON);
		int wrapperPID = json.getInt("wrapperPID");
		String instance = json.getString("instanceName");
		int seed = json.getInt("instanceSeed");
		double runtimeCutoff = json.getDouble("runtimeCutoff");
		int runlengthCutoff = json.getInt("runlengthCutoff");
		JSONObject paramSet = json.getJSONObject("parameters");

		ParameterSettingBuilder parameterMap = new ParameterSettingBuilder();
		for(Object s: paramSet.keySet())
		{
			parameterMap.put((String) s, paramSet.get(s));
		}

		return metaalgorithm.requestExternalRunCallstring(wrapperPID, instance, seed, runtimeCutoff, runlengthCutoff, parameterMap.build());
	}

	public String reportExternalRunPID(String pidReportJSON)
	{
		JSONObject json = JSONObject.fromObject(pidReportJSON);
		int pid = json.getInt("pid");
		int rid = json.getInt("rid");
		// The reply is the pid the run holds after the reported pid is passed to it.
		long realPid= metaalgorithm.reportExternalRunPID(rid, pid);
		return String.valueOf(realPid);
	}

	public String reportExternalRunOutput(String outputReportJSON)
	{
		JSONObject json = JSONObject.fromObject(outputReportJSON);
		String stdout = json.getString("stdout");
		String stderr = json.getString("stderr");
		int rid = json.getInt("rid");
		// An exit status of 42 or 143 is forwarded with a run status of 0.5; any other status is
		// forwarded with null.
		int exitStatus  = json.getInt("status");
		metaalgorithm.reportExternalRunOutput(rid,exitStatus,stdout,stderr);
		return "success";
	}
}
