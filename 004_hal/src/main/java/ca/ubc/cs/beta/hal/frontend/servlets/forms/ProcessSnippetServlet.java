/*
 * Handles POSTs to /<formName>/<snippetName>. A new helper of the class registered under formName
 * in processorMap gets the data manager and runs processSnippet, and its string is written back
 * with status 200. An unknown form name gets 404 with no body. Instantiation errors become a
 * ServletException, while exceptions from processSnippet propagate.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes a posted snippet: POST /<formName>/<snippetName> answers with the form's
 * processSnippet, JSON for the forms that save through snippets.
 */
public class ProcessSnippetServlet extends FormSnippetServlet {

	private static final long serialVersionUID = 1L;

	public ProcessSnippetServlet(FullAccessDataManager dm) {
		super(dm);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();
		// The search starts at index 1 to skip the leading slash; /environments/save gives form
		// "environments" and snippet "save", and /environments gives an empty snippet name.
		int endOfName = pathInfo.indexOf("/", 1);
		String formName = endOfName == -1 ? pathInfo.substring(1) : pathInfo.substring(1, endOfName);
		String name = endOfName == -1 ? "" : pathInfo.substring(endOfName + 1);

		Class<? extends WebFormHelper> form = processorMap.get(formName);
		if (form == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		WebFormHelper helper;
		try {
			helper = form.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		// Registered before processSnippet, which may depend on it.
		helper.registerDataManager(dataManager);
		String result = helper.processSnippet(name, (Map<String, String[]>) request.getParameterMap());
		response.setStatus(HttpServletResponse.SC_OK);
		// The reply is typed application/json only when the request sends
		// hal_httpResponseContentType=json; otherwise it is text/html.
		response.setContentType("json".equals(request.getParameter("hal_httpResponseContentType")) ? "application/json" : "text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(result);
	}
}
