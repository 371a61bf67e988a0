package ca.ubc.cs.beta.hal.frontend.servlets.subruns;

import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.frontend.util.UIHelper;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * SubrunsServlet
 * 
 * <p>Servlet designed to retrieve a set of subruns stored in the database. A
 * POST or GET request should specify the parent run.
 * 
 * <p>For pagination purposes, you should also give the offset of the first subrun
 * you wish to access (offset). You should also specify
 * the number of records you wish to access on the page, as well (limit).
 *
 */

public class SubrunsServlet extends HttpServlet {
  
  private static final long serialVersionUID = -719580321931535384L;
  private FullAccessDataManager dm;
  
  private static String dateFormat = "MMM dd, yyyy HH:mm:ss";
  
  /**
   * Default Constructor for the SubrunsServlet.
   * 
   * <p>Will automatically call this(FullAccessDataManager dm) with the global HAL datamanager. 
   * 
   */
  public SubrunsServlet() {
    this(Global.getDataManager());
  }
  
  /**
   * Constructor for the SubrunsServlet, which takes a FullAccessDataManager.
   * 
   * @param dm Full Access DataManager to access the database through.
   */  
  public SubrunsServlet(FullAccessDataManager dm) {
    this.dm = dm;
  }

  @SuppressWarnings("unchecked")
public void doPost(HttpServletRequest request, HttpServletResponse response) {
    this.doGet(request, response);
  }
  
  @SuppressWarnings("unchecked")
public void doGet(HttpServletRequest request, HttpServletResponse response) {
    
    JSONObject result = new JSONObject();
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    Long offset = 0l;
    Integer limit = 10;
    Long runId = null;
        
    /* Determine limits and offset */
    JSONArray errors = new JSONArray();
    JSONArray subruns = new JSONArray();
    AlgorithmRun ar = null;
    
    try {
      if (request.getParameter("runId") == null) {
        errors.add("'runId' must be specified");
      } else {
        runId = Long.parseLong(request.getParameter("runId"));
      }
    } catch (NumberFormatException ex) {
      errors.add("NumberFormatException: could not convert 'runId' to Long");
    }
    
    try {
      if (request.getParameter("offset") != null) {
        offset = Long.parseLong(request.getParameter("offset"));
      }
      
      if (offset < 0) {
        errors.add("'page' must be greater than 0");
      }
    } catch (NumberFormatException ex) {
      errors.add("NumberFormatException: could not convert 'page' to Long");
    }
    
    try {
      if (request.getParameter("limit") != null) {
        limit = Integer.parseInt(request.getParameter("limit"));
      }
      
      if (limit < 1) {
        errors.add("'limit' must be greater than 1");
      }
    } catch (NumberFormatException ex) {
      errors.add("NumberFormatException: could not convert 'limit' to Long");
    }
 
    /* Fetch the parent run */
    try {
      ar = dm.getRun(runId);
    } catch (NoSuchRecordException e) {
      errors.add("NoSuchRecordException: no such run with id '" + runId + "' found");
    }
    
    if (!errors.isEmpty()) {
      /* If error messages present, completely ignore request and return errors */      
      result.accumulate("successful", false);
      result.accumulate("errorMessages", errors);
    } else {
    
      JSONObject obj = null;

      Iterable<? extends AlgorithmRun> it = ar.getSubruns();
      
      //Get subruns, and sort to show later runs first, then take the page
      ArrayList<AlgorithmRun> runs = new ArrayList<AlgorithmRun>();
      for (AlgorithmRun run : it) {
        runs.add(run);
      }
      Collections.sort(runs, new Comparator<AlgorithmRun>() {
        public int compare(AlgorithmRun o1, AlgorithmRun o2) {
          return (int) (o2.getId() - o1.getId());
        }
      });
      
      for(AlgorithmRun run: runs.subList((int) Math.min(offset, runs.size()), (int) Math.min(offset + limit, runs.size()))) {
        double status = run.getStatus();
        obj = new JSONObject();
        obj.accumulate("id", run.getId());
        obj.accumulate("returnStatus", (int) status);
        obj.accumulate("status", String.format("%.2f", status - (int) status));
        obj.accumulate("humanReadableStatus",UIHelper.getHumanReadableRunState(status - (int) status));
        obj.accumulate("name", run.getAlgorithmRunRequest().getImplementation().getName());
        obj.accumulate("cpuTime", String.format("%.2f", run.getTotalCpuTime()));
        

        if(run.getStartTime() != null) {
          obj.accumulate("startTime", sdf.format(run.getStartTime()));
        } else {
          obj.accumulate("startTime", "--");
        }

        if(run.getFinishTime() != null) {
          obj.accumulate("finishTime", sdf.format(run.getFinishTime()));
        } else {
          obj.accumulate("finishTime", "--");
        }

        
        subruns.add(obj);
      }
      
      JSONObject toret = new JSONObject();
      toret.accumulate("maxSubruns", ar.getSubrunCount());
      toret.accumulate("subruns", subruns);
    
      result.accumulate("successful", true);
      result.accumulate("result", toret);
    }
    
    /* Send back response */
    try {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      response.getWriter().print(result);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    
  }
}
