/*
 * Routes requests to form helpers. The first path segment picks a WebFormHelper class from
 * formMap; a fresh instance is created and given the servlet's data manager, and the text returned
 * by its buildForm is written as the response body. GET and POST follow the same steps, and an
 * unknown name gets a 404 with no body. An optional hal_httpResponseContentType parameter selects
 * a JSON or HTML content type.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.monitoring.RunStatusMonitoring;
import ca.ubc.cs.beta.hal.frontend.servlets.HalServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormServlet extends HalServlet {


	private static final long serialVersionUID = 7070710244531573882L;
	/**
	 * Maps each path segment to a helper class rather than an instance, so each request builds its
	 * own helper and helper fields are never shared between requests.
	 */
	protected Map<String, Class<? extends WebFormHelper>> formMap;

	/**
	 * All routes are fixed here; a key must match the segment that clients put after the servlet
	 * path.
	 */
	public FormServlet(FullAccessDataManager dm) {
		super(dm);

		formMap = new HashMap<String, Class<? extends WebFormHelper>>();
		formMap.put("createInstanceSet", CreateInstanceDistributionForm.class);
		formMap.put("createAlgorithm", CreateAlgorithmForm.class);
		formMap.put("createMultipleAlgorithmAnalysis", CreateMultipleAlgorithmAnalysisForm.class);
		formMap.put("importObjects", ImportObjectsForm.class);
		formMap.put("parameterSpace", ParameterSpaceForm.class);
		formMap.put("createSingleAlgorithmConfiguration", CreateSingleAlgorithmConfigurationForm.class);
		formMap.put("createPortfolioBasedSelector", CreatePortfolioBasedSelectorForm.class);
		formMap.put("createEnvironment", CreateEnvironmentForm.class);
		formMap.put("createExecutionManager", CreateExecutionManagerForm.class);
		formMap.put("exportObjects", ExportObjectsForm.class);
		formMap.put("runStatusMonitoring", RunStatusMonitoring.class);
		formMap.put("utilities", UtilitiesForm.class);
		formMap.put("experiment", Experiment.class);
		formMap.put("uploadFile", UploadFile.class);
		formMap.put("instanceFeature", InstanceFeatureForm.class);
		formMap.put("addFeaturesToInstanceSet", AddFeaturesToInstanceSetForm.class);
		formMap.put("createSingleAlgorithmAnalysis", CreateSingleAlgorithmAnalysisForm.class);
		formMap.put("createPairedAlgorithmAnalysis", CreatePairedAlgorithmAnalysisForm.class);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// A missing path info is treated as /, which gives an empty form name and so a 404.
		String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();
		Map<String, String[]> paramMap = request.getParameterMap();

		// The content type and UTF-8 are set only when this parameter is present; json gives
		// application/json and any other value gives text/html.
		if (paramMap.containsKey("hal_httpResponseContentType")) {
			String type = paramMap.get("hal_httpResponseContentType")[0];
			if ("json".equals(type)) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
			} else if ("html".equals(type)) {
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
			} else { //Default is html.
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
			}
		}
		
		//Path info should be /parameter
		int endOfName = pathInfo.indexOf("/", 1);
		// For /createAlgorithm/a/b, indexOf returns 16, giving form name createAlgorithm and
		// arguments /a/b with the leading slash kept; /createAlgorithm alone gives -1 and empty
		// arguments.
		String formName = "";
		String arguments = "";
		if (endOfName == -1) {
			formName = pathInfo.substring(1);
			arguments = "";
		} else {
			formName = pathInfo.substring(1, endOfName);
			arguments = pathInfo.substring(endOfName);
		}

		if (formMap.get(formName) != null ) {

			Class<? extends WebFormHelper> form = formMap.get(formName);
			WebFormHelper builder = null;
			try {
				// newInstance needs a public no-argument constructor. The data manager is
				// registered before buildForm because helpers do their lookups through it.
				builder = form.newInstance();
				builder.registerDataManager(dataManager);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			} 

			String result = builder.buildForm(arguments, paramMap);			
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(result);
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}



	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The status is set to 200 before routing and replaced by 404 when the form name is
		// unknown.
		response.setStatus(HttpServletResponse.SC_OK);

		Map<String, String[]> paramMap = request.getParameterMap();
		
		if (paramMap.containsKey("hal_httpResponseContentType")) {
			String type = paramMap.get("hal_httpResponseContentType")[0];
			if ("json".equals(type)) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
			} else if ("html".equals(type)) {
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
			} else { //Default is html.
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
			}
		}
		
		String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();

		//Path info should be /parameter
		int endOfName = pathInfo.indexOf("/", 1);
		String formName = "";
		String arguments = "";
		if (endOfName == -1) {
			formName = pathInfo.substring(1);
			arguments = "";
		} else {
			formName = pathInfo.substring(1, endOfName);
			arguments = pathInfo.substring(endOfName);
		}

		if (formMap.get(formName) != null ) {

			Class<? extends WebFormHelper> form = formMap.get(formName);

			WebFormHelper helper = null;
			try {
				helper = form.newInstance();
				helper.registerDataManager(dataManager);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			} 

			// POST also calls buildForm, with the posted parameters as paramMap, so the reply is
			// produced the same way as for GET.
			String result = helper.buildForm(arguments, paramMap);			
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(result);

		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}

	}




}
