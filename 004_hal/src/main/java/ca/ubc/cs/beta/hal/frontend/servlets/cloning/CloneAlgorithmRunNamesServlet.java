/*
 * Lists the named runs whose meta-algorithm matches a chosen kind, as JSON objects holding id and
 * name. The filter parameter picks configuration, the default, or analysis. That choice decides
 * which compatible implementation names are fetched: those for SingleAlgorithmConfiguration or for
 * MultipleAlgorithmAnalysis. Each named run's implementation name is then tested against that set,
 * and POST is handled exactly as GET.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.cloning;

import ca.ubc.cs.beta.hal.environments.AbstractAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.NamedRunFilter;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CloneAlgorithmRunNamesServlet extends HttpServlet {
    private FullAccessDataManager dm;    
    private static final long serialVersionUID = 6804217831762594312L;

    public CloneAlgorithmRunNamesServlet(){
        this(Global.getDataManager());
    }
    
    public CloneAlgorithmRunNamesServlet(FullAccessDataManager dm){
        this.dm = dm;
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request, response);
    }
     
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response){
        JSONObject result = new JSONObject();
        // A request without a filter lists the configuration runs.
        String filterType = "configuration";
        if(request.getParameter("filter") != null){
            filterType = request.getParameter("filter");
            // An unknown filter value marks the result failed but does not return. The lookup
            // below still runs, and because filterType is not configuration it uses the analysis
            // set, though those runs are never added to the reply.
            if(!Misc.asSet(new String[]{"configuration", "analysis"}).contains(filterType)){
                result.accumulate("successful", false);
                result.accumulate("errorMessages", "filter must be set to one of [\"configuration\",\"analysis\"]");                
            }
        }
        
        // The Iterable is raw, so each element is cast to AbstractAlgorithmRun in the loop; a
        // ClassCastException there is not caught by this method.
        Iterable namedRuns = dm.getRuns(NamedRunFilter.getInstance());
        Set<String> filters = new HashSet<>();
                
        if(filterType.equals("configuration")){
            List<Pair<String,String>> names = dm.getCompatibleAlgorithmImplementationNameVersions("SingleAlgorithmConfiguration");            
            for(Pair<String,String> p : names){
                // Only each pair's first element is kept, so runs are matched on it alone and the
                // second element plays no part.
                filters.add(p.first());
            }
        } else {
            List<Pair<String,String>> names = dm.getCompatibleAlgorithmImplementationNameVersions("MultipleAlgorithmAnalysis");
            for(Pair<String,String> p : names){
                filters.add(p.first());
            }
        }
        
        JSONArray runs = new JSONArray();
        for(Object namedRun : namedRuns){
            AbstractAlgorithmRun run = (AbstractAlgorithmRun) namedRun;
            String metaAlgorithmName = run.getAlgorithmRunRequest().getImplementation().getName();
            
            // Example: with filter=analysis, a named run whose implementation name is not among
            // the MultipleAlgorithmAnalysis names is left out of runs.
            if(filters.contains(metaAlgorithmName)){
                JSONObject obj = new JSONObject();
                obj.accumulate("id", run.getId());
                obj.accumulate("name", run.getAlgorithmRunRequest().getName());
                runs.add(obj);
            }
        }
        // Only report success if the filter was not rejected above
        if(!result.containsKey("successful")){
            result.accumulate("successful", true);
            result.accumulate("result", runs);
        }
       
        try {
            // Status is 200 even when the filter was rejected, so callers must read successful to
            // tell the cases apart.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
