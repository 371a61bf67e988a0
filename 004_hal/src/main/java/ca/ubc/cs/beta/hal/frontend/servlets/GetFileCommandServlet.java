package ca.ubc.cs.beta.hal.frontend.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the web resources under web/ on the class path: GET /web/js/x.js. The libraries the pages
 * name by file (jQuery, underscore, bootstrap) come from their WebJars, found through
 * web/webjars.properties. With no path it serves the home page, web/index.html.
 */
public class GetFileCommandServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Properties webjars = new Properties();

	public GetFileCommandServlet() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("web/webjars.properties")) {
			webjars.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo();
		String name = (path == null || "/".equals(path)) ? "web/index.html" : path.substring(1);
		if (!name.startsWith("web/") || name.contains("..")) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String resource = webjars.getProperty(name, name);
		InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = getServletContext().getMimeType(name);
		response.setContentType(type == null ? "application/octet-stream" : type);
		if (type != null && (type.startsWith("text/") || type.endsWith("javascript"))) {
			response.setCharacterEncoding("UTF-8");
		}
		try {
			in.transferTo(response.getOutputStream());
		} finally {
			in.close();
		}
	}
}
