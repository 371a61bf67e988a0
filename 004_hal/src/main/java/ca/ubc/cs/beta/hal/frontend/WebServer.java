/*
 * Embeds a Jetty server with one connector and two contexts: /hal maps the lab's servlets, most of
 * which share one data manager, and /jsp serves static files from the class path.
 * startFromSettings merges the settings, with system properties overriding the file's defaults. It
 * then opens the data manager, installs it globally with its log handler, and builds and starts
 * the server. main adds a printed address and blocks on join. The constructor only assembles
 * handlers; nothing listens until start is called.
 */
package ca.ubc.cs.beta.hal.frontend;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.DataManagerFactory;
import ca.ubc.cs.beta.hal.frontend.servlets.GetFileCommandServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.UploadFileCommandServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.cloning.CloneAlgorithmRunDetailsServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.cloning.CloneAlgorithmRunNamesServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.FormServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.FormSnippetServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.ProcessFormServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.forms.ProcessSnippetServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.imports.featurevalues.ImportInstanceFeatureValuesServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.logs.LogsDetailsServlet;
import ca.ubc.cs.beta.hal.frontend.servlets.subruns.SubrunsServlet;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Starts the lab's web front end: opens the data manager, makes it the global one and serves the
 * servlets under /hal (and the pages they forward to under /jsp). The settings hal.host, hal.port
 * and hal.dataManager (a URI the DataManagerFactory takes) are read from system properties, else
 * from webserver.properties beside this class.
 */
public class WebServer {

	/**
	 * Holds exactly one connector, added in the constructor; getPort and main both read it as
	 * connector 0.
	 */
	private final Server server;

	public WebServer(String host, int port, FullAccessDataManager dm) {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);

		// SESSIONS turns on HTTP sessions for the /hal context. Each servlet constructed below
		// receives the same data manager dm.
		ServletContextHandler hal = new ServletContextHandler(ServletContextHandler.SESSIONS);
		hal.setContextPath("/hal");
		hal.addServlet(new ServletHolder(new FormServlet(dm)), "/getForm/*");
		hal.addServlet(new ServletHolder(new FormSnippetServlet(dm)), "/getFormSnippet/*");
		hal.addServlet(new ServletHolder(new ProcessFormServlet(dm)), "/processForm/*");
		hal.addServlet(new ServletHolder(new ProcessSnippetServlet(dm)), "/processSnippet/*");
		hal.addServlet(new ServletHolder(new UploadFileCommandServlet(dm)), "/commands/uploadFile");
		hal.addServlet(new ServletHolder(new CloneAlgorithmRunNamesServlet(dm)), "/commands/cloneAlgorithmRunNames");
		hal.addServlet(new ServletHolder(new CloneAlgorithmRunDetailsServlet(dm)), "/commands/cloneAlgorithmRunDetails");
		hal.addServlet(new ServletHolder(new LogsDetailsServlet(dm)), "/commands/logsDetails");
		hal.addServlet(new ServletHolder(new SubrunsServlet(dm)), "/commands/subruns");
		// Registered by class, so Jetty creates this servlet itself and it is not handed dm,
		// unlike the servlets above.
		hal.addServlet(ImportInstanceFeatureValuesServlet.class, "/commands/importInstanceFeatureValues");
		ServletHolder files = new ServletHolder(new GetFileCommandServlet());
		hal.addServlet(files, "/commands/getFile/*");
		hal.addServlet(files, "");

		ServletContextHandler jsp = new ServletContextHandler();
		jsp.setContextPath("/jsp");
		// Files come from the jsp folder on the class path, not from the file system.
		jsp.setBaseResource(Resource.newClassPathResource("/jsp"));
		// Files ending in .jsp are sent with type text/html by the DefaultServlet below, as static
		// files.
		jsp.getMimeTypes().addMimeMapping("jsp", "text/html");
		jsp.addServlet(DefaultServlet.class, "/");

		// The collection routes each request to the context whose path prefix, /hal or /jsp,
		// matches.
		server.setHandler(new ContextHandlerCollection(hal, jsp));
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Only meaningful after start; with port 0 it reports the port the system picked.
	 */
	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void join() throws InterruptedException {
		server.join();
	}

	/**
	 * Opens the data manager the settings name, makes it the global one, keeps the lab's log
	 * records in it, and starts serving.
	 */
	public static WebServer startFromSettings() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = WebServer.class.getResourceAsStream("webserver.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// All system properties are copied over the file's values, so for example -Dhal.port=9090
		// overrides the port in webserver.properties.
		settings.putAll(System.getProperties());
		FullAccessDataManager dm = DataManagerFactory.getDataManager(URI.create(settings.getProperty("hal.dataManager")));
		// The data manager is made global and gets the lab's log records before the server is
		// built, so records logged from here on, while serving included, reach it.
		Global.setDataManager(dm);
		// the lab's log records are kept by the data manager, for the logs page
		Global.getBaseLogger().addHandler(dm.getLogHandler());
		// hal.port must parse as an int; a missing or non-numeric value makes Integer.parseInt
		// throw NumberFormatException before anything listens.
		WebServer web = new WebServer(settings.getProperty("hal.host"), Integer.parseInt(settings.getProperty("hal.port")), dm);
		web.start();
		return web;
	}

	public static void main(String[] args) throws Exception {
		WebServer web = startFromSettings();
		// Prints the connector's configured host and the actual bound port, then blocks the main
		// thread until the server stops.
		System.out.println("Serving the lab at http://" + ((ServerConnector) web.server.getConnectors()[0]).getHost() + ":" + web.getPort() + "/hal/");
		web.join();
	}
}
