/*
 * Writes the HTML skeleton of the results page for an F-Race run. The page's only snippet is
 * "results". Once registerDataManager has stored a manager, buildSnippet delegates to
 * buildResults. buildResults turns the runId parameter into a number, fetches the request's
 * display name with a single SQL query, and emits a title followed by empty, id-tagged sections
 * and the script and stylesheet includes. The remaining interface methods return fixed values, and
 * all variable text is HTML-escaped.
 */
package ca.ubc.cs.beta.hal.frontend.monitoring;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.NameHashBean;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper;

import java.util.Map;

/**
 * Show run information for runs of the Race procedure
 *
 */
public class FRaceProcedureResults implements WebFormHelper {
	/**
	 * Stays null until registerDataManager runs. buildResults depends on it, and a missing manager
	 * surfaces only as an error heading from the catch block.
	 */
	private FullAccessDataManager dm = null;

	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper#buildForm(java.lang.String, java.util.Map)
	 */
	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		// There is no form for this helper; callers get an empty string.
		return "";
	}

	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper#processForm(java.util.Map, java.lang.String)
	 */
	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// Nothing is ever processed, so the result is always false.
		return false;
	}

	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper#buildSnippet(java.lang.String, java.util.Map)
	 */
	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		String ret = null;
		// "results" is the sole snippet name. A null or unknown name produces the not-found text
		// rather than an exception.
		if ("results".equals(name)) {
			ret = buildResults(paramMap);
		} else {
			ret = "Snippet " + name + " not found.";
		}
		return ret;
	}

	/**
	 * Write HTML to display F-Race procedure run data
	 * @param paramMap
	 * @return
	 */
	public String buildResults(Map<String, String[]> paramMap) {
		StringBuffer buf = new StringBuffer();
		if (paramMap.containsKey("runId")) { // Show the results
			// Declared outside the try so the error message can quote it. Only index 0 is read,
			// even when the parameter repeats.
			String runIdString = paramMap.get("runId")[0];
			try {
				// Any text that is not a plain signed decimal long, such as "" or "7a", throws
				// NumberFormatException, which the catch handles.
				Long runId = Long.parseLong(runIdString);
				AbstractSQLDataManager castDm = (AbstractSQLDataManager) dm;
				// The query starts from Request and left-joins RequestHasName, so a request
				// without a name still returns a row with a null name. The inner joins to Run and
				// Instance require both rows to exist. The value bound to the placeholder is
				// matched against the request id.
				NameHashBean b = castDm
						.querySingle(
								NameHashBean.class,
								"SELECT N.name AS name, M.name AS hash FROM Request Q "
										+ "LEFT OUTER JOIN RequestHasName N ON N.requestId = Q.id "
										+ "INNER JOIN Run R on Q.runId=R.id "
										+ "INNER JOIN Instance I ON R.instanceId=I.id "
										+ "LEFT OUTER JOIN MetaInstance MI ON I.id=MI.instanceId "
										+ "LEFT OUTER JOIN Metric M ON MI.metricId = M.id "
										+ "WHERE Q.id = ?;", runId); // We
																		// should
																		// check
																		// that
																		// this
																		// is our
																		// request
																		// and
																		// we're
																		// not
																		// being
																		// sneaky
									
				b.getHash();
				// The title reads "F-Race : " plus the escaped name. A null name prints as the
				// text "null" because StringBuffer appends null that way.
				String runName = b.getName();
				buf.append("<h2>F-Race : ");
				buf.append(escapeHtml(runName));
				buf.append("</h2>");
				buf.append("<hr>");
				
				buf.append("<div id=\"runSettings\" class=\"center\">");
				buf.append("<h4>Run Settings</h4>");
				buf.append("<div></div>");
				buf.append("</div>");
				
				buf.append("<div id=\"runStatus\" class=\"center\">");
				buf.append("<h4>Run Status</h4>");
				buf.append("<div></div>");
				buf.append("</div>");
				
				// The outputs section carries no heading or content here.
				buf.append("<div id=\"runOutputs\">");
				buf.append("</div>");
				buf.append("</div>");
				
				buf.append("<div id=\"subruns\" class=\"center\">");
				buf.append("<h4>Subruns</h4>");
				buf.append("<div></div>");
				buf.append("</div><!-- end subruns -->");
				buf.append("</div>");
				
				// The script and stylesheet tags come after all the ids they might address, so the
				// elements already exist when the scripts load.
				buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.subruns.js\"></script>");
				buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.fraceResults.js\"></script>");
				buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/bootstrap.min.js\"></script>");
				buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/bootstrap-button.js\"></script>");
				buf.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/hal/commands/getFile/web/css/bootstrap.min.css\" />");
				
			} catch (Exception e) {
				// Catches every exception thrown after the parameter was read. The escaped raw
				// value and the escaped exception message are shown in place of the page.
				buf.append("<h2>Error Retrieving Run ID "+escapeHtml(runIdString)+"</h2>\n");
				buf.append(escapeHtml(e.getMessage()));
			}
		} else { // Error
			buf.append("<h2>No Run ID Specified</h2>");
		}
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper#processSnippet(java.lang.String, java.util.Map)
	 */
	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// No snippet accepts processing, so any name gets the not-found text.
		return "Snippet " + name + " not found.";
	}

	/* (non-Javadoc)
	 * @see ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper#registerDataManager(ca.ubc.cs.beta.hal.environments.FullAccessDataManager)
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}

	/**
	 * Entity-encodes &, <, >, " and ' one char at a time. The builder is presized to the input
	 * length and grows as entities add characters.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
