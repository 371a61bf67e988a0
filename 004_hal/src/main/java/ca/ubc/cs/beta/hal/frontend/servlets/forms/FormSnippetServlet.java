/*
 * Serves form snippets by mapping the first segment of the request path to a form-helper class,
 * creating a fresh helper for each request, giving it the servlet's data manager and writing back
 * whatever text the helper builds. The class map is filled once in the constructor and only read
 * afterwards. GET and POST go through the same steps: pick a content type from a request
 * parameter, split the path into a form key and a trailing name, then either build the snippet or
 * answer 404.
 */
package ca.ubc.cs.beta.hal.frontend.servlets.forms;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.frontend.monitoring.RunStatusMonitoring;
import ca.ubc.cs.beta.hal.frontend.servlets.HalServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that constructs forms which can be place on a page and executed
 * 
 */
public class FormSnippetServlet extends HalServlet
{  
    private static final long serialVersionUID = 7070710244531573882L;
    /**
     * Keys are matched exactly (case-sensitive) against the first path segment. Values are
     * classes, not instances, so each request builds its own helper through the class's
     * no-argument constructor.
     */
    protected Map<String, Class<? extends WebFormHelper>> processorMap = new HashMap<>();  
    
    public FormSnippetServlet(FullAccessDataManager dm)
    {
        super(dm);

        // A key put twice would keep only the later class, so each key here must stay unique.
        processorMap.put("createInstanceSet", CreateInstanceDistributionForm.class);
        processorMap.put("createAlgorithm", CreateAlgorithmForm.class);
        processorMap.put("createMultipleAlgorithmAnalysis", CreateMultipleAlgorithmAnalysisForm.class);
        processorMap.put("importObjects", ImportObjectsForm.class);
        processorMap.put("parameterSpace", ParameterSpaceForm.class);
        processorMap.put("createSingleAlgorithmConfiguration", CreateSingleAlgorithmConfigurationForm.class);
        processorMap.put("createPortfolioBasedSelector", CreatePortfolioBasedSelectorForm.class);
        processorMap.put("createEnvironment", CreateEnvironmentForm.class);
        processorMap.put("createExecutionManager", CreateExecutionManagerForm.class);
        processorMap.put("exportObjects", ExportObjectsForm.class);
        processorMap.put("runStatusMonitoring", RunStatusMonitoring.class);
        processorMap.put("utilities", UtilitiesForm.class);
        processorMap.put("experiment", Experiment.class);
        
        processorMap.put("uploadFile", UploadFile.class);
        processorMap.put("instanceFeature", InstanceFeatureForm.class);
        processorMap.put("addFeaturesToInstanceSet", AddFeaturesToInstanceSetForm.class);
        processorMap.put("createSingleAlgorithmAnalysis", CreateSingleAlgorithmAnalysisForm.class);
        processorMap.put("createPairedAlgorithmAnalysis", CreatePairedAlgorithmAnalysisForm.class);
    }
    
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Starts as 200 and is replaced with 404 below when the form key is unknown.
        response.setStatus(HttpServletResponse.SC_OK);
        
        Map<String,String[]> paramMap = request.getParameterMap();
        // The content type is set only when this parameter is present, and only its first value is
        // read. Any value other than "json", including "html", gives text/html in UTF-8.
        if(paramMap.containsKey("hal_httpResponseContentType"))
        {
            String type = paramMap.get("hal_httpResponseContentType")[0];
            if("json".equals(type))
            {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
            }else if("html".equals(type))
            {
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
            }else
            {
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
            }     
        }
        // A missing path is treated as "/", which yields an empty form key with no map entry and
        // so a 404.
        String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();
        // The search starts at index 1 to skip the leading slash. For example,
        // "/createAlgorithm/foo/bar" finds the slash at 16, giving form key "createAlgorithm" and
        // name "foo/bar". "/utilities" finds none, giving key "utilities" and an empty name.
        int endOfName = pathInfo.indexOf("/", 1);
        String formName = "";
        String name = "";
        if(endOfName == -1)
        {
            formName = pathInfo.substring(1);
            name = "";
        }else
        {
            formName = pathInfo.substring(1,endOfName);
            name = pathInfo.substring(endOfName+1);
        }
       
        if(processorMap.get(formName) != null)
        {
            Class<? extends WebFormHelper> form = processorMap.get(formName);
            
            WebFormHelper helper = null;
            try {
                // The data manager must be registered before buildSnippet runs, because the helper
                // is new and holds nothing yet. A construction failure is only printed to standard
                // error.
                helper = form.newInstance();
                helper.registerDataManager(this.dataManager);
                
                
            } catch (Exception e )
            {
                System.err.println(e.getMessage());
            }
            // The helper receives the trailing path name and the full parameter map, including the
            // content-type parameter.
            String result = helper.buildSnippet(name,paramMap);
            
            response.setStatus(HttpServletResponse.SC_OK);
            // println adds a line separator after the snippet text.
            response.getWriter().println(result);
        }else
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Handles POST exactly as GET does. Here the parameter map may also carry form-encoded body
     * fields, which reach the helper in the same map.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setStatus(HttpServletResponse.SC_OK);
        
        Map<String,String[]> paramMap = request.getParameterMap();
        if(paramMap.containsKey("hal_httpResponseContentType"))
        {
            String type = paramMap.get("hal_httpResponseContentType")[0];
            if("json".equals(type))
            {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
            }else if("html".equals(type))
            {
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
            }else
            {
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
            }     
        }
        // The same path split applies as in doGet: the text before the second slash selects the
        // form, and the rest becomes the name.
        String pathInfo = request.getPathInfo() == null ? "/" : request.getPathInfo();
        int endOfName = pathInfo.indexOf("/", 1);
        String formName = "";
        String name = "";
        if(endOfName == -1)
        {
            formName = pathInfo.substring(1);
            name = "";
        }else
        {
            formName = pathInfo.substring(1,endOfName);
            name = pathInfo.substring(endOfName+1);
        }
       
        if(processorMap.get(formName) != null)
        {
            Class<? extends WebFormHelper> form = processorMap.get(formName);
            
            WebFormHelper helper = null;
            try {
                // A new helper is created and given the data manager for this request only.
                helper = form.newInstance();
                helper.registerDataManager(this.dataManager);
                
                
            } catch (Exception e )
            {
                System.err.println(e.getMessage());
            }
            String result = helper.buildSnippet(name,paramMap);
            
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println(result);
        }else
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
