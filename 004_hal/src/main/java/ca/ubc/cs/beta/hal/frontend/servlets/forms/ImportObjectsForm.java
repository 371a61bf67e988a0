/*
 * Takes a pasted spec, turns it into an object with Misc.fromSpec and adds it to the data manager
 * according to its runtime type. The first matching instanceof branch wins, so the order matters
 * for an object that fits several types. A spec of any other type is refused. buildForm posts the
 * text area to /hal/processForm/importObjects and shows the reply, but does not close the form.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.Map;

/**
 * Imports an object from its spec (as ExportObjectsForm gives it) into the data manager.
 */
public class ImportObjectsForm implements WebFormHelper {

	protected FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Import an object</h2><hr><form id=\"importObjects\">");
		// The text area's name is the key processForm reads the spec from.
		buf.append("<div class=\"formElement\">Spec of an instance set, feature, execution manager, environment, metric, implementation or algorithm:<br>");
		buf.append("<textarea name=\"importObjects_spec\" rows=\"12\" cols=\"100\"></textarea></div>");
		buf.append("<hr><div class=\"center\"><input type=\"button\" value=\"Cancel\" onclick=\"closeForm()\"> <input type=\"button\" id=\"importObjects_submit\" value=\"Import\"> <span id=\"importObjects_status\"></span></div></form>");
		buf.append("<script type=\"text/javascript\">$('#importObjects_submit').click( function() {");
		buf.append("$.post('/hal/processForm/importObjects', $('#importObjects').serialize(), function(data) { $('#importObjects_status').html(data); }, 'html');");
		buf.append("} );</script>");
		return buf.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		try {
			// A missing field throws, and the catch reports it as false.
			String spec = paramMap.get("importObjects_spec")[0];
			Object o = Misc.fromSpec(spec);
			if (o instanceof InstanceDistribution) {
				dm.addInstanceDistribution((InstanceDistribution) o);
			} else if (o instanceof Feature) {
				dm.addFeature((Feature) o);
			} else if (o instanceof ExecutionManager) {
				// stored under the name its exported spec carries
				((ExecutionManager) o).setName(net.sf.json.JSONObject.fromObject(spec).optString("name", null));
				dm.addExecutionManager((ExecutionManager) o);
			} else if (o instanceof Environment) {
				dm.addEnvironment((Environment) o);
			} else if (o instanceof PerformanceMetric) {
				// The unchecked cast fixes the metric's type argument to AlgorithmRun; that
				// argument is not checked at runtime.
				dm.addMetric((PerformanceMetric<AlgorithmRun>) o);
			} else if (o instanceof AlgorithmImplementation) {
				// Implementations are tested before algorithms, so an object of both types would
				// be added only as an implementation.
				dm.addImplementation((AlgorithmImplementation) o);
			} else if (o instanceof Algorithm) {
				dm.addAlgorithm((Algorithm) o);
			} else {
				// The object is built from the spec but not stored.
				return false;
			}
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
