/*
 * Builds the web form and its inline jQuery for creating an execution manager, and turns the
 * submitted form into a persisted manager. The page from buildForm holds a name field and a type
 * selector. Changing the type loads buildSnippet("executionManagerFields"), which hands the prefix
 * "newExecutionManager_typeSpecifics" to buildExecutionManagerFields and one of the four field
 * builders. Submitting posts the serialized form to processForm, which calls the build method for
 * the chosen type. Those methods read fields under the same prefix and throw
 * IllegalArgumentException on bad input. The dm field, set through registerDataManager, must be
 * set before processing and before the cluster field sets are built.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.environments.AbstractExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.ExecutionManager.OutputHandlingOption;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.SGEClusterExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.SSHExecutionManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.TORQUEClusterExecutionManager;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * WebFormHelper for processing and building snippets for creating new ExecutionManagers.
 *
 * HTTP Parameters:
 *   classesToUpdate	: Set this parameter if you want all ExecutionManager selection fields of given CSS classes
 *   				  to be updated to have the newly created ExecutionManager selected.
 */
public class CreateExecutionManagerForm implements WebFormHelper
{
	/**
	 * Data manager shared by the whole helper: processForm stores the new manager through it, the
	 * SGE and TORQUE build methods look up the submission manager in it, and the SGE and TORQUE
	 * field sets list managers from it. It stays null until registerDataManager is called.
	 */
	private FullAccessDataManager dm;
	
	/**
	 * Returns the page fragment as one string: a script block wiring Cancel and Submit, then the
	 * form itself. paramMap may be null, in which case no extra selection fields are updated after
	 * a successful create.
	 */
	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		// All values of classesToUpdate are kept, so several CSS classes can be refreshed at once;
		// null means the loop emitted further down is skipped.
		String[] classesToUpdate = null;
		if ((paramMap != null) && paramMap.containsKey("classesToUpdate")) {
			classesToUpdate = paramMap.get("classesToUpdate");
		}
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("<script type=\"text/javascript\">\n");
		buf.append("$(document).ready( function() {\n");
		
		// Cancel works in two modes. If #formParent has more than one child, the form is stacked
		// on another page, so the last child is removed and the one beneath it shown again.
		// Otherwise the browser goes back to /hal/.
		buf.append("$('#newExecutionManager_formCancel').click( function() {");
		buf.append("if ($('#formParent').children().size() > 1) {");
		buf.append("$('#formParent').children().last().slideUp();");
		buf.append("$('#formParent').children().last().remove();");
		buf.append("$('#formParent').children().last().slideDown();");
		buf.append("} else {");
		buf.append("window.location.href = '/hal/';");
		buf.append("}");
		buf.append("} );");
		
		buf.append("$('#newExecutionManager_formSubmit').click( function() {\n");
		// Submit is disabled while the post is pending so a second click cannot send a duplicate
		// create request; the callback re-enables it whatever the response.
		buf.append("$('#newExecutionManager_formSubmit').attr('disabled', true);\n");
		buf.append("$('#newExecutionManager_formProcessingStatus').html('Processing...');\n");
		
		// The name is read before the post so the option added on success carries exactly the name
		// that was submitted, even if the field is edited meanwhile.
		buf.append("var newName = $('#executionManagerName').val();");
		
		// serialize() sends every named input inside #newExecutionManager, including the
		// type-specific fields loaded later into #newExecutionManager_typeSpecifics. The response
		// body is shown verbatim as the status text.
		buf.append("$.post('/hal/processForm/createExecutionManager', $('#newExecutionManager').serialize(), function(data) {\n");
		buf.append("$('#newExecutionManager_formProcessingStatus').html(data);\n");
		buf.append("$('#newExecutionManager_formSubmit').attr('disabled', 'false');\n");
		// removeAttr is what actually clears the disabled state set before the post.
		buf.append("$('#newExecutionManager_formSubmit').removeAttr('disabled');\n");
		buf.append("if ($('#formParent').children().size() > 1) {\n"); // there must be at least two div children of the formParent; first is submission form, last is result
		// Only the exact response 'Success!' counts as success. In stacked mode the last child is
		// closed, and the new name is appended as an option to every select carrying the class
		// from ui_executionManagerSelectClass, so other open forms can pick it at once.
		buf.append("if (data === 'Success!') {");
		buf.append("$('#formParent').children().last().slideUp();\n");
		buf.append("$('#formParent').children().last().remove();\n");
		buf.append("$('#formParent').children().last().slideDown();\n");
		buf.append("$('.");
		buf.append(UIHelper.uiProperties.getProperty("ui_executionManagerSelectClass"));
		buf.append("').append('<option value=\"'+newName+'\">'+newName+'</option>');");
		// For each requested class the new manager is also selected, and change() is fired so
		// handlers bound to those selects react as if the user had picked it.
		if (classesToUpdate != null) {
			for (String cssClassName : classesToUpdate) {
				// class names come from the request and end up inside a script literal
				String safeClassName = StringEscapeUtils.escapeJavaScript(cssClassName);
				buf.append("$('.");
				buf.append(safeClassName);
				buf.append("').val(newName);");
				buf.append("$('.");
				buf.append(safeClassName);
				buf.append("').change();");
			}
		}
		buf.append("}");
		// Standalone mode: after a success the page returns to /hal/ after a 1000 ms delay,
		// leaving the status visible for that second; on failure the form stays for correction.
		buf.append("} else if (data === 'Success!') {");
		buf.append("setTimeout(\"window.location.href = '/hal/'\", 1000);");
		buf.append("}");
		// The 'html' data type makes jQuery hand the response to the callback as text, which the
		// strict comparison with 'Success!' relies on.
		buf.append("}, 'html'");
		buf.append(");");
		buf.append("} );");
		buf.append("} );\n");
		buf.append("</script>\n");
		
