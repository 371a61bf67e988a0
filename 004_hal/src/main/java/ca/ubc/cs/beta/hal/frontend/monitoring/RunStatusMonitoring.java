/*
 * Produces the HTML for the experiment list and for the per-run snippets, reading runs from the
 * registered data manager. buildForm lists every named run with its state and a results link.
 * buildSnippet looks up the run from the runId parameter and dispatches on the snippet name. For
 * results, it hands off to a specialised page when the procedure's name contains a key of RESULTS;
 * otherwise it emits generic panels that client scripts fill. The output snippets serialise the
 * run's last outputs through outputs, and shown text passes through esc.
 */
package ca.ubc.cs.beta.hal.frontend.monitoring;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.ComprehensivePairwiseComparison;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.SCDBasedAnalysis;
import ca.ubc.cs.beta.hal.analysis.Plot;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.NamedRunFilter;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The experiments (named runs) with their state, each linked to its results page at /hal/?runId=id,
 * and the snippets of that page: the page itself (results, by the results page of the run's
 * procedure, else a page of its settings, status, outputs and subruns), its settings
 * (metaAlgorithmRunSettings), its status (metaAlgorithmRunStatus) and its outputs
 * (metaAlgorithmRunOutputs, JSON; portfolioBasedSelectorInfo, a table).
 */
public class RunStatusMonitoring implements WebFormHelper {

	/** The results page of a procedure whose name holds the key. */
	private static final Map<String, Class<? extends WebFormHelper>> RESULTS = new LinkedHashMap<String, Class<? extends WebFormHelper>>();
	static {
		// Insertion order is the order buildSnippet checks. The first key contained in the
		// procedure's name picks the page, so a name holding two keys goes to the earlier one.
		RESULTS.put(SCDBasedAnalysis.NAME, SingleAlgorithmAnalysisResults.class);
		RESULTS.put(ComprehensivePairwiseComparison.NAME, PairedAlgorithmAnalysisResults.class);
		RESULTS.put("PortfolioBasedSelector", PortfolioBasedSelectorResults.class);
		RESULTS.put("Ablation", AblationAnalysisResults.class);
		RESULTS.put("FRace", FRaceProcedureResults.class);
	}

