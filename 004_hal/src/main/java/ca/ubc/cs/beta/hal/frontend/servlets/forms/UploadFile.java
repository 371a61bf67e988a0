/*
 * Builds the file upload form; the upload runs in the browser through uploadFiles from
 * hal.upload.js, which is given the form and the status element. On the server side this helper
 * does nothing: processForm returns false, both snippet methods report the name as not found and
 * registerDataManager keeps nothing. The callback passed to uploadFiles is empty, so the form
 * stays open after an upload, and Cancel closes it.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import java.util.Map;

/**
 * The form to upload files to the server (UploadFileCommandServlet), zip archives extracted if
 * asked, with the upload's progress; hal.upload.js does the upload.
 */
public class UploadFile implements WebFormHelper {

	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		StringBuilder buf = new StringBuilder();
		// Supplies uploadFiles, which is called when Upload is clicked.
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.upload.js\"></script>");
		buf.append("<h2>Upload files</h2><hr>");
		buf.append("<form id=\"uploadFile\">");
		buf.append("<div class=\"formElement\">Files: <input type=\"file\" name=\"uploadFile_files\" multiple></div>");
		buf.append("<div class=\"formElement\">Folder under uploads/ on the server: <input type=\"text\" name=\"uploadFile_fileDestination\" size=\"40\"></div>");
		// The box sends true only when ticked; an unticked box posts no field at all.
		buf.append("<div class=\"formElement\"><label><input type=\"checkbox\" name=\"uploadFile_extractArchiveContents\" value=\"true\"> extract zip archives</label></div>");
		buf.append("<hr><div class=\"center\"><input id=\"uploadFile_formCancel\" type=\"button\" value=\"Cancel\"> <input id=\"uploadFile_formSubmit\" type=\"button\" value=\"Upload\"></div>");
		buf.append("<div id=\"uploadFile_status\"></div>");
		buf.append("</form>");
		buf.append("<script type=\"text/javascript\">");
		buf.append("$('#uploadFile_formCancel').click(closeForm);");
		buf.append("$('#uploadFile_formSubmit').click( function() { uploadFiles($('#uploadFile'), $('#uploadFile_status'), function(files) {} ); } );");
		buf.append("</script>");
		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// Nothing is posted through processForm; the upload goes through uploadFiles instead.
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		return "snippet " + name + " not found.";
	}

	/**
	 * No data manager is needed, so the one handed in is dropped.
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
	}
}