		buf.append("<h2>Create a New Execution Manager</h2>");
		buf.append("<hr>");
		
		// The form id is the selector the submit handler serializes, and the buttons live inside
		// it.
		buf.append("<form id=\"newExecutionManager\">");
		
		buf.append("<div id=\"newExecutionManager_formContent\">");
		
		// Screen name of the ExecutionManager
		buf.append("<div class=\"formElement\">");
		buf.append(UIHelper.uiProperties.getProperty("ui_executionManagerChoiceField"));
		// The input name executionManagerName is what processForm reads, and its id is what the
		// submit handler reads into newName.
		buf.append(": <span><input name=\"executionManagerName\" id=\"executionManagerName\" type=\"text\" size=\"50\" ></span>");
		buf.append("</div>");
		
		// The set of additional fields depends on the ExecutionManager type chosen.
		// If the ExecutionManager type selector widget is altered (i.e. selector changes), we fetch fields for that ExecutionManager type.
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
		buf.append("$('#newExecutionManager_type').change( function() {");
		buf.append("$('#newExecutionManager_typeSpecifics').html('');");
		// The container is emptied first so old fields vanish before the new ones arrive. The load
		// call sends varPrefix 'newExecutionManager_typeSpecifics', so every loaded field name
		// begins with that prefix, which is exactly the prefix the build methods read.
		buf.append("$('#newExecutionManager_typeSpecifics').load('/hal/getFormSnippet/createExecutionManager/executionManagerFields', {'varPrefix' : 'newExecutionManager_typeSpecifics', 'executionManagerType' : $('#newExecutionManager_type').val()});");
		buf.append("} );");
		buf.append("} );");
		buf.append("</script>");
		
		buf.append("<div class=\"formElement\">");
		// processForm reads the type from the parameter newExecutionManager_type, so the selector
		// this helper emits must submit under that name and offer the values LOCAL_EXECUTION,
		// SSH_EXECUTION, SGE_EXECUTION or TORQUE_EXECUTION for a manager to be built.
		buf.append(UIHelper.getExecutionManagerTypeSelector("newExecutionManager_type"));
		buf.append("</div>");
		
		// Target of the load call; its whole content is replaced on each type change.
		buf.append("<div id=\"newExecutionManager_typeSpecifics\">");
		buf.append("</div>");
		
		buf.append("</div>");
		      
		buf.append("<hr>");
		// Both buttons are plain type="button", so pressing Enter or clicking never submits the
		// form natively; only the click handlers act.
		buf.append("<div class=\"center\"><input id=\"newExecutionManager_formCancel\" type=\"button\" value=\"Cancel\" ><input id=\"newExecutionManager_formSubmit\" type=\"button\" value=\"Submit\" >&nbsp;<span id=\"newExecutionManager_formProcessingStatus\"></span></div>\n");

		buf.append("</form>");
		