	/**
	 * Set by registerDataManager; buildForm and buildSnippet dereference it, so it must be
	 * registered first.
	 */
	private FullAccessDataManager dm = null;

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder("<h2>Experiments</h2><hr><table class=\"results\"><tr><th>id</th><th>name</th><th>procedure</th><th>state</th><th></th></tr>");
		for (AlgorithmRun run : dm.getRuns(NamedRunFilter.getInstance())) {
			// status - (int) status keeps only the fractional part, which getHumanReadableRunState
			// turns into a state name; for example, 3.2 gives about 0.2.
			double status = run.getStatus();
			buf.append("<tr><td>" + run.getId() + "</td><td>" + esc(run.getAlgorithmRunRequest().getName()) + "</td><td>"
					+ esc(run.getAlgorithmRunRequest().getImplementation().getName()) + "</td><td>" + UIHelper.getHumanReadableRunState(status - (int) status)
					+ "</td><td><a href=\"/hal/?runId=" + run.getId() + "\">results</a></td></tr>");
		}
		buf.append("</table>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// This page has nothing to submit, so it answers false for any input.
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		try {
			// Every snippet needs a runId parameter. A missing or non-numeric one throws and falls
			// to the catch below, which returns an error span.
			AlgorithmRun run = dm.getRun(Long.valueOf(paramMap.get("runId")[0]));
			if ("metaAlgorithmRunSettings".equals(name)) {
				JSONObject spec = run.getAlgorithmRunRequest().getFullSpecStub();
				StringBuilder buf = new StringBuilder("<table class=\"results\">");
				for (Iterator<?> keys = spec.keys(); keys.hasNext();) {
					Object key = keys.next();
					// Each top-level key of the request's full spec becomes one row. Values go
					// through String.valueOf, so nested JSON shows as its text.
					buf.append("<tr><td>" + esc(key) + "</td><td>" + esc(spec.get(key)) + "</td></tr>");
				}
				return buf.append("</table>").toString();
			} else if ("results".equals(name)) {
				String procedure = run.getAlgorithmRunRequest().getImplementation().getName();
				for (Map.Entry<String, Class<? extends WebFormHelper>> e : RESULTS.entrySet()) {
					if (procedure.contains(e.getKey())) {
						// newInstance needs a public no-argument constructor on each results
						// class. A fresh page is made for each request and given dm before it
						// builds the same results snippet.
						WebFormHelper page = e.getValue().newInstance();
						page.registerDataManager(dm);
						return page.buildSnippet(name, paramMap);
					}
				}
				// Fallback page with four panels whose inner divs start empty. hal.subruns.js
				// fills them, and the callback puts the outputs table into the div inside
				// #runOutputs.
				return "<h2>" + esc(run.getAlgorithmRunRequest().getName()) + "</h2><hr>" + panel("runSettings", "Run Settings") + panel("runStatus", "Run Status")
						+ panel("runOutputs", "Outputs") + panel("subruns", "Subruns")
						+ "<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.subruns.js\"></script><script type=\"text/javascript\">"
						+ "showRunResults(function(outputs) { $('#runOutputs > div').html(outputsTable(outputs)); });</script>";
			} else if ("metaAlgorithmRunOutputs".equals(name)) {
				return outputs(run).toString();
			} else if ("portfolioBasedSelectorInfo".equals(name)) {
				// Each "</" is rewritten as "<\/", so an output value holding </script> cannot end
				// the inline script early; JavaScript reads "<\/" as "</".
				return "<script type=\"text/javascript\">$('#portfolioBasedSelectorInfo > div').html(outputsTable(" + outputs(run).toString().replace("</", "<\\/") + "));</script>";
			} else if ("metaAlgorithmRunStatus".equals(name)) {
				double status = run.getStatus();
				// Completion is shown as a rounded percentage, for example 0.456 gives 46 %.
				return "<table class=\"results\"><tr><td>state</td><td>" + UIHelper.getHumanReadableRunState(status - (int) status) + "</td></tr><tr><td>completed</td><td>"
						+ Math.round(100 * run.getFractionCompleted()) + " %</td></tr><tr><td>CPU time (s)</td><td>" + run.getTotalCpuTime() + "</td></tr><tr><td>started</td><td>"
						+ esc(run.getStartTime()) + "</td></tr><tr><td>finished</td><td>" + esc(run.getFinishTime()) + "</td></tr></table>";
			}
		} catch (Exception e) {
			// Any failure, an unknown run included, is shown as the escaped text of the exception.
			return "<span class=\"error\">" + esc(e) + "</span>";
		}
		// Reached when the run was found but the name matched no snippet.
		return "snippet " + esc(name) + " not found.";
	}

	/**
	 * @return the run's last outputs: a plot as its spec, an algorithm as its name and configuration,
	 *         what JSON holds as it is, and other values as text
	 */
	private static JSONObject outputs(AlgorithmRun run) {
		JSONObject out = new JSONObject();
		for (Map.Entry<String, Object> e : run.getLastOutputValueOnly().entrySet()) {
			Object v = e.getValue();
			if (v instanceof Algorithm) {
				Map<String, Object> configuration = ((Algorithm) v).getConfiguration();
				// An algorithm becomes its name plus its configuration in map form, for example
				// solver {time=1.0}; an empty configuration gives the name alone.
				v = ((Algorithm) v).getName() + (configuration.isEmpty() ? "" : " " + new LinkedHashMap<String, Object>(configuration));
			}
			// Booleans and finite numbers stay as JSON values. NaN and infinities become text such
			// as "NaN", since JSON has no literal for them.
			boolean plain = v instanceof Boolean || v instanceof Number && Double.isFinite(((Number) v).doubleValue());
			// Algorithms are already strings by this point, so only true Plot values are turned
			// into their spec.
			out.put(e.getKey(), v instanceof Plot ? ((Plot) v).buildSpec() : plain ? v : String.valueOf(v));
		}
		return out;
	}

	private static String panel(String id, String title) {
		// The inner empty div is the element the page's scripts fill, as in $('#runOutputs >
		// div').
		return "<div id=\"" + id + "\" class=\"center\"><h4>" + title + "</h4><div></div></div>";
	}

	private static String esc(Object o) {
		// String.valueOf lets null and non-strings through, so a null shows as the text null.
		return StringEscapeUtils.escapeHtml(String.valueOf(o));
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// No snippet here accepts submissions, so every name gets the not-found text.
		return "snippet " + esc(name) + " not found.";
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}
}
