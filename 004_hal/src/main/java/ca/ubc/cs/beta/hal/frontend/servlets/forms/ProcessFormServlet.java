package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes a posted form: POST /<formName>[/<args>] hands the parameters to the form's
 * processForm and answers "Success!" or the failure, as text.
 */
public class ProcessFormServlet extends FormServlet {

	private static final long serialVersionUID = 1L;

	public ProcessFormServlet(FullAccessDataManager dm) {
		super(dm);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();
		int endOfName = pathInfo.indexOf("/", 1);
		String formName = endOfName == -1 ? pathInfo.substring(1) : pathInfo.substring(1, endOfName);
		String arguments = endOfName == -1 ? "" : pathInfo.substring(endOfName);

		Class<? extends WebFormHelper> form = formMap.get(formName);
		if (form == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String result;
		try {
			WebFormHelper helper = form.newInstance();
			helper.registerDataManager(dataManager);
			result = helper.processForm((Map<String, String[]>) request.getParameterMap(), arguments) ? "Success!" : "Failed: the form could not be processed.";
		} catch (Exception e) {
			result = "Failed: " + e;
		}
		// The pages show the reply in the form's status line; only the exact text "Success!" closes the form.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result);
	}
}