		return buf.toString();
	}
	
	/**
	 * Returns true only when a manager was built, named and handed to dm. A missing or empty name
	 * or type, or an unknown type, returns false directly. Every exception, including the
	 * IllegalArgumentException thrown by the build methods, falls into the catch and also yields
	 * false.
	 */
	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// Sanity check; name and executionManagerType are required fields!
		try {
			String executionManagerName = null;
			if (paramMap.containsKey("executionManagerName")) {
				// Only the first value of a repeated parameter is used, here and in the build
				// methods.
				executionManagerName =  paramMap.get("executionManagerName")[0];
			}
			String executionManagerType = null;
			if (paramMap.containsKey("newExecutionManager_type")) {
				executionManagerType = paramMap.get("newExecutionManager_type")[0];
			}
			
			if ((executionManagerName == null) || (executionManagerType == null) || ("".equals(executionManagerName)) || ("".equals(executionManagerType))) {
				return false;
			}
		
			// Stays null for any type string that matches none of the four branches, which the
			// check below turns into false.
			ExecutionManager xm = null;
			
			// Build the ExecutionManager instance from the type-specific fields,
			// which are named "newExecutionManager_typeSpecifics_" + field name.
			if ("LOCAL_EXECUTION".equals(executionManagerType)) {
				xm = buildLocalExecutionManager(paramMap);
			} else if ("SSH_EXECUTION".equals(executionManagerType)) {
				xm = buildSSHExecutionManager(paramMap);
			} else if ("SGE_EXECUTION".equals(executionManagerType)) {
				xm = buildSGEClusterExecutionManager(paramMap);
			} else if ("TORQUE_EXECUTION".equals(executionManagerType)) {
				xm = buildTORQUEClusterExecutionManager(paramMap);
			}
			
			if (xm == null) {
				return false;
			}
			
			// The name is set after construction because none of the build methods receive it; it
			// must happen before addExecutionManager so the stored record carries it.
			xm.setName(executionManagerName);
	
			// And now that it's created, ensure it's persisted using the datamanager
			dm.addExecutionManager(xm);
			
			return true;
			
		} catch (Exception e) {
			// The cause is only printed to standard error; the caller sees just false.
			e.printStackTrace();
			return false;
		}
	}
	

	/**
	 * Builds a LocalExecutionManager instance according to the specified parameters; throws an IllegalArgumentException if problems with parameter values are encountered
	 */
	private ExecutionManager buildLocalExecutionManager(Map<String, String[]> paramMap) {
		// TimeCommand
		String timeCmd = null;
		// JavaCommand
		String javaCmd = null;
		//JavaArgs
		String javaArgs = "";

		// Required: a missing or empty time command aborts with IllegalArgumentException.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_timeCommand")) {
			timeCmd = paramMap.get("newExecutionManager_typeSpecifics_timeCommand")[0];
		}
		if ((timeCmd == null) || ("".equals(timeCmd))) {
			throw new IllegalArgumentException("No Time Command Specified");
		}
		
		// Required, with the same rule as the time command.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_javaCommand")) {
			javaCmd = paramMap.get("newExecutionManager_typeSpecifics_javaCommand")[0];
		}
		if ((javaCmd == null) || ("".equals(javaCmd))) {
			throw new IllegalArgumentException("No Java Command Specified");
		}

		// Optional: when the field is absent the arguments stay "", and an empty submitted value
		// is accepted as is.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_javaArguments")) {
			javaArgs = paramMap.get("newExecutionManager_typeSpecifics_javaArguments")[0];
		}
		
		// OutputHandlingOption fields
		// fetch options
		ExecutionManager.OutputHandlingOption[] options = ExecutionManager.OutputHandlingOption.values();
		
		// obtain stdout specification
		OutputHandlingOption stdoutHandling = null;
		// The submitted value is matched against toString() of each OutputHandlingOption, the same
		// text the field builders use as option values. An empty value, or one matching no
		// constant, leaves stdoutHandling null and the method throws.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStdout")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStdout")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stdoutHandling = o;
						break;
					}
				}
			}
		}

		if (stdoutHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stdout");
		}
		
		// obtain stderr specification
		OutputHandlingOption stderrHandling = null;
		// Same matching rule for stderr, done separately so the two streams can be handled
		// differently.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStderr")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStderr")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stderrHandling = o;
						break;
					}
				}
			}
		}

		if (stderrHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stderr");
		}
		
		// The three commands are passed under the keys "time", JAVA_CMD and JAVA_ARGS; the java
		// arguments may be empty.
		return new LocalExecutionManager(stdoutHandling, stderrHandling, Misc.asMap("time", timeCmd, 
				                                                                                   AbstractTransformSupportingExecutionManager.JAVA_CMD, javaCmd, 
				                                                                                   AbstractTransformSupportingExecutionManager.JAVA_ARGS, javaArgs));
	}

	/**
	 * Builds a SSHExecutionManager instance according to the specified parameters; throws an IllegalArgumentException if problems with parameter values are encountered
	 */
	private ExecutionManager buildSSHExecutionManager(Map<String, String[]> paramMap) {
		// ssh remote login	
		String username = null;
		// Only a missing username is rejected; an empty one is allowed and leads to a URI without
		// a user part below.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshUsername")) {
			username = paramMap.get("newExecutionManager_typeSpecifics_sshUsername")[0];
		}
		if (username == null) {
			throw new IllegalArgumentException("No username specified");
		}
		
		String hostname = null;
		// Hostname must be present and non-empty.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshHostname")) {
			hostname = paramMap.get("newExecutionManager_typeSpecifics_sshHostname")[0];
		}
		if ((hostname == null) || ("".equals(hostname))) {
			throw new IllegalArgumentException("No hostname specified");
		}

		Integer port = null;
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshPort")) {
			String portString = paramMap.get("newExecutionManager_typeSpecifics_sshPort")[0];
			// Integer.parseInt throws NumberFormatException for an empty or non-numeric value.
			// That is a subclass of IllegalArgumentException, so it reaches processForm's catch
			// like the other input errors.
			port = Integer.parseInt(portString);
		}
		// Ports outside 1 to 65535 are rejected with the same message as a missing port; for
		// example 0 or 70000 both fail here.
		if ((port == null) || (port < 1) || (port > 65535)) {
			throw new IllegalArgumentException("No port specified");
		}
		
		String path = null;
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshHALRootPath")) {
			// The path must be present and non-empty; it becomes the path part of the SSH URI.
			path = paramMap.get("newExecutionManager_typeSpecifics_sshHALRootPath")[0];
		}
		if ((path == null) || ("".equals(path))) {
			throw new IllegalArgumentException("No path to HAL root specified");
		}
		
		URI uri;
		if ("".equals(username)) {
			uri = URI.create("ssh://" + hostname + ":" + port + "/" + path);
		} else {
			uri = URI.create("ssh://" + username + "@" + hostname + ":" + port + "/" + path);
		}

		File knownHosts = null;
		// A File is created for any submitted value, even an empty one, so only a missing
		// parameter fails the check below.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshKnownHostsPath")) {
			String khPath = paramMap.get("newExecutionManager_typeSpecifics_sshKnownHostsPath")[0];
			knownHosts = new File(khPath);
		}
		if (knownHosts == null) {
			throw new IllegalArgumentException("No path to SSH known hosts file specified");
		}

		File privateKey = null;
		// Same rule as the known-hosts path: only absence of the parameter is rejected.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_sshPrivateKeyPath")) {
			String pkPath = paramMap.get("newExecutionManager_typeSpecifics_sshPrivateKeyPath")[0];
			privateKey = new File(pkPath);
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("No path to SSH private key file specified");
		}

		
		// OutputHandlingOption fields
		// fetch options
		ExecutionManager.OutputHandlingOption[] options = ExecutionManager.OutputHandlingOption.values();
		
		// obtain stdout specification
		OutputHandlingOption stdoutHandling = null;
		// Same toString matching as in the local builder; no match or an empty value throws below.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStdout")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStdout")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stdoutHandling = o;
						break;
					}
				}
			}
		}

		if (stdoutHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stdout");
		}
		
		// obtain stderr specification
		OutputHandlingOption stderrHandling = null;
		// Stderr option, same matching rule as stdout.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStderr")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStderr")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stderrHandling = o;
						break;
					}
				}
			}
		}

		if (stderrHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stderr");
		}
		
		// Init commands; entries may hold several commands separated by ";"
		List<String> initCmds = null;
		// Every value of the parameter is read, not just the first. Each non-empty value is split
		// on ";", so "a;b" yields two commands "a" and "b". If the parameter is present but every
		// value is empty, the list stays empty and the default is not used.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_initCommands")) {
			initCmds = new ArrayList<String>();
			String[] commands = paramMap.get("newExecutionManager_typeSpecifics_initCommands");
			for (String c : commands) {
				if (!"".equals(c)) {
					if (c.contains(";")) {
						String[] split = c.split(";");
						for (String s : split) {
							initCmds.add(s);
						}
					} else {
						initCmds.add(c);
					}
				}
			}
		}
		if (initCmds == null) {
			// The defaults apply only when the parameter is missing from the request altogether.
			initCmds = SSHExecutionManager.DFLT_INIT_CMDS;
		}
		
		// pull out commands that might be specified
		String[] commandNames = { AbstractTransformSupportingExecutionManager.JAVA_CMD, AbstractTransformSupportingExecutionManager.JAVA_ARGS,
				                  "time", "cd", "ls", "echo", "bash", "date", "hostname", "mac", "sha" };
		// Only command names present in the request enter the map, and their values are stored
		// unchecked, empty strings included.
		Map<String, String> commands = new HashMap<String, String>();
		for (String command : commandNames) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_" + command)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_" + command)[0];
				commands.put(command, val);
			}
		}

		return new SSHExecutionManager(uri, knownHosts, privateKey, stdoutHandling, stderrHandling, 0L, initCmds, commands);
	}
	
	/**
	 * Builds a SGEClusterExecutionManager instance according to the specified parameters; throws an IllegalArgumentException if problems with parameter values are encountered
	 */
	private ExecutionManager buildSGEClusterExecutionManager(Map<String, String[]> paramMap) {
		// submission ExecutionManager
		String submissionExecutionManagerName = null;
		// The submission manager is named by the user and must already exist in dm.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_submissionExecutionManagerName")) {
			submissionExecutionManagerName = paramMap.get("newExecutionManager_typeSpecifics_submissionExecutionManagerName")[0];
		}
		if ((submissionExecutionManagerName == null) || ("".equals(submissionExecutionManagerName))) {
			throw new IllegalArgumentException("No submission execution manager specified");
		}
		ExecutionManager submissionManager = null;
		// A lookup miss becomes an IllegalArgumentException with a readable message, the same
		// failure type the other checks use.
		try {
			submissionManager = dm.getExecutionManager(submissionExecutionManagerName);
		} catch (NoSuchRecordException e) {
			throw new IllegalArgumentException("Couldn't find specified submission execution manager");
		}
			
		// qsub wrapper command
		ParameterizedAlgorithm qsubAlg = ParameterizedAlgorithm.fromSpec(SGEClusterExecutionManager.DFLT_QSUB_PARM.toSpec());
		ParameterSettingBuilder qsubSettings = new ParameterSettingBuilder();
		// The builder takes the configuration space's semantics before any value is put, so the
		// values it receives are handled under those semantics.
		qsubSettings.addSemantics(qsubAlg.getConfigurationSpace().getSemantics());
		// Each key of the qsub configuration space is looked up as
		// newExecutionManager_typeSpecifics_qsub_ plus the key; values that are empty or the
		// literal text "null" are left out of the settings.
		for (String key : qsubAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qsub_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qsub_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qsubSettings.put(key, val);
				}
			}
		}
		// After the settings are applied, getParameterlessAlgorithm gives the fixed command that
		// is passed to the manager.
		qsubAlg.updateConfiguration(qsubSettings.build(), true);
		ParameterlessAlgorithm qsub = qsubAlg.getParameterlessAlgorithm();
			
		// qstat wrapper command
		ParameterizedAlgorithm qstatAlg = ParameterizedAlgorithm.fromSpec(SGEClusterExecutionManager.DFLT_QSTAT_PARM.toSpec());
		ParameterSettingBuilder qstatSettings = new ParameterSettingBuilder();
		qstatSettings.addSemantics(qstatAlg.getConfigurationSpace().getSemantics());
		// Same key scheme for qstat, under the newExecutionManager_typeSpecifics_qstat_ prefix.
		for (String key : qstatAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qstat_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qstat_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qstatSettings.put(key, paramMap.get("newExecutionManager_typeSpecifics_qstat_" + key)[0]);
				}
			}
		}
		qstatAlg.updateConfiguration(qstatSettings.build(), true);
		ParameterlessAlgorithm qstat = qstatAlg.getParameterlessAlgorithm();
				
		// qdel wrapper command
		ParameterizedAlgorithm qdelAlg = ParameterizedAlgorithm.fromSpec(SGEClusterExecutionManager.DFLT_QDEL_PARM.toSpec());
		ParameterSettingBuilder qdelSettings = new ParameterSettingBuilder();
		qdelSettings.addSemantics(qdelAlg.getConfigurationSpace().getSemantics());
		// Same key scheme for qdel, under the newExecutionManager_typeSpecifics_qdel_ prefix.
		for (String key : qdelAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qdel_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qdel_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qdelSettings.put(key, paramMap.get("newExecutionManager_typeSpecifics_qdel_" + key)[0]);
				}
			}
		}
		qdelAlg.updateConfiguration(qdelSettings.build(), true);
		ParameterlessAlgorithm qdel = qdelAlg.getParameterlessAlgorithm();
				
			
		// OutputHandlingOption fields
		// fetch options
		ExecutionManager.OutputHandlingOption[] options = ExecutionManager.OutputHandlingOption.values();
			
		// obtain stdout specification
		OutputHandlingOption stdoutHandling = null;
		// Output handling for stdout follows the same toString matching as the other builders.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStdout")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStdout")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stdoutHandling = o;
						break;
					}
				}
			}
		}
	
		if (stdoutHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stdout");
		}
			
		// obtain stderr specification
		OutputHandlingOption stderrHandling = null;
		// Output handling for stderr, same rule.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStderr")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStderr")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stderrHandling = o;
						break;
					}
				}
			}
		}
	
		if (stderrHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stderr");
		}
			
		// pull out commands that might be specified
		String[] commandNames = { AbstractTransformSupportingExecutionManager.JAVA_CMD, AbstractTransformSupportingExecutionManager.JAVA_ARGS,
				                  "time", "cd", "ls", "echo", "bash", "date", "hostname", "mac", "sha" };
		// Same optional command map as the SSH builder, read from the same command names.
		Map<String, String> commands = new HashMap<String, String>();
		for (String command : commandNames) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_" + command)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_" + command)[0];
				commands.put(command, val);
			}
		}
			
		// The cluster manager receives the looked-up submission manager together with the three
		// configured cluster commands.
		return new SGEClusterExecutionManager(submissionManager, qsub, qstat, qdel, stdoutHandling, stderrHandling, 0L, commands);
	}

	/**
	 * Builds a TORQUEClusterExecutionManager instance according to the specified parameters; throws an IllegalArgumentException if problems with parameter values are encountered
	 */
	private ExecutionManager buildTORQUEClusterExecutionManager(Map<String, String[]> paramMap) {
		// submission ExecutionManager
		String submissionExecutionManagerName = null;
		// TORQUE follows the SGE builder step for step; only the default qsub, qstat and qdel
		// specs come from TORQUEClusterExecutionManager.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_submissionExecutionManagerName")) {
			submissionExecutionManagerName = paramMap.get("newExecutionManager_typeSpecifics_submissionExecutionManagerName")[0];
		}
		if ((submissionExecutionManagerName == null) || ("".equals(submissionExecutionManagerName))) {
			throw new IllegalArgumentException("No submission execution manager specified");
		}
		ExecutionManager submissionManager = null;
		try {
			// The lookup goes through dm, so registerDataManager must have been called; a miss
			// becomes an IllegalArgumentException.
			submissionManager = dm.getExecutionManager(submissionExecutionManagerName);
		} catch (NoSuchRecordException e) {
			throw new IllegalArgumentException("Couldn't find specified submission execution manager");
		}
			
		// qsub wrapper command
		ParameterizedAlgorithm qsubAlg = ParameterizedAlgorithm.fromSpec(TORQUEClusterExecutionManager.DFLT_QSUB_PARM.toSpec());
		ParameterSettingBuilder qsubSettings = new ParameterSettingBuilder();
		qsubSettings.addSemantics(qsubAlg.getConfigurationSpace().getSemantics());
		// Each configuration key is read as newExecutionManager_typeSpecifics_qsub_ plus the key,
		// skipping empty and "null" values.
		for (String key : qsubAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qsub_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qsub_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qsubSettings.put(key, val);
				}
			}
		}
		qsubAlg.updateConfiguration(qsubSettings.build(), true);
		ParameterlessAlgorithm qsub = qsubAlg.getParameterlessAlgorithm();
			
		// qstat wrapper command
		ParameterizedAlgorithm qstatAlg = ParameterizedAlgorithm.fromSpec(TORQUEClusterExecutionManager.DFLT_QSTAT_PARM.toSpec());
		ParameterSettingBuilder qstatSettings = new ParameterSettingBuilder();
		qstatSettings.addSemantics(qstatAlg.getConfigurationSpace().getSemantics());
		// qstat settings, same key scheme and skip rule.
		for (String key : qstatAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qstat_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qstat_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qstatSettings.put(key, paramMap.get("newExecutionManager_typeSpecifics_qstat_" + key)[0]);
				}
			}
		}
		qstatAlg.updateConfiguration(qstatSettings.build(), true);
		ParameterlessAlgorithm qstat = qstatAlg.getParameterlessAlgorithm();
				
		// qdel wrapper command
		ParameterizedAlgorithm qdelAlg = ParameterizedAlgorithm.fromSpec(TORQUEClusterExecutionManager.DFLT_QDEL_PARM.toSpec());
		ParameterSettingBuilder qdelSettings = new ParameterSettingBuilder();
		qdelSettings.addSemantics(qdelAlg.getConfigurationSpace().getSemantics());
		// qdel settings, same key scheme and skip rule.
		for (String key : qdelAlg.getConfigurationSpace().keySet()) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_qdel_" + key)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_qdel_" + key)[0];
				if (!"null".equals(val) && !"".equals(val)) {
					qdelSettings.put(key, paramMap.get("newExecutionManager_typeSpecifics_qdel_" + key)[0]);
				}
			}
		}
		qdelAlg.updateConfiguration(qdelSettings.build(), true);
		ParameterlessAlgorithm qdel = qdelAlg.getParameterlessAlgorithm();
				
			
		// OutputHandlingOption fields
		// fetch options
		ExecutionManager.OutputHandlingOption[] options = ExecutionManager.OutputHandlingOption.values();
			
		// obtain stdout specification
		OutputHandlingOption stdoutHandling = null;
		// Stdout output handling must match an OutputHandlingOption by toString or the method
		// throws.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStdout")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStdout")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stdoutHandling = o;
						break;
					}
				}
			}
		}
	
		if (stdoutHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stdout");
		}
			
		// obtain stderr specification
		OutputHandlingOption stderrHandling = null;
		// Stderr output handling, same rule.
		if (paramMap.containsKey("newExecutionManager_typeSpecifics_outputHandlingStderr")) {
			String opt = paramMap.get("newExecutionManager_typeSpecifics_outputHandlingStderr")[0];
			if (!"".equals(opt)) {
				for (OutputHandlingOption o : options) {
					if (opt.equals(o.toString())) {
						stderrHandling = o;
						break;
					}
				}
			}
		}
	
		if (stderrHandling == null) {
			throw new IllegalArgumentException("No output handling option specified for stderr");
		}
			
		// pull out commands that might be specified
		String[] commandNames = { AbstractTransformSupportingExecutionManager.JAVA_CMD, AbstractTransformSupportingExecutionManager.JAVA_ARGS,
				                  "time", "cd", "ls", "echo", "bash", "date", "hostname", "mac", "sha" };
		// Optional commands keyed by name, present ones only.
		Map<String, String> commands = new HashMap<String, String>();
		for (String command : commandNames) {
			if (paramMap.containsKey("newExecutionManager_typeSpecifics_" + command)) {
				String val = paramMap.get("newExecutionManager_typeSpecifics_" + command)[0];
				commands.put(command, val);
			}
		}
			
		return new TORQUEClusterExecutionManager(submissionManager, qsub, qstat, qdel, stdoutHandling, stderrHandling, 0L, commands);
	}

	/**
	 * The only snippet served is "executionManagerFields", requested by the type selector's change
	 * handler. Callers must send both varPrefix and executionManagerType, since the first value of
	 * each is read directly.
	 */
	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		String ret = "";
		
		if ("executionManagerFields".equals(name)) {
			String varPrefix = paramMap.get("varPrefix")[0];
			String executionManagerType = paramMap.get("executionManagerType")[0];
			
			ret = buildExecutionManagerFields(varPrefix, executionManagerType);
		} else {
			// The unknown snippet name is HTML-escaped before it is echoed back into the page.
			ret = "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
		}
		
		return ret;
	}
	
	/**
	 * Builds form fields for a particular ExecutionManager type
	 * 
	 * @param prefix				: prefix (i.e. name of containing collapsible section) for generated field names
	 * @param executionManagerType	: ExecutionManager type (selects among sets of fields)
	 * @return : generated fields 
	 */
	protected String buildExecutionManagerFields(String prefix, String executionManagerType) {
		// Returns an empty string for an empty type, which leaves the type-specific container
		// blank; otherwise it wraps the type's fields in a collapsible section.
		StringBuffer buf = new StringBuffer();
		
		// the prefix is placed both inside script literals and inside HTML attributes
		prefix = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(prefix));
		
		if (!"".equals(executionManagerType)) {
			buf.append("<script type=\"text/javascript\">");
			// The id passed to setupCollapsible must equal the id of the wrapping div built just
			// below.
			buf.append("$(document).ready(setupCollapsible('" + prefix + "_typeSpecificsContent'));");
			buf.append("</script>");
			
			// Wrapper section with id prefix_typeSpecificsContent, starting in the expanded state.
			buf.append("<div id=\"" + prefix + "_typeSpecificsContent" + "\" class=\"collapsible\">");
			buf.append("<div class=\"expanded\"><a><span>");
			buf.append(UIHelper.uiProperties.get("ui_executionManagerTypeFieldsDescription"));
			buf.append("</span></a></div>");
			buf.append("<div class=\"collapsibleContent\">");
			
			// An unknown ExecutionManager type leaves the section empty.
			if ("LOCAL_EXECUTION".equals(executionManagerType)) {
				buf.append(getLocalExecutionManagerFields(prefix));
			} else if ("SSH_EXECUTION".equals(executionManagerType)) {
				buf.append(getSSHExecutionManagerFields(prefix));
			} else if ("SGE_EXECUTION".equals(executionManagerType)) {
				buf.append(getSGEExecutionManagerFields(prefix));
			} else if ("TORQUE_EXECUTION".equals(executionManagerType)) {
				buf.append(getTORQUEExecutionManagerFields(prefix));
			}
			
			buf.append("</div>");
			buf.append("</div>");
		}
		
		return buf.toString();
	}
	
	/**
	 * Emits prefix_timeCommand, prefix_javaCommand, prefix_javaArguments,
	 * prefix_outputHandlingStdout and prefix_outputHandlingStderr. With the form's prefix these
	 * are exactly the names buildLocalExecutionManager reads.
	 */
	private String getLocalExecutionManagerFields(String prefix) {
		StringBuffer buf = new StringBuffer();

		buf.append("<table class=\"results\">");
		buf.append("<tbody>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_timeCmdFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The default time command is AbstractExternalAlgorithmRun.TIME_CMD joined with single
		// spaces into one editable string.
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_timeCommand\" value=\"" + StringUtils.join(AbstractExternalAlgorithmRun.TIME_CMD, " ") + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_javaCmdFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The java command and arguments fields start from the defaults in
		// AbstractTransformSupportingExecutionManager.
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_javaCommand\" value=\"" + AbstractTransformSupportingExecutionManager.DFLT_JAVA_CMD + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_javaArgsFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_javaArguments\" value=\"" + AbstractTransformSupportingExecutionManager.DFLT_JAVA_ARGS + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		
		// OutputHandlingOption fields: run through and make option set; we simply enumerate
		OutputHandlingOption[] options = OutputHandlingOption.values();
		
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStdoutDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<select name=\"" + prefix + "_outputHandlingStdout\">");
		// Option value and label are both toString(), the text the build methods compare with. A
		// select submits its first option when nothing else is picked, so from this form a valid
		// stdout choice is always sent.
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");
		
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStderrDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<select name=\"" + prefix + "_outputHandlingStderr\">");
		// Stderr select, built the same way as the stdout one.
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("</tbody>");
		buf.append("</table>");
				
		return buf.toString();
	}

	/**
	 * Get SSH ExecutionManager-specific fields
	 * @param prefix : field naming prefix (should correspond to containing collapsible in generating form)
	 */
	private String getSSHExecutionManagerFields(String prefix) {
		StringBuffer buf = new StringBuffer();

		buf.append("<script type=\"text/javascript\">");
		// Each id given to setupCollapsible must match the id of one of the three section divs
		// built below.
		buf.append("$(document).ready(setupCollapsible('" + prefix + "_loginCredentialsContent'), setupCollapsible('" + prefix + "_outputHandlingContent'), setupCollapsible('" + prefix + "_commandSpecificationContent'));");
		buf.append("</script>");

		
		// login credentials
		buf.append("<div id=\"" + prefix + "_loginCredentialsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_loginCredentialsFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		buf.append("<table class=\"results\">");
		buf.append("<tbody>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_sshUsernameFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The default username is the user.name system property of the server process, not of
		// whoever uses the browser.
		buf.append("<input type=\"text\" size=\"25\" name=\"" + prefix + "_sshUsername\" value=\"" + System.getProperty("user.name") + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_sshHostnameFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<input type=\"text\" size=\"25\" name=\"" + prefix + "_sshHostname\" value=\"" + "localhost" + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_sshPortFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The port field defaults to 22, which lies in the 1 to 65535 range the build method
		// accepts.
		buf.append("<input type=\"text\" size=\"5\" name=\"" + prefix + "_sshPort\" value=\"" + "22" + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_pathToHALRootFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The HAL root path defaults to the absolute path of Global.getReferencePoint() on the
		// server.
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_sshHALRootPath\" value=\"" + Global.getReferencePoint().getAbsolutePath() + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_sshKnownHostsFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// The known-hosts and private-key paths default to the absolute paths of
		// SSHExecutionManager.DFLT_KNOWN_HOSTS and DFLT_PRIVATE_KEY.
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_sshKnownHostsPath\" value=\"" + SSHExecutionManager.DFLT_KNOWN_HOSTS.getAbsolutePath() + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_sshPrivateKeyFieldDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<input type=\"text\" size=\"50\" name=\"" + prefix + "_sshPrivateKeyPath\" value=\"" + SSHExecutionManager.DFLT_PRIVATE_KEY.getAbsolutePath() + "\">");				
		buf.append("</td>");
		buf.append("</tr>");
		buf.append("</tbody>");
		buf.append("</table>");
		buf.append("</div>");
		buf.append("</div>");
		
		// OutputHandlingOption fields: run through and make option set; we simply enumerate
		OutputHandlingOption[] options = OutputHandlingOption.values();

		buf.append("<div id=\"" + prefix + "_outputHandlingContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_outputHandlingFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");

		buf.append("<table class=\"results\">");
		buf.append("<tbody>");

		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStdoutDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// Stdout select for SSH; the values follow the same toString rule the build method
		// matches.
		buf.append("<select name=\"" + prefix + "_outputHandlingStdout\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");
		
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStderrDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<select name=\"" + prefix + "_outputHandlingStderr\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");

		buf.append("</tbody>");
		buf.append("</table>");
		buf.append("</div>");
		buf.append("</div>");

		// Execution command specification
		buf.append("<div id=\"" + prefix + "_commandSpecificationContent" + "\" class=\"collapsible\">");
		// Unlike the other two sections, the command section starts collapsed.
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_commandSpecificationFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// The build methods read commands as newExecutionManager_typeSpecifics_ plus a name from
		// their commandNames arrays, so the fields from UIHelper.getExecutionManagerCommandFields
		// must be named prefix, underscore, command name.
		buf.append(UIHelper.getExecutionManagerCommandFields(prefix));
		buf.append("</div>");
		buf.append("</div>");
		
		return buf.toString();
	}
	
	/**
	 * Get SGE ExecutionManager-specific fields
	 * @param prefix : field naming prefix (should correspond to containing collapsible in generating form)
	 */
	private String getSGEExecutionManagerFields(String prefix) {
		// The SGE fields sit in six collapsible sections: submission manager, qsub, qstat, qdel,
		// output handling and commands. The names must line up with
		// buildSGEClusterExecutionManager's reads.
		StringBuffer buf = new StringBuffer();

		buf.append("<script type=\"text/javascript\">");
		// Six setupCollapsible calls, one per section id built below; adding a section needs an
		// entry here too.
		buf.append("$(document).ready(setupCollapsible('" + prefix + "_outputHandlingContent'), setupCollapsible('" + prefix + "_commandSpecificationContent'), setupCollapsible('" + prefix + "_qsubOptionsContent'), setupCollapsible('" + prefix + "_qstatOptionsContent'), setupCollapsible('" + prefix + "_qdelOptionsContent'), setupCollapsible('" + prefix + "_submissionExecutionManagerContent'));");
		buf.append("</script>");
		
		// submission ExecutionManager
		buf.append("<div id=\"" + prefix + "_submissionExecutionManagerContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append("Execution Manager Used For Running Cluster Commands");
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// The selector lists managers from dm and submits as
		// prefix_submissionExecutionManagerName, the parameter the SGE build method looks up.
		buf.append(UIHelper.getExecutionManagerSelector(prefix + "_submissionExecutionManagerName", new String[] { prefix + "_submissionExecutionManagerName" }, dm));
		buf.append("</div>");
		buf.append("</div>");

		// qsub fields
		buf.append("<div id=\"" + prefix + "_qsubOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qsubFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// The qsub fields come from the configuration space of DFLT_QSUB_PARM under prefix_qsub.
		// The builder reads prefix_qsub_ plus each key, so the helper must append an underscore
		// and the key.
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qsub", SGEClusterExecutionManager.DFLT_QSUB_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// qstat fields
		buf.append("<div id=\"" + prefix + "_qstatOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qstatFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// qstat fields, same naming contract under prefix_qstat.
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qstat", SGEClusterExecutionManager.DFLT_QSTAT_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// qdel fields
		buf.append("<div id=\"" + prefix + "_qdelOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qdelFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// qdel fields, same naming contract under prefix_qdel.
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qdel", SGEClusterExecutionManager.DFLT_QDEL_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// OutputHandlingOption fields: run through and make option set; we simply enumerate
		OutputHandlingOption[] options = OutputHandlingOption.values();

		buf.append("<div id=\"" + prefix + "_outputHandlingContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_outputHandlingFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");

		buf.append("<table class=\"results\">");
		buf.append("<tbody>");

		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStdoutDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// Stdout and stderr selects follow the same toString value rule as the other field sets.
		buf.append("<select name=\"" + prefix + "_outputHandlingStdout\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");
		
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStderrDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<select name=\"" + prefix + "_outputHandlingStderr\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");

		buf.append("</tbody>");
		buf.append("</table>");
		buf.append("</div>");
		buf.append("</div>");

		// Execution command specification
		buf.append("<div id=\"" + prefix + "_commandSpecificationContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_commandSpecificationFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// Command fields share the naming contract described for the SSH field set.
		buf.append(UIHelper.getExecutionManagerCommandFields(prefix));
		buf.append("</div>");
		buf.append("</div>");

		return buf.toString();
	}
	
	/**
	 * Get TORQUE ExecutionManager-specific fields
	 * @param prefix : field naming prefix (should correspond to containing collapsible in generating form)
	 */
	private String getTORQUEExecutionManagerFields(String prefix) {
		// Same layout and ids as the SGE field set, built from the TORQUE default specs. The
		// container holds only one type's fields at a time, so the repeated ids never meet on the
		// page.
		StringBuffer buf = new StringBuffer();

		buf.append("<script type=\"text/javascript\">");
		// The section ids listed here must match those of the six divs built below.
		buf.append("$(document).ready(setupCollapsible('" + prefix + "_outputHandlingContent'), setupCollapsible('" + prefix + "_commandSpecificationContent'), setupCollapsible('" + prefix + "_qsubOptionsContent'), setupCollapsible('" + prefix + "_qstatOptionsContent'), setupCollapsible('" + prefix + "_qdelOptionsContent'), setupCollapsible('" + prefix + "_submissionExecutionManagerContent'));");
		buf.append("</script>");
		
		// submission ExecutionManager
		buf.append("<div id=\"" + prefix + "_submissionExecutionManagerContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append("Execution Manager Used For Running Cluster Commands");
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// The submission manager selector draws on dm, so registerDataManager must have been
		// called before these fields are requested.
		buf.append(UIHelper.getExecutionManagerSelector(prefix + "_submissionExecutionManagerName", new String[] { prefix + "_submissionExecutionManagerName" }, dm));
		buf.append("</div>");
		buf.append("</div>");

		// qsub fields
		buf.append("<div id=\"" + prefix + "_qsubOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qsubFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// The qsub, qstat and qdel sections take their keys from the TORQUE default configuration
		// spaces, matching the specs buildTORQUEClusterExecutionManager starts from.
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qsub", TORQUEClusterExecutionManager.DFLT_QSUB_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// qstat fields
		buf.append("<div id=\"" + prefix + "_qstatOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qstatFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qstat", TORQUEClusterExecutionManager.DFLT_QSTAT_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// qdel fields
		buf.append("<div id=\"" + prefix + "_qdelOptionsContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_qdelFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		buf.append(UIHelper.getParameterSettingFields(prefix + "_qdel", TORQUEClusterExecutionManager.DFLT_QDEL_PARM.getConfigurationSpace()));
		buf.append("</div>");
		buf.append("</div>");

		// OutputHandlingOption fields: run through and make option set; we simply enumerate
		OutputHandlingOption[] options = OutputHandlingOption.values();

		buf.append("<div id=\"" + prefix + "_outputHandlingContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"expanded\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_outputHandlingFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");

		buf.append("<table class=\"results\">");
		buf.append("<tbody>");

		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStdoutDescription"));
		buf.append("</td>");
		buf.append("<td>");
		// Output handling selects, same toString values as elsewhere.
		buf.append("<select name=\"" + prefix + "_outputHandlingStdout\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");
		
		buf.append("<tr>");
		buf.append("<td>");
		buf.append(UIHelper.uiProperties.getProperty("ui_outputHandlingStderrDescription"));
		buf.append("</td>");
		buf.append("<td>");
		buf.append("<select name=\"" + prefix + "_outputHandlingStderr\">");
		for (OutputHandlingOption opt : options) {
			buf.append("<option value=\"" + opt.toString() +"\">" + opt.toString() + "</option>");
		}
		buf.append("</select>");
		buf.append("</td>");
		buf.append("</tr>");

		buf.append("</tbody>");
		buf.append("</table>");
		buf.append("</div>");
		buf.append("</div>");

		// Execution command specification
		buf.append("<div id=\"" + prefix + "_commandSpecificationContent" + "\" class=\"collapsible\">");
		buf.append("<div class=\"collapsed\"><a><span>");
		buf.append(UIHelper.uiProperties.get("ui_commandSpecificationFieldsDescription"));
		buf.append("</span></a></div>");
		buf.append("<div class=\"collapsibleContent\">");
		// Command fields under the same naming contract as the other field sets.
		buf.append(UIHelper.getExecutionManagerCommandFields(prefix));
		buf.append("</div>");
		buf.append("</div>");

		return buf.toString();
	}
	
	/**
	 * No snippet accepts processing, so every name gets the not-found message, with the name
	 * HTML-escaped.
	 */
	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// There is no processing associated with snippets of form createExecutionManager
		return "snippet " + StringEscapeUtils.escapeHtml(name) + " not found.";
	}
	
	/**
	 * Stores the data manager used for lookups, listing and persistence; until it is called, any
	 * step that needs dm cannot work.
	 */
	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}
}
