package ca.ubc.cs.beta.hal.frontend.servlets;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;

import javax.servlet.http.HttpServlet;

/**
 * A servlet of the lab's web front end, working on the data manager it is created with.
 */
public abstract class HalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected FullAccessDataManager dataManager;

	public HalServlet(FullAccessDataManager dm) {
		this.dataManager = dm;
	}
}
