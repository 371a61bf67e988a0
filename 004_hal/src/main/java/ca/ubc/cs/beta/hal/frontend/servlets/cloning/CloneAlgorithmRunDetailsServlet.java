/*
 * Answers a GET with JSON describing a stored run's request, for cloning it. The runId parameter
 * is looked up through the data manager. The run request's full spec stub, with the requested
 * environment's spec added, is returned under result. Any failure becomes successful=false with an
 * errorMessages text, and the reply always carries status 200.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.cloning;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class CloneAlgorithmRunDetailsServlet extends HttpServlet {
    private static final long serialVersionUID = -844995918650438587L;
    private FullAccessDataManager dm;
    
    /**
     * The no-argument form takes its data manager from Global.
     */
    public CloneAlgorithmRunDetailsServlet(){
        this(Global.getDataManager());
    }
    
    public CloneAlgorithmRunDetailsServlet(FullAccessDataManager dm){
        this.dm = dm;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response){
        JSONObject result = new JSONObject();
        if(request.getParameter("runId") == null){
            result.accumulate("successful", false);
            result.accumulate("errorMessages", "No runId specified.");
        } else {
            try{
                // A missing runId is handled above. A non-numeric one throws NumberFormatException
                // here, which the catch below reports as an error message instead of failing the
                // request.
                long runId = Long.valueOf(request.getParameter("runId"));
                AlgorithmRun ar = dm.getRun(runId);
                
                AlgorithmRunRequest arr = ar.getAlgorithmRunRequest();
                JSONObject arrJSON = arr.getFullSpecStub();
                // Adds the requested environment's spec to the stub under environment; json-lib's
                // accumulate would turn an existing environment key into an array instead of
                // replacing it.
                arrJSON.accumulate("environment", arr.getRequestedEnvironment().buildSpec());
                result.accumulate("successful", true);
                result.accumulate("result", arrJSON);
            } catch(Exception ex){
                result.accumulate("successful", false);
                result.accumulate("errorMessages", "Exception thrown: " + ex.getMessage());
            }
        }
        
        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
