package ca.ubc.cs.beta.hal.frontend.monitoring;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.NamedRunFilter;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The experiments (named runs) with their state, and the snippets of a run's page: its settings
 * (metaAlgorithmRunSettings), its status (metaAlgorithmRunStatus) and its subruns.
 */
public class RunStatusMonitoring implements WebFormHelper {

	private FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Experiments</h2><hr><table class=\"results\"><tr><th>id</th><th>name</th><th>procedure</th><th>state</th><th></th></tr>");
		for (AlgorithmRun run : dm.getRuns(NamedRunFilter.getInstance())) {
			double status = run.getStatus();
			buf.append("<tr><td>" + run.getId() + "</td><td>" + esc(run.getAlgorithmRunRequest().getName()) + "</td><td>"
					+ esc(run.getAlgorithmRunRequest().getImplementation().getName()) + "</td><td>" + UIHelper.getHumanReadableRunState(status - (int) status)
					+ "</td><td><a href=\"#\" class=\"runDetails\" data-run=\"" + run.getId() + "\">details</a></td></tr>");
		}
		buf.append("</table><div id=\"runDetails\"></div>");
		buf.append("<script type=\"text/javascript\">$('.runDetails').click( function() { var id = $(this).attr('data-run');");
		buf.append("$('#runDetails').html('<div id=\"runSettings\"><h4>Settings</h4><div></div></div><div id=\"runStatus\"><h4>Status</h4><div></div></div><div id=\"subruns\"><div></div></div>');");
		buf.append("$('#runSettings > div').load('/hal/getFormSnippet/runStatusMonitoring/metaAlgorithmRunSettings', { 'runId' : id });");
		buf.append("$('#runStatus > div').load('/hal/getFormSnippet/runStatusMonitoring/metaAlgorithmRunStatus', { 'runId' : id });");
		buf.append("showSubruns($('#subruns > div'), id, 0); return false; } );</script>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		try {
			AlgorithmRun run = dm.getRun(Long.valueOf(paramMap.get("runId")[0]));
			if ("metaAlgorithmRunSettings".equals(name)) {
				JSONObject spec = run.getAlgorithmRunRequest().getFullSpecStub();
				StringBuilder buf = new StringBuilder("<table class=\"results\">");
				for (Iterator<?> keys = spec.keys(); keys.hasNext();) {
					Object key = keys.next();
					buf.append("<tr><td>" + esc(key) + "</td><td>" + esc(spec.get(key)) + "</td></tr>");
				}
				return buf.append("</table>").toString();
			} else if ("metaAlgorithmRunStatus".equals(name)) {
				double status = run.getStatus();
				return "<table class=\"results\"><tr><td>state</td><td>" + UIHelper.getHumanReadableRunState(status - (int) status) + "</td></tr><tr><td>completed</td><td>"
						+ Math.round(100 * run.getFractionCompleted()) + " %</td></tr><tr><td>CPU time (s)</td><td>" + run.getTotalCpuTime() + "</td></tr><tr><td>started</td><td>"
						+ esc(run.getStartTime()) + "</td></tr><tr><td>finished</td><td>" + esc(run.getFinishTime()) + "</td></tr></table>";
			}
		} catch (Exception e) {
			return "<span class=\"error\">" + esc(e) + "</span>";
		}
		return "snippet " + esc(name) + " not found.";
	}

	private static String esc(Object o) {
		return StringEscapeUtils.escapeHtml(String.valueOf(o));
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + esc(name) + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}
}
