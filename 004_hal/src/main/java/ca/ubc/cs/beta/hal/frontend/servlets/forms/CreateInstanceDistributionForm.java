package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.DistributionBean;
import ca.ubc.cs.beta.hal.frontend.HalUIException;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

/**
 * Form for creating instance distributions.
 *
 */
public class CreateInstanceDistributionForm implements
		WebFormHelper {

	protected FullAccessDataManager dm = null;

	/**
	 * Build the form.
	 * 
	 * The only argument this method will pay attention to is entries "classesToUpdate"
	 */
	@Override
	public String buildForm(String arguments, Map<String, String[]> paramMap) {
		String[] classesToUpdate = null;
		if(paramMap != null && paramMap.containsKey("classesToUpdate")) {
			classesToUpdate = paramMap.get("classesToUpdate");
		}
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/hal.instances.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/jquery.serializeObject.min.js\"></script>");
		buf.append("<script type=\"text/javascript\" src=\"/hal/commands/getFile/web/js/underscore.1.3.3.min.js\"></script>");
		
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
		buf.append("createInstanceSetForm(");
		buf.append("{");
		buf.append("'target' : $('#instanceSet_container')");
		buf.append("}");
		buf.append(");");
		buf.append("} );");
		buf.append("</script>");
		
		buf.append("<h2>Create a new instance set</h2>");
		buf.append("<hr>");

		buf.append("<div id=\"instanceSet_container\"></div>");

		return buf.toString();
	}

	@Override
	public boolean processForm(Map<String, String[]> paramMap, String arguments) {
		// this form has no static components, so there's never anything to actually process
		return false;
	}

	@Override
	public String buildSnippet(String name, Map<String, String[]> paramMap) {
		String ret = "";
		if("createInstanceSet".equals(name)) {
			ret = createInstanceSet(paramMap);
		} else if("instanceDistributionInput".equals(name)) {
			String prefix = paramMap.get("varPrefix")[0];
			String[] classesToUpdate = paramMap.get("classesToUpdate");
			ret = buildInstanceDistributionInput(prefix, classesToUpdate);
		} else {
			// snippet not found, return an error
			ret = "snippet " + name + " not found.";
		}
		
		return ret;
	}
	
	protected String createInstanceSet(Map<String, String[]> paramMap) {
		JSONObject o = new JSONObject();
		String instanceSetName = null;
		InstanceList list = null;
		try {
			// extract each parameter in turn
			
			// name
			// this is required
			if(paramMap.containsKey("newInstanceSet_name")) {
				instanceSetName = paramMap.get("newInstanceSet_name")[0];
			}
			if(instanceSetName == null || "".equals(instanceSetName)) {
				throw new HalUIException("You must specify a name for this instance set.");
			}
			
			// build a description
			String description = "";
			if(paramMap.containsKey("newInstanceSet_description")) {
				description = paramMap.get("newInstanceSet_description")[0];
			}
			
			// check exportable flag
			boolean isExportable = false;
			if(paramMap.containsKey("newInstanceSet_isExportable") && "on".equals(paramMap.get("newInstanceSet_isExportable")[0])) {
				isExportable = true;
			}
			boolean descendIntoSubdirectories = false;
			if(paramMap.containsKey("newInstanceSet_descendIntoSubdirectories") && "on".equals(paramMap.get("newInstanceSet_descendIntoSubdirectories")[0])) {
				descendIntoSubdirectories = true;
			}
			
			// check directory path
			String directoryPath = null;
			if(paramMap.containsKey("newInstanceSet_directoryPath")) {
				directoryPath = paramMap.get("newInstanceSet_directoryPath")[0];
			}
			if(directoryPath == null || "".equals(directoryPath)) {
				throw new HalUIException("You must specify a directory (on the server running HAL) containing your instances.");
			}
			File dir = new File(directoryPath);
			if(!dir.exists() || !dir.isDirectory()) {
				throw new HalUIException("The indicated directory either does not exist, or it is not a directory.");
			}
			
			// check tag sets
			Set<Set<String>> tagSets = new HashSet<Set<String>>();
			if(paramMap.containsKey("newInstanceSet_numberOfTagSets")) {
				Integer numberOfTagSets = null;
				try {
					numberOfTagSets = Integer.parseInt(paramMap.get("newInstanceSet_numberOfTagSets")[0]);
				} catch (Exception e) {
					throw new HalUIException("Could not retrieve the number of tag sets.");
				}
				if(numberOfTagSets == null) {
					throw new HalUIException("Could not retrieve the number of tag sets.");
				}
				
				for(int i = 0; i < numberOfTagSets; i++) {
					if(paramMap.containsKey("newInstanceSet_tagSet_" + i + "_tagField")) {
						String tagField = paramMap.get("newInstanceSet_tagSet_" + i + "_tagField")[0];
						// the tags in the tag field are comma-separated
						String[] splitTags = tagField.split(",");
						Set<String> newTagSet = new TreeSet<String>();
						for(String s : splitTags) {
							newTagSet.add(s.trim());
						}
						tagSets.add(newTagSet);
					}
				}
			}
			
			// check filters
			List<String> filters = new ArrayList<String>();
			if(paramMap.containsKey("newInstanceSet_numberOfFilters")) {
				Integer numberOfFilters = null;
				try {
					numberOfFilters = Integer.parseInt(paramMap.get("newInstanceSet_numberOfFilters")[0]);
				} catch (Exception e) {
					// we'll just not set the number of filters
				}
				if(numberOfFilters != null) {
					for(int i = 0; i < numberOfFilters; i++) {
						if(paramMap.containsKey("newInstanceSet_filters_" + i + "_regex")) {
							String regex = paramMap.get("newInstanceSet_filters_" + i + "_regex")[0];
							filters.add(regex);
						}
					}
				}
			}
			
			// at this point, we have all the information needed to be able to generate a list of the matching files;
			
			// get all the files that match the provided pattern,
			List<File> files = getFilenames(directoryPath, filters.toArray(new String[0]), descendIntoSubdirectories);
			SortedSet<String> filePaths = new TreeSet<String>();
			for(File f : files) {
				filePaths.add(f.getPath().replaceFirst(Pattern.quote(directoryPath), ""));
			}
			
			if(paramMap.containsKey("validateOnly") && "true".equals(paramMap.get("validateOnly")[0])) {
				// check if the caller asked us to only do a validation/reporting run
				// if so, we're done with this; add in the field and return the result
				o.accumulate("successful", true);
				o.accumulate("matchedFiles", filePaths);
			} else {
				// ok, apparently we are supposed to actually process this set of files
				list = createListOfFilesDistribution(instanceSetName, directoryPath, filters.toArray(new String[0]), tagSets, descendIntoSubdirectories, isExportable);
				processListOfFilesDistribution(list);
				dm.setDistributionDescription(instanceSetName, description);
				
				JSONObject result = new JSONObject();
				result.accumulate("matchedFiles", filePaths);
				result.accumulate("instanceDistributionName", instanceSetName);
				o.accumulate("successful", true);
				o.accumulate("result", result);
			}
		} catch (RecordExistsException e) {
			o.accumulate("successful", false);
			String exceptionMessage = e.toString();
			// we'll go by the database error message to know what the problem is
			Pattern pat = Pattern.compile(".*\\(column ([\\w]+) is not unique\\)");
			Matcher match = pat.matcher(exceptionMessage);
			if(match.matches()) {
				String column = match.group(1);
				if("name".equals(column)) {
					o.accumulate("errorMessage", "There already exists an instance distribution with the name \"" + instanceSetName + "\"");
				} else if("hash".equals(column)) {
					// make this a bit more informative if possible
					if(dm instanceof AbstractSQLDataManager) {
						DistributionBean db = new DistributionBean(list);
						
						try {
							Pair<String, String> nameHash = ((AbstractSQLDataManager)dm).getInstanceDistributionNameHashFromHash(db.getHash());
							o.accumulate("errorMessage", "There already exists an instance distribution, " + nameHash.first() + ", with this hash");
						} catch (NoSuchRecordException e1) {
							// if at this point the record is gone, that already happened because somebody else deleted it while we were messing around here
						}
					} else {
						o.accumulate("errorMessage", "There already exists an instance distribution with this hash");
					}
				} else {
					o.accumulate("errorMessage", e.toString());
				}
			} else {
				o.accumulate("errorMessage", e.toString());
			}			
		} catch (Exception e) {
			o.accumulate("successful", false);
			o.accumulate("errorMessage", e.toString());
		}

		return o.toString();
	}
	
	protected String buildInstanceDistributionInput(String prefix, String[] classesToUpdate) {
		StringBuffer buf = new StringBuffer();
		
		// just inject some extra code for the "new distribution" button
		buf.append("<script type=\"text/javascript\">");
		buf.append("$(document).ready( function() {");
		buf.append("$('#"); buf.append(escapeJs(prefix)); buf.append("_newInstanceDistributionButton').click( function() {");
		// clear up the form parent, if there's something in it
		buf.append("$('#formParent').children().each( function() {");
		buf.append("$(this).slideUp();");
		buf.append("} );");
		buf.append("$('#formParent').append('<div class=\"formContainer\"></div>');");
		buf.append("$('#formParent').children().last().load('/hal/getForm/createInstanceSet'");
		if(classesToUpdate != null) {
			// build the parameters we're sending
			buf.append(", { ");
			boolean firstName = true;
			for(String className : classesToUpdate) {
				if(!firstName) {
					buf.append(",");
				} else {
					firstName = false;
				}
				buf.append("'classesToUpdate' : '"); buf.append(escapeJs(className)); buf.append("'");
			}
			buf.append("}");
		}
		buf.append(")");
		buf.append("} );");
		buf.append("} );");
		buf.append("</script>");
		
		// get the names of the existing instance distributions
		buf.append("<h4>"); buf.append(UIHelper.uiProperties.getProperty("ui_instanceDistributionChoiceTitle")); buf.append("</h4>");
		List<String> instanceDistributions = dm.getInstanceDistributionNames();
		
		buf.append(UIHelper.uiProperties.getProperty("ui_instanceDistributionChoiceField")); buf.append(": ");
		buf.append("<select id=\""); buf.append(escapeHtml(prefix)); buf.append("_instanceDistributionName"); buf.append("\" name=\""); buf.append(escapeHtml(prefix)); buf.append("_instanceDistributionName"); buf.append("\" class=\"");
		buf.append(UIHelper.uiProperties.getProperty("ui_instanceDistributionSelectClass")); buf.append(" "); buf.append(escapeHtml(prefix)); buf.append("_instanceDistributionName"); buf.append("\">");
		// we'll add an empty option to the beginning
		buf.append("<option value=\"\"></option>");
		for(String distName : instanceDistributions) {
			buf.append("<option value=\""); buf.append(escapeHtml(distName)); buf.append("\">"); buf.append(escapeHtml(distName)); buf.append("</option>");
		}
		buf.append("</select>");
		
		// add the "new instance distribution" button
		buf.append("<input type=\"button\" id=\"");
		buf.append(escapeHtml(prefix)); buf.append("_newInstanceDistributionButton"); buf.append("\" "); buf.append("value=\"");
		buf.append(UIHelper.uiProperties.getProperty("ui_newInstanceDistributionButtonField")); buf.append("\">");
		
		return buf.toString();
	}

	/**
	 * Escape text for use in HTML element content and quoted attribute values.
	 */
	private static String escapeHtml(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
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

	/**
	 * Escape text for use inside a quoted JavaScript string literal within a script element.
	 */
	private static String escapeJs(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String processSnippet(String name, Map<String, String[]> paramMap) {
		// no snippets defined for this form
		return "snippet " + name + " not found.";
	}
	
	/** Build an instance list from the files in a directory.
	 * 
	 * @param instanceDistributionName
	 * @param directoryPath
	 * @param filters
	 * @param tagSets
	 * @param recurse
	 * @param exportable
	 * @throws RecordExistsException
	 */
	protected InstanceList createListOfFilesDistribution(String instanceDistributionName, String directoryPath, String[] filters, Set<Set<String>> tagSets, boolean recurse, boolean exportable) throws RecordExistsException {
		List<ProblemInstance> craftedDistribution = new LinkedList<ProblemInstance>();
		
		List<File> files = getFilenames(directoryPath, filters, recurse);
		for(File file : files) {
			FileProblemInstance inst = null;
			try {
				inst = new FileProblemInstance(file);
			} catch (IOException e) {
				// a file that cannot be read fails the whole set
				throw new UncheckedIOException(e);
			}
			
			// we need to add the instance to the distribution on the list
			craftedDistribution.add(inst);
		}
		
		InstanceList il = new InstanceList(instanceDistributionName, craftedDistribution);
		for(Set<String> tags : tagSets) {
			il.addTagsToAllInstances(tags);
		}
		if(exportable) {
			il.addTagsToAllInstances("exportable");
		}
		return il;
	}
	
	protected void processListOfFilesDistribution(String instanceDistributionName, String directoryPath, String[] filters, Set<Set<String>> tagSets, boolean recurse, boolean exportable) throws RecordExistsException {
		InstanceList il = createListOfFilesDistribution(instanceDistributionName, directoryPath, filters, tagSets, recurse, exportable);
		
		dm.addInstanceDistribution(il);
	}
	
	protected void processListOfFilesDistribution(InstanceList il) throws RecordExistsException {
		dm.addInstanceDistribution(il);
	}
	
	/**
	 * Get a list of the files in a directory whose names match all filters.
	 * 
	 * @param directoryPath
	 * @param filters
	 * @param recurse
	 * @return the matching files
	 */
	protected List<File> getFilenames(String directoryPath, final String[] filters, boolean recurse) {
		File dir = new File(directoryPath);
		
		// create a new filter
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if(filters != null) {
					String name = file.getName();
					for(String s : filters) {
						if(!name.matches(s)) {
							return false;
						}
					}
				}

				return true;
			}
		};

		ArrayList<File> files = new ArrayList<File>();
		if(dir.exists() && dir.isDirectory()) {
			File[] entries = dir.listFiles();
			if(entries != null) {
				for(File entry : entries) {
					if(entry.isFile()) {
						if(filter.accept(entry)) {
							files.add(entry);
						}
					} else if(entry.isDirectory() && recurse) {
						files.addAll(getFilenames(entry.getPath(), filters, recurse));
					}
				}
			}
		}

		return files;
	}

	@Override
	public void registerDataManager(FullAccessDataManager manager) {
		dm = manager;
	}

}
