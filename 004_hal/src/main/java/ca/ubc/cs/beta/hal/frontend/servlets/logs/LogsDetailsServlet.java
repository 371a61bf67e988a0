package ca.ubc.cs.beta.hal.frontend.servlets.logs;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * LogsDetailsServlet
 * 
 * <p>Servlet designed to retrieve a set of log records stored in the database. A
 * POST or GET request should specify either some filtering parameters (hostname, log level, timespan), or
 * do not specify one (and all logs will be displayed). 
 * 
 * <p>For pagination purposes, you should also give the offset of the first record
 * you wish to access (offset). You should also specify
 * the number of records you wish to access on the page, as well (limit).
 *
 */

public class LogsDetailsServlet extends HttpServlet {
  
  private static final long serialVersionUID = -719580321931535384L;
  private FullAccessDataManager dm;
  
  private static String dateFormat = "MMM dd, yyyy HH:mm:ss";
  private static String parseDateFormat = "yyyy-MM-dd HH:mm";
  
  /**
   * Default Constructor for the LogsDetailsServlet.
   * 
   * <p>Will automatically call this(FullAccessDataManager dm) with the global HAL datamanager. 
   * 
   */
  public LogsDetailsServlet() {
    this(Global.getDataManager());
  }
  
  /**
   * Constructor for the LogsDetailsServlet, which takes a FullAccessDataManager.
   * 
   * @param dm Full Access DataManager to access the database through.
   */  
  public LogsDetailsServlet(FullAccessDataManager dm) {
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
    SimpleDateFormat parser = new SimpleDateFormat(parseDateFormat);
    Long offset = 0l;
    Integer limit = 10;
        
    /* Determining filtering pattern choice */
    List<Pair<String, LogRecord>> logs = null;
    long maxRecords = 0;
    
    /* Determine limits and offset */
    JSONArray errors = new JSONArray();
    JSONArray retlogs = new JSONArray();
    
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
 
    /* Determine whether we're filtering by level, hostname, time,
     * or purely based on limits.
     */
    try {
      if (request.getParameter("level") != null) {
        /* Filtering by level */
        Level lev = Level.parse(request.getParameter("level"));
        maxRecords = this.dm.getFilteredLogRecordsByLevelCount(lev);
        logs = this.dm.getFilteredLogRecordsByLevel(lev, limit, offset);
      } else if (request.getParameter("hostname") != null) {
        String hostname = request.getParameter("hostname");
        maxRecords = this.dm.getFilteredLogRecordsByHostnameCount(hostname);
        logs = this.dm.getFilteredLogRecordsByHostname(hostname, limit, offset);
      } else if (request.getParameter("time") != null) {
        String time = request.getParameter("time");
        Date before;
        Date after;
        if (time.equals("int")) {
          before = parser.parse(String.valueOf(request.getParameter("before")));
          after = parser.parse(String.valueOf(request.getParameter("after")));
        } else {
          Calendar cal = Calendar.getInstance(); 
          before = cal.getTime();
          if (time.equals("5min")) {
            cal.add(Calendar.MINUTE, -5);
          } else if (time.equals("10min")) {
            cal.add(Calendar.MINUTE, -10);
          } else if (time.equals("30min")) {
            cal.add(Calendar.MINUTE, -30);
          } else {
            Global.getBaseLogger().warning("getLogs.jsp: Invalid time parameter: " + time + ". Setting interval to 5minutes."); 
            cal.add(Calendar.MINUTE, -5);
          }
          after = cal.getTime();
        }
        maxRecords = this.dm.getFilteredLogRecordsByTimeCount(before, after);
        logs = this.dm.getFilteredLogRecordsByTime(before, after, limit, offset);
      } else {
        /* No filtering */
        maxRecords = this.dm.getLogRecordsCount();
        logs = this.dm.getLogRecords(limit, offset);
      }
    } catch (ParseException e) {
      errors.add("ParseException: could not parse either before [" + request.getParameter("before") + "] or after [" + request.getParameter("after") + "]");
    } catch (IllegalArgumentException e) {
      errors.add("IllegalArgumentException: could not parse level [" + request.getParameter("level") + "]");
    }

    if (!errors.isEmpty()) {
      /* If error messages present, completely ignore request and return errors */      
      result.accumulate("successful", false);
      result.accumulate("errorMessages", errors);
    } else if (logs == null) {
      result.accumulate("successful", false);
      result.accumulate("errorMessages", new JSONArray().element("logs is null"));
    } else {
    
      JSONObject obj = null;
      for (Pair<String, LogRecord> log : logs) {
        String hostname = log.first();
        LogRecord record = log.second();
        
        obj = new JSONObject();
        obj.accumulate("hostname", hostname);
        obj.accumulate("level", record.getLevel().toString());
        obj.accumulate("time", sdf.format(new Date(record.getMillis())));
        
        String message = null;
        if (record.getThrown() != null) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          record.getThrown().printStackTrace(pw);
          message = sw.toString();
        } else {
          message = record.getMessage();
        }
        
        obj.accumulate("message", message);
        
        retlogs.add(obj); 
      }
      
      JSONObject toret = new JSONObject();
      toret.accumulate("maxLogs", maxRecords);
      toret.accumulate("logs", retlogs);
    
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
