/*
 * Imports instance feature values from a CSV file already uploaded to the server and reports the
 * outcome as JSON. A POST names the file in "csvFile". The path is checked against the upload
 * directory and then for existence. A CSVReaderAdapter then feeds it to an
 * InstanceFeatureValueImporter backed by the global data manager. Each failure writes "successful"
 * false with an "errors" array and returns early, and a GET forwards to the upload page.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.imports.featurevalues;

import ca.ubc.cs.beta.hal.frontend.servlets.UploadFileCommandServlet;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.importer.featurevalue.CSVReaderAdapter;
import ca.ubc.cs.beta.hal.utils.importer.featurevalue.InstanceFeatureValueImporter;

import java.io.File;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Entry point to import a CSV file containing Instance Feature values into HAL.
 * 
 */
public class ImportInstanceFeatureValuesServlet extends HttpServlet {

	/**
	 * Generated Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Post should contain a "csvFile" field, with the path to the instance
	 * feature csv file, uploaded to the server's uploads folder.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
			javax.servlet.ServletException {
		JSONArray errors = new JSONArray();

		String csvFileString = request.getParameter("csvFile");
		if (csvFileString == null) {
			errors.add("Parameter \"csvFile\" not supplied.");
			setResponse(response, false, errors);
			return;
		}

		File csvFile = new File(csvFileString);
		// Containment is checked before existence, so a path outside the upload directory gets the
		// same error whether or not the file exists.
		if (!UploadFileCommandServlet.isInsideDirectory(new File(UploadFileCommandServlet.uploadDirectoryPrefix), csvFile)) {
			errors.add("Specified \"csvFile\" is not inside " + UploadFileCommandServlet.uploadDirectoryPrefix);
			setResponse(response, false, errors);
			return;
		}
		if (!csvFile.exists()) {
			errors.add("Specified \"csvFile\" does not exist");
			setResponse(response, false, errors);
			return;
		}
		
		CSVReaderAdapter csvReader = new CSVReaderAdapter(csvFile);

		InstanceFeatureValueImporter importer = new InstanceFeatureValueImporter(Global.getDataManager(), csvReader);
		try {
			// Any exception from the import is caught, logged through the base logger and returned
			// with its message, so the client always receives JSON rather than a servlet error.
			importer.importFeatureValues();
		} catch (Exception e) {
			Global.getBaseLogger().throwing("InstanceFeatureValueImporter", "importFeatureValues", e);
			errors.add("Exception thrown: " + e.getMessage());
			setResponse(response, false, errors);
			return;
		}

		setResponse(response, true, null);
	}

	/**
	 * On success only "successful": true is written, so errors may be null; on failure the body
	 * looks like {"successful":false,"errors":["Specified \"csvFile\" does not exist"]}.
	 */
	private void setResponse(HttpServletResponse response, boolean successful, JSONArray errors) throws IOException {
		JSONObject ret = new JSONObject();
		if (successful) {
			ret.accumulate("successful", true);
		} else {
			ret.accumulate("successful", false);
			ret.accumulate("errors", errors);
		}
		response.setContentType("application/json");
		response.getWriter().print(ret.toString());
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException,
			javax.servlet.ServletException {
		// The form page is looked up in the servlet context mapped at "/jsp", not in this
		// servlet's own context.
		RequestDispatcher dispatch = getServletContext().getContext("/jsp").getRequestDispatcher(
				"/uploadInstanceFeatureFile.jsp");
		dispatch.forward(request, response);
	}

}
