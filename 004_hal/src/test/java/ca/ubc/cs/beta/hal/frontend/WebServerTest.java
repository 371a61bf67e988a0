package ca.ubc.cs.beta.hal.frontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.ComprehensivePairwiseComparison;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.SCDBasedAnalysis;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.frontend.monitoring.AblationAnalysisResults;
import ca.ubc.cs.beta.hal.frontend.monitoring.FRaceProcedureResults;
import ca.ubc.cs.beta.hal.frontend.monitoring.PairedAlgorithmAnalysisResults;
import ca.ubc.cs.beta.hal.frontend.monitoring.PortfolioBasedSelectorResults;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.WebFormHelper;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the web front end, through the server as WebServer starts it, on 127.0.0.1 with a
 * free port and an SQLite file in a temporary folder.
 */
public class WebServerTest {

	static Path dir;
	static WebServer server;
	static String base;
	static HttpClient client;
	/**
	 * Records whether uploads and tmp existed before start, so that stop deletes only folders the
	 * tests made.
	 */
	static boolean uploadsExisted, tmpExisted;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("hal-web");
		uploadsExisted = new File("uploads").exists();
		tmpExisted = new File("tmp").exists();
		// The settings reach startFromSettings as system properties. Port 0 takes a free port,
		// which getPort reports back.
		System.setProperty("hal.host", "127.0.0.1");
		System.setProperty("hal.port", "0");
		System.setProperty("hal.dataManager", "jdbc:sqlite:" + dir.resolve("hal.db"));
		server = WebServer.startFromSettings();
		base = "http://127.0.0.1:" + server.getPort() + "/hal/";
		// One client with a cookie manager, so all requests of the class share the server's
		// cookies.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// A null entry skips a folder that existed before. Walking in reverse order deletes files
		// before the folders that hold them.
		for (String d : new String[] { uploadsExisted ? null : "uploads", tmpExisted ? null : "tmp", dir.toString() }) {
			if (d != null && new File(d).exists()) {
				Files.walk(Path.of(d)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * keysAndValues alternate key and value. Each is URL-encoded and joined with &. Any status
	 * other than 200 fails the test with the body as the message, and the trimmed body is
	 * returned.
	 */
	static String post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest r = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> response = client.send(r, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body().trim();
	}

	static JSONObject json(String body) {
		return JSONObject.fromObject(body);
	}

	/**
	 * The server runs in this JVM, so the store it writes is read here through Global.
	 */
	static FullAccessDataManager dm() {
		return Global.getDataManager();
	}

	@Test
	void homePageFormsAndFiles() throws Exception {
		assertTrue(get("").body().contains("id=\"formParent\""));
		assertTrue(get("commands/getFile/web/js/jquery.min.js").body().contains("jQuery v1.12.4"));
		assertTrue(get("commands/getFile/web/js/hal.instances.js").body().contains("function createInstanceSetForm"));
		// An unknown file, form or snippet each answers 404.
		assertEquals(404, get("commands/getFile/web/js/none.js").statusCode());
		assertEquals(404, get("getForm/noSuchForm").statusCode());
		assertEquals(404, get("getFormSnippet/noSuchForm/x").statusCode());
		// the analysis and configuration forms render under the names they post to
		assertTrue(get("getForm/createSingleAlgorithmAnalysis").body().contains("/hal/processForm/createSingleAlgorithmAnalysis"));
		assertTrue(get("getForm/createPairedAlgorithmAnalysis").body().contains("/hal/processForm/createPairedAlgorithmAnalysis"));
		assertTrue(get("getForm/createSingleAlgorithmConfiguration").body().contains("newSingleAlgorithmConfigurationExperiment_container"));
		// Posting the configuration snippet without fields returns JSON with errorMessages rather
		// than a failed request.
		assertTrue(json(post("processSnippet/createSingleAlgorithmConfiguration/createSingleAlgorithmConfiguration")).has("errorMessages"));
	}

	@Test
	void executionManagersOfEachType() throws Exception {
		assertTrue(get("getForm/createExecutionManager").body().contains("Create a New Execution Manager"));
		String p = "newExecutionManager_typeSpecifics_";
		// The fields snippet for LOCAL_EXECUTION must carry the time command field under the
		// prefix it was given.
		String fields = post("getFormSnippet/createExecutionManager/executionManagerFields", "varPrefix", "newExecutionManager_typeSpecifics", "executionManagerType", "LOCAL_EXECUTION");
		assertTrue(fields.contains(p + "timeCommand"));
		assertEquals("Success!", post("processForm/createExecutionManager", "executionManagerName", "local", "newExecutionManager_type", "LOCAL_EXECUTION",
				p + "timeCommand", "/usr/bin/time", p + "javaCommand", "java", p + "outputHandlingStdout", "DISCARD", p + "outputHandlingStderr", "DISCARD"));
		// an environment running on it
		assertEquals("Success!", post("processForm/createEnvironment", "environmentName", "env", "newEnvironment_executionManagerName", "local"));
		assertTrue(get("getFormSnippet/utilities/getDefinedEnvironments").body().contains("\"env\""));
		// the analysis form lists each environment by its name as text
		assertEquals("Success!", post("processForm/createEnvironment", "environmentName", "env <b>", "newEnvironment_executionManagerName", "local"));
		// The name "env <b>" comes back HTML-escaped in both the option's value and its text.
		assertTrue(get("getFormSnippet/createSingleAlgorithmAnalysis/environmentChoice?varPrefix=e").body().contains("<option value=\"env &lt;b&gt;\">env &lt;b&gt;</option>"));
		// an empty name is refused
		assertFalse(post("processForm/createExecutionManager", "executionManagerName", "", "newExecutionManager_type", "LOCAL_EXECUTION").equals("Success!"));
		// An ssh manager is stored from its form with an empty user name and key paths that this
		// test never creates.
		assertEquals("Success!", post("processForm/createExecutionManager", "executionManagerName", "ssh", "newExecutionManager_type", "SSH_EXECUTION",
				p + "sshUsername", "", p + "sshHostname", "localhost", p + "sshPort", "22", p + "sshHALRootPath", "/tmp", p + "sshKnownHostsPath", "/tmp/k",
				p + "sshPrivateKeyPath", "/tmp/id", p + "outputHandlingStdout", "DISCARD", p + "outputHandlingStderr", "DISCARD"));
		// SGE and TORQUE each need a submission manager. The form offers the local manager made
		// above, and the test uses it.
		for (String type : new String[] { "SGE", "TORQUE" }) {
			String sge = post("getFormSnippet/createExecutionManager/executionManagerFields", "varPrefix", "newExecutionManager_typeSpecifics", "executionManagerType", type + "_EXECUTION");
			// the stored execution managers are listed for running the cluster's commands
			assertTrue(sge.contains("<option value=\"local\">local</option>"), sge);
			assertEquals("Success!", post("processForm/createExecutionManager", "executionManagerName", type.toLowerCase(), "newExecutionManager_type", type + "_EXECUTION",
					p + "submissionExecutionManagerName", "local", p + "outputHandlingStdout", "DISCARD", p + "outputHandlingStderr", "DISCARD"));
		}
		// All four managers made through the forms are in the store.
		assertTrue(dm().getExecutionManagerNames().containsAll(java.util.List.of("local", "ssh", "sge", "torque")));
	}

	@Test
	void instanceSetsFeaturesAndFeatureValues() throws Exception {
		// Creates four files, three ending in .cnf, one of them in sub. With the filter and
		// descent into subfolders, three should match.
		Path folder = Files.createDirectories(dir.resolve("instances/sub"));
		for (String f : new String[] { "a.cnf", "b.cnf", "c.txt", "sub/d.cnf" }) {
			Files.writeString(folder.getParent().resolve(f), f);
		}
		String path = folder.getParent().toString();
		// The tag field "sat, cnf" yields the tags sat and cnf. The regex drops c.txt, and the
		// response is asked for as JSON.
		String[] set = { "newInstanceSet_name", "cnf", "newInstanceSet_directoryPath", path, "newInstanceSet_descendIntoSubdirectories", "on",
				"newInstanceSet_numberOfTagSets", "1", "newInstanceSet_tagSet_0_tagField", "sat, cnf", "newInstanceSet_numberOfFilters", "1",
				"newInstanceSet_filters_0_regex", ".*\\.cnf", "hal_httpResponseContentType", "json" };
		// validateOnly lists the matches, as paths relative to the folder, without storing the
		// set.
		JSONObject preview = json(post("getFormSnippet/createInstanceSet/createInstanceSet", concat(set, "validateOnly", "true")));
		assertEquals("[\"/a.cnf\",\"/b.cnf\",\"/sub/d.cnf\"]", preview.getJSONArray("matchedFiles").toString());
		// The preview must not have stored the set.
		assertFalse(dm().getInstanceDistributionNames().contains("cnf"));
		JSONObject created = json(post("getFormSnippet/createInstanceSet/createInstanceSet", set));
		assertEquals("cnf", created.getJSONObject("result").getString("instanceDistributionName"));
		assertEquals(3, dm().getInstanceDistribution("cnf").size());
		assertTrue(get("getFormSnippet/utilities/getDefinedTags").body().contains("\"sat\""));
		assertTrue(get("getFormSnippet/utilities/getDefinedInstanceSets").body().contains("\"cnf\""));
		// a name in use, an empty name and a missing folder are refused
		assertTrue(json(post("getFormSnippet/createInstanceSet/createInstanceSet", set)).getString("errorMessage").contains("cnf"));
		// A folder that does not exist is refused.
		assertFalse(json(post("getFormSnippet/createInstanceSet/createInstanceSet", "newInstanceSet_name", "x", "newInstanceSet_directoryPath", path + "/none"))
				.getBoolean("successful"));
		assertTrue(json(post("getFormSnippet/createInstanceSet/createInstanceSet", "newInstanceSet_name", "", "newInstanceSet_directoryPath", path))
				.getString("errorMessage").contains("name"));

		// an algorithm with its parameter space, offered for the set by the analysis forms
		String spec = "{'name':'solver', 'version':'1.0', 'command':'echo', 'tags':[['cnf']], 'inputFormat':{'callstring':['$instance$ $time$']},"
				+ " 'inputs':{'instance':{'semantics':'INSTANCE_FILE'}, 'time':{'domain':'Real[0, 10]', 'default':1}}}";
		// The algorithm is tagged cnf, so the form offers it for the cnf set as solverAlg.
		assertEquals("Success!", post("processForm/createAlgorithm", "createAlgorithm_algorithmName", "solverAlg", "createAlgorithm_implementationSpec", spec));
		assertFalse(post("processForm/createAlgorithm", "createAlgorithm_algorithmName", "", "createAlgorithm_implementationSpec", spec).equals("Success!"));
		assertTrue(post("getFormSnippet/createAlgorithm/algorithmInput", "instanceDistributionName", "cnf", "varPrefix", "t1").contains("value=\"solverAlg\""));
		// The lookup key is built from solver, 1.0 and solverAlg with the separator shown.
		assertTrue(json(get("getFormSnippet/utilities/getAlgorithmParameterSpaces?algorithm=solver_xXxversionxXx_1.0_xXxversionxXx_solverAlg").body())
				.getJSONObject("result").getJSONObject("parameterSpaces").getJSONObject("configurationSpace").has("time"));

		// A REAL_INTERVAL feature with only a lower bound, tagged cnf so that it fits the cnf set.
		assertTrue(json(post("getFormSnippet/instanceFeature/createInstanceFeature", "newFeature_featureName", "size", "newFeature_numberOfTagSets", "1",
				"newFeature_tagSet_0_tagField", "cnf", "newFeature_domain_type", "REAL_INTERVAL", "newFeature_domain_lowerBound", "0")).getBoolean("successful"));
		assertFalse(json(post("getFormSnippet/instanceFeature/createInstanceFeature", "newFeature_featureName", "")).getBoolean("successful"));
		assertTrue(get("getFormSnippet/utilities/getCompatibleFeatures?instanceSet=cnf").body().contains("\"size\""));
		// The form picks instances by checkbox fields named after each instance's hash.
		String a = hash("cnf", "a.cnf");
		assertTrue(json(post("getFormSnippet/instanceFeature/addFeaturesToInstanceSet", "addFeature_instanceSetName", "cnf", "addFeature_numberOfFeatures", "1",
				"addFeature_feature_0_featureName", "size", "addFeature_feature_0_featureValue", "2.5", "addFeature_instance_" + a, "on")).getBoolean("successful"));
		assertEquals(2.5, featureValue("cnf", "a.cnf", "size"));

		// feature values from a CSV file uploaded to the server; a value stored before is replaced
		Path csv = Files.createDirectories(Path.of("uploads", "featureValues")).resolve("values.csv");
		// In this CSV, b gets 7, d has an empty cell, and a gets 3, which replaces its earlier
		// 2.5.
		Files.writeString(csv, "instance,size\n" + path + "/b.cnf,7\n" + path + "/sub/d.cnf,\n" + path + "/a.cnf,3\n");
		Files.copy(csv, dir.resolve("values.csv"));
		// The same file outside uploads is refused and changes nothing, so a keeps 2.5.
		assertFalse(json(post("commands/importInstanceFeatureValues", "csvFile", dir.resolve("values.csv").toString())).getBoolean("successful"));
		assertEquals(2.5, featureValue("cnf", "a.cnf", "size"));
		assertTrue(json(post("commands/importInstanceFeatureValues", "csvFile", csv.toString())).getBoolean("successful"));
		assertEquals(7.0, featureValue("cnf", "b.cnf", "size"));
		assertEquals(3.0, featureValue("cnf", "a.cnf", "size"));
		// d never had a value, and its empty cell left it unset.
		assertEquals(null, featureValue("cnf", "d.cnf", "size"));
		// A file that does not exist under uploads is refused.
		assertFalse(json(post("commands/importInstanceFeatureValues", "csvFile", "uploads/none.csv")).getBoolean("successful"));
		// A GET shows the import page instead of running an import.
		assertTrue(get("commands/importInstanceFeatureValues").body().contains("Import instance feature values"));
	}

	/**
	 * Copies a and then appends b into one new array.
	 */
	static String[] concat(String[] a, String... b) {
		String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * Returns the set's first instance whose name ends with name, and fails the test if none does.
	 * Suffixes that overlap, such as a.cnf and ba.cnf, would return whichever the set lists first.
	 */
	static ProblemInstance instance(String set, String name) throws Exception {
		for (ProblemInstance i : dm().getInstanceDistribution(set)) {
			if (i.getName().endsWith(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	static String hash(String set, String name) throws Exception {
		return instance(set, name).getHash();
	}

	static Object featureValue(String set, String name, String feature) throws Exception {
		return instance(set, name).getFeatureValue(feature);
	}

	@Test
	void exportAndImportObjects() throws Exception {
		String p = "newExecutionManager_typeSpecifics_";
		assertEquals("Success!", post("processForm/createExecutionManager", "executionManagerName", "exported", "newExecutionManager_type", "LOCAL_EXECUTION",
				p + "timeCommand", "/usr/bin/time", p + "javaCommand", "java", p + "outputHandlingStdout", "DISCARD", p + "outputHandlingStderr", "DISCARD"));
		// The export answers with the object's JSON spec, including its name.
		String spec = get("getFormSnippet/exportObjects/export?kind=executionManager&name=exported").body();
		assertEquals("exported", json(spec).getString("name"), spec);
		// the same object again is refused; under another name it is stored as it was exported
		assertFalse(post("processForm/importObjects", "importObjects_spec", spec).equals("Success!"));
		// Renaming only the quoted name imports a copy whose hash equals the original's, so the
		// hash does not depend on the name.
		assertEquals("Success!", post("processForm/importObjects", "importObjects_spec", spec.replace("\"exported\"", "\"imported\"")));
		assertEquals(dm().getExecutionManager("exported").getHash(), dm().getExecutionManager("imported").getHash());
	}

	@Test
	void uploadFileAndZipWithProgress() throws Exception {
		// Reserves an upload ID before anything is sent.
		assertTrue(json(post("commands/uploadFile", "requestUploadID", "true")).getBoolean("successful"));
		// a poll before the upload begins finds it reserved
		assertEquals("RESERVED", json(post("commands/uploadFile", "getFileUploadProgress", "true")).getString("status"));
		// A zip holding a folder entry and inner/x.txt.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("inner/"));
			z.putNextEntry(new ZipEntry("inner/x.txt"));
			z.write("x".getBytes());
		}
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("plain.txt", "plain".getBytes());
		files.put("archive.zip", zip.toByteArray());
		String boundary = "----halTestBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body is built by hand: field parts first, then one part for each file,
		// then the closing boundary.
		for (String[] field : new String[][] { { "uploadFile_fileDestination", "test" }, { "uploadFile_extractArchiveContents", "true" } }) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes());
		}
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getKey()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
			body.write(f.getValue());
			body.write("\r\n".getBytes());
		}
		body.write(("--" + boundary + "--\r\n").getBytes());
		HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(base + "commands/uploadFile")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
		String sep = File.separator;
		// Paths are relative to the server's working folder. The zip is unpacked into inner/x.txt,
		// which is listed before plain.txt even though plain.txt was sent first, and the zip
		// itself is not kept.
		assertEquals("[\"uploads" + sep + "test" + sep + "inner" + sep + "x.txt\",\"uploads" + sep + "test" + sep + "plain.txt\"]",
				json(r.body()).getJSONArray("uploadedFiles").toString());
		assertEquals("x", Files.readString(Path.of("uploads", "test", "inner", "x.txt")));
		assertFalse(new File("uploads/test/archive.zip").exists());
		// After the upload, the poll reports FINISHED at 100 percent.
		JSONObject progress = json(post("commands/uploadFile", "getFileUploadProgress", "true"));
		assertEquals("FINISHED", progress.getString("status"));
		assertEquals(100.0, progress.getDouble("percentageComplete"));
	}

	@Test
	void lookupsLogsSubrunsAndClones() throws Exception {
		// Each lookup must answer successfully.
		for (String lookup : new String[] { "getExecutionEnvironmentNames", "getDefinedMetrics", "getDefinedEnvironments", "getDefinedInstanceSets" }) {
			assertTrue(json(get("getFormSnippet/utilities/" + lookup).body()).getBoolean("successful"), lookup);
		}
		assertTrue(json(get("getFormSnippet/utilities/getDefinedMetaAlgorithmPlugins?compatibilityFilter=SingleAlgorithmAnalysis").body()).getBoolean("successful"));
		assertTrue(json(get("getFormSnippet/utilities/getOtherAlgorithmSettingsSemantics").body()).getJSONObject("semanticsOptions").has("MAX_CPUTIME"));
		// Logs a warning so that the logs page has at least one record.
		Global.getBaseLogger().warning("a record for the logs page");
		// the data manager's log handler stores records on another thread
		for (int i = 0; i < 100 && dm().getLogHandler().numActive() > 0; i++) Thread.sleep(50);
		// limit and time filters each find that record.
		JSONObject logs = json(get("commands/logsDetails?limit=5").body());
		assertTrue(logs.getBoolean("successful"), logs.toString());
		assertTrue(logs.getJSONObject("result").getLong("maxLogs") >= 1);
		assertTrue(json(get("commands/logsDetails?time=5min").body()).getJSONObject("result").getLong("maxLogs") >= 1);
		// A negative offset or a non-numeric limit is rejected.
		JSONObject badOffset = json(get("commands/logsDetails?offset=-1").body());
		assertFalse(badOffset.getBoolean("successful"));
		assertFalse(json(get("commands/logsDetails?limit=x").body()).getBoolean("successful"));
		// subruns needs a runId, and an unknown id of 999 is named in its error.
		assertFalse(json(get("commands/subruns").body()).getBoolean("successful"));
		assertTrue(json(get("commands/subruns?runId=999").body()).getJSONArray("errorMessages").toString().contains("999"));
		// The clone list accepts the filter analysis and refuses other.
		assertTrue(json(get("commands/cloneAlgorithmRunNames?filter=analysis").body()).getBoolean("successful"));
		assertFalse(json(get("commands/cloneAlgorithmRunNames?filter=other").body()).getBoolean("successful"));
		// Details need a known runId.
		assertFalse(json(get("commands/cloneAlgorithmRunDetails").body()).getBoolean("successful"));
		assertFalse(json(get("commands/cloneAlgorithmRunDetails?runId=999").body()).getBoolean("successful"));
	}

	/**
	 * Submits an analysis form for the procedure's default scenario on "py instances" in "py env",
	 * and waits for the run it queues to finish; the run status page links it to its results page.
	 *
	 * @return the run's query, "?runId=&lt;id&gt;"
	 */
	static String analysed(String form, AlgorithmImplementation procedure, String experiment, String... fields) throws Exception {
		String p = form + "_";
		// Base fields are the experiment name, the procedure's name joined to its version, the
		// shared set and environment, a cutoff of 10 for each subrun, and one run per instance.
		// Extra fields follow in pairs, with the same prefix.
		List<String> all = new ArrayList<String>(List.of(p + "experimentName", experiment, p + "maProcedureName", procedure.getName() + "_xXxversionxXx_" + procedure.getVersion(),
				p + "instanceDist1_instanceDistributionName", "py instances", p + "environmentName", "py env",
				p + "maSupportedInstanceOption_MAX_SUBRUN_CPUTIME", "10", p + "maSupportedInstanceOption_RUNS_PER_INSTANCE", "1"));
		for (int i = 0; i < fields.length; i += 2) {
			all.addAll(List.of(p + fields[i], fields[i + 1]));
		}
		// Posts each scenario default of the procedure, so the form receives a full scenario.
		for (Map.Entry<String, Object> e : procedure.getScenarioSpace().getDefaults().entrySet()) {
			all.addAll(List.of(p + "maScenario_" + e.getKey(), String.valueOf(e.getValue())));
		}
		assertEquals("Success!", post("processForm/" + form, all.toArray(new String[0])));
		// The status page escapes the name, so the regex looks for the escaped form, such as SCD
		// &lt;of&gt; py.
		String name = experiment.replace("<", "&lt;").replace(">", "&gt;");
		// Takes the run id from the first link after this experiment's row start; the non-greedy
		// match stops at that link.
		Matcher row = Pattern.compile(name + "</td><td>" + procedure.getName() + "</td>.*?href=\"/hal/\\?runId=(\\d+)\"").matcher(get("getForm/runStatusMonitoring").body());
		assertTrue(row.find());
		String run = "?runId=" + row.group(1);
		String status = "";
		// Polls every 100 ms, up to 600 times or about a minute, until the state cell reads
		// finished, then requires 100 % completed.
		for (int i = 0; i < 600 && !status.contains("<td>state</td><td>finished</td>"); i++) {
			Thread.sleep(100);
			status = get("getFormSnippet/runStatusMonitoring/metaAlgorithmRunStatus" + run).body();
		}
		assertTrue(status.contains("<td>completed</td><td>100 %</td>"), status);
		return run;
	}

	/**
	 * Single and paired analysis of algorithms made with the Algorithm form, each at its
	 * implementation's default setting, the configuration "default" that the form stores.
	 */
	@Test
	void analysesQueuedThroughTheFormsShowTheirResults() throws Exception {
		// Two algorithms of the implementation py, in versions 1 and 2, whose time defaults are
		// 0.01 and 0.3; each passes time to the class twice.
		for (String[] alg : new String[][] { { "py fast", "1", "0.01" }, { "py slow", "2", "0.3" } }) {
			assertEquals("Success!", post("processForm/createAlgorithm", "createAlgorithm_algorithmName", alg[0], "createAlgorithm_implementationSpec",
					"{'name':'py', 'version':'" + alg[1] + "', 'command':'java', 'deterministic':false, 'inputFormat':{'callstring':['-classpath target/classes"
							+ " ca.ubc.cs.beta.hal.utils.Py $time$ $time$']}, 'inputs':{'time':{'domain':'Real[0, 1]', 'default':" + alg[2] + "}},"
							+ " 'outputFormat':{'stdout':['foroutput $v$ $t$']}, 'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()', 'semantics':'CPUTIME'}}}"));
		}
		// The Algorithm form stored a configuration named default, which the analysis form offers.
		assertTrue(post("getFormSnippet/createSingleAlgorithmAnalysis/configurationChoice", "algorithmImplementationName", "py", "algorithmImplementationVersion", "1",
				"algorithmName", "py fast", "varPrefix", "c").contains("<option value=\"default\">"));
		InstanceList instances = new InstanceList("py instances");
		for (int i = 0; i < 3; i++) {
			instances.add(new FileProblemInstance(Files.writeString(dir.resolve("py" + i), "instance " + i).toFile()));
		}
		// The set and the environment go straight into the store rather than through the forms.
		dm().addInstanceDistribution(instances);
		dm().addEnvironment(new Environment("py env", new LocalExecutionManager()));

		// the slower one is told from the faster by reported CPU time
		String paired = analysed("createPairedAlgorithmAnalysis", new ComprehensivePairwiseComparison(), "slow vs. fast", "metricName", "ReportedPAR1",
				"targetAlgorithm1_algorithmImplementationName", "py_xXxversionxXx_2", "targetAlgorithm1_algorithmName", "py slow",
				"targetAlgorithm1_configuration_configurationName", "default", "targetAlgorithm2_algorithmImplementationName", "py_xXxversionxXx_1",
				"targetAlgorithm2_algorithmName", "py fast", "targetAlgorithm2_configuration_configurationName", "default");
		JSONObject pairedOutputs = json(get("getFormSnippet/runStatusMonitoring/metaAlgorithmRunOutputs" + paired).body());
		// The faster algorithm wins, and the medians q50_1 and q50_2 equal the slow and fast
		// defaults of 0.3 and 0.01.
		assertTrue(pairedOutputs.getString("Wilcoxon winner").contains("py fast (default)"), pairedOutputs.toString());
		assertEquals(0.3, pairedOutputs.getDouble("q50_1"), 1e-9);
		assertEquals(0.01, pairedOutputs.getDouble("q50_2"), 1e-9);
		assertTrue(get("getFormSnippet/runStatusMonitoring/results" + paired).body().contains("slow vs. fast"));
		// 3 instances times 1 run times 2 algorithms gives 6 subruns.
		assertEquals(6, json(get("commands/subruns" + paired).body()).getJSONObject("result").getInt("maxSubruns"));

		// The name contains < and > to check that pages escape it.
		String run = analysed("createSingleAlgorithmAnalysis", new SCDBasedAnalysis(), "SCD <of> py", "metricName", "PAR1",
				"targetAlgorithm1_algorithmImplementationName", "py_xXxversionxXx_1", "targetAlgorithm1_algorithmName", "py fast",
				"targetAlgorithm1_configuration_configurationName", "default");
		String page = get("getFormSnippet/runStatusMonitoring/results" + run).body();
		assertTrue(page.contains("<h2>Single Algorithm Analysis : SCD &lt;of&gt; py</h2>") && page.contains("Statistics (PAR1)"), page);
		assertTrue(get("commands/getFile/web/js/hal.singleAlgorithmAnalysisResults.js").body().contains("#scdPlot"));
		JSONObject outputs = json(get("getFormSnippet/runStatusMonitoring/metaAlgorithmRunOutputs" + run).body());
		// 3 instances times 1 run per instance gives RUNLENGTH 3.
		assertEquals(3, outputs.getInt("RUNLENGTH"));
		assertTrue(outputs.getDouble("SOLUTION_QUALITY") > 0);
		JSONObject layer = outputs.getJSONObject("SCD").getJSONArray("layers").getJSONObject(0);
		assertEquals("py fast (default)", layer.getString("title"));
		// One SCD point for each instance.
		assertEquals(3, layer.getJSONArray("data").size());
		assertEquals(3, json(get("commands/subruns" + run).body()).getJSONObject("result").getInt("maxSubruns"));
		// each procedure's results page shows the run's name as text
		for (WebFormHelper results : new WebFormHelper[] { new AblationAnalysisResults(), new FRaceProcedureResults(), new PairedAlgorithmAnalysisResults(),
				new PortfolioBasedSelectorResults() }) {
			// Each procedure's results helper builds its page for this run directly from the
			// store. substring(7) drops the "?runId=" prefix.
			results.registerDataManager(dm());
			String html = results.buildSnippet("results", Map.of("runId", new String[] { run.substring(7) }));
			assertTrue(html.contains("SCD &lt;of&gt; py") && !html.contains("<of>"), html);
		}
		// it can be cloned
		assertTrue(get("commands/cloneAlgorithmRunNames?filter=analysis").body().contains("{\"id\":" + run.substring(7) + ",\"name\":\"SCD <of> py\"}"));
		// A finished analysis gives clone details.
		assertTrue(json(get("commands/cloneAlgorithmRunDetails" + run).body()).getBoolean("successful"));
		// an unknown run
		assertTrue(get("getFormSnippet/runStatusMonitoring/results?runId=999").body().contains("No run of request 999"));
	}
}
