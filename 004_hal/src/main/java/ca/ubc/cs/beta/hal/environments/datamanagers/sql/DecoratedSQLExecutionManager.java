/*
 * Wraps another execution manager so that run requests are recorded in an SQL database and, where
 * the request allows it, answered by reusing a matching finished run already stored there. fetch
 * and prepareRemoteRun first call registerAndFetch, which registers the request or claims a queued
 * one and may look up stored runs through the filters from getSatisfyingRunFilters. On a miss the
 * core manager makes the run, and the run is tracked in the data manager's shared active and
 * lastupdates maps. Visitors registered on the run write its status, active-run details and
 * outputs back to the database, and drop its active entry once it finishes. Database writes retry
 * on SQLException with the delays from AbstractSQLDataManager and rethrow the last failure as a
 * runtime exception once the attempts run out.
 */
package ca.ubc.cs.beta.hal.environments.datamanagers.sql;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AbstractTransformSupportingExecutionManager;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.DecoratedExecutionManager;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExecutionManager;
import ca.ubc.cs.beta.hal.environments.RunCompletedException;
import ca.ubc.cs.beta.hal.environments.datamanagers.DatabaseAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RequestAlreadyFulfilledException;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.IDBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans.RequestedRunBean;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.AllowedConfigurationsFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.AllowedImplementationsFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.AllowedInstancesFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.DistinctBackingRunFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.EnvironmentCompatibleFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.FinishedOrTimedoutFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.OutputSpaceCompatibleFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.RunByHalFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.SameScenarioFilter;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters.ScenarioCompatibleFilter;
import ca.ubc.cs.beta.hal.utils.Filter;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.ThreadStopwatch;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public class DecoratedSQLExecutionManager extends AbstractTransformSupportingExecutionManager implements DecoratedExecutionManager {
    
    /**
     * Size of the rolling window of retrieval times for reused runs; once the window is full, its
     * mean becomes altmin.
     */
    private static final int WINDOWSIZE = 10;
    private final ExecutionManager core;
    private final AbstractSQLDataManager dm;
    /**
     * A null value turns off database reuse in registerAndFetch; otherwise a request's MAX_CPUTIME
     * must reach it for a lookup, and OutputUpdateVisitor only writes outputs of unfinished runs
     * once their measured CPU time reaches it.
     */
    private final Double minCpuTime;
    /**
     * Mean time of recent successful reuse lookups, or null until WINDOWSIZE hits have been timed;
     * it is written inside registerAndFetch and raises the MAX_CPUTIME a request needs before a
     * lookup is tried.
     */
    private volatile Double altmin = null;
    /**
     * When true, outputs are written on every output event as well as on completion; the
     * constructor requires retainTrajectory to be true with it.
     */
    private final boolean immediateCommit;
    private final boolean retainTrajectory;
    /**
     * Only touched inside the synchronized registerAndFetch.
     */
    private final DescriptiveStatistics retrievalTimes = new DescriptiveStatistics(WINDOWSIZE);
    
    private static final Logger log = Logger.getLogger(DecoratedSQLExecutionManager.class.getCanonicalName());
    
    /**
     * Takes the native commands and stdout/stderr options from the core, and its maximum launch
     * time only if the core is an AbstractTransformSupportingExecutionManager, else 0.
     * retainTrajectory is unboxed on assignment, so null fails there.
     */
    DecoratedSQLExecutionManager(ExecutionManager core, AbstractSQLDataManager dm, Double minCpuTime, boolean immediateCommit, Boolean retainTrajectory) {
        super(core.getNativeCommands(), core.getOptStdout(), core.getOptStderr(),
                (core instanceof AbstractTransformSupportingExecutionManager)?((AbstractTransformSupportingExecutionManager)core).getMaxLaunchTime():0L);
        this.core = core;
        this.dm = dm;
        this.minCpuTime = minCpuTime;
        this.immediateCommit = immediateCommit;
        this.retainTrajectory = retainTrajectory;
        // Rejects immediateCommit without retainTrajectory, since writing outputs as they arrive
        // would be pointless if the trajectory were dropped.
        if(immediateCommit && !retainTrajectory) {
            throw new IllegalArgumentException("immediateCommit only makes sense if retainTrajectory=true"); 
        }
    }

    @Override
    public ExecutionManager getCore() {
        return core;
    }
    
    @Override
    public AlgorithmRun prepareRemoteRun(final AlgorithmRunRequest req, Environment e) {
        // The request needs a database record before it is queued, so unarchived requests are
        // refused here.
        if(!req.getArchiveRun()) { throw new UnsupportedOperationException("Queued runs must be archived"); }
        // A non-null result is a stored run reused in place of the request, and nothing is queued;
        // a request whose id points at a run that is no longer queued raises
        // RequestAlreadyFulfilledException.
        AlgorithmRun out = registerAndFetch(req, e, 0.1);
        if(out == null) {
            // Read after registration, so it holds the id assigned by addRequest when the request
            // had none.
            final long id = req.getId();
            // The cast requires the core to be an AbstractTransformSupportingExecutionManager.
            out = ((AbstractTransformSupportingExecutionManager)core).prepareRemoteRun(req, e);
            out.registerCompletionVisitor(new AlgorithmRun.AlgorithmRunVisitor() {
                @Override
                public void visit(AlgorithmRun r) {
                    // Only a run that ends with an error is logged and marked 0.7 in the database.
                    if (!AlgorithmRun.RunStatus.finishedWithoutError(r.getStatus())) {
                        if (r.getException() != null) {
                            log.log(Level.SEVERE, "Failed to queue run " + id, r.getException());
                        } else {
                            log.log(Level.SEVERE, "Failed to queue run " + id + " with code " + r.getStatus());
                        }
                        // A failure to record the status is swallowed, so it never escapes the
                        // visitor.
                        try {
                            dm.handler().update(dm.UPDATE_STATUS, 0.7, id);
                        } catch (SQLException ignored) {
                            // at least try
                        }
                    }
                }
            });
        }
        return out;
    }

    /**
     * Every request, a meta-algorithm's too, is recorded here before the core makes its run.
     */
    @Override
    public AlgorithmRun fetchRun(AlgorithmRunRequest req, Environment e, boolean newproc) {
        return fetch(req, e, newproc);
    }

    @Override
    protected AlgorithmRun fetch(AlgorithmRunRequest req, Environment e, boolean newproc) {
        AlgorithmRun out = null;
        if(req.getArchiveRun()) {
            out = registerAndFetch(req, e, 0.11);
        }
        if(out == null) {
            // A bean for the request is stored in lastupdates under the request id, with its run
            // id set to its own id, while the map's lock is held.
            synchronized(dm.lastupdates) {
                RequestedRunBean rb = new RequestedRunBean(req);
                rb.setRunId(rb.getId());
                dm.lastupdates.put(req.getId(), rb);
            }
            out = core.fetchRun(req, e, newproc);
            
            // only runs not already backed by the database are tracked as active runs here
            if(!(out instanceof DatabaseAlgorithmRun)) {
                // The RPC address is recorded on the run and the run is added to the shared active
                // map; the map is locked because the visitors below remove entries from it.
                out.setActiveRunProperty("rpcAddress", e.getRPC().getRpcUri().toString());
                synchronized(dm.active) { dm.active.put(out.getId(), out); }
                // For archived runs, one transaction merges any details already stored in
                // ActiveRun into the run's property map and writes the key-sorted result back.
                if(req.getArchiveRun()) {
                    Connection c = null;
                    SQLException x = null;
                    Long oldid = req.getId();
                    for(int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); attempt++) {
                        x = null;
                        try {
                            c = dm.getConnection();
                            c.setAutoCommit(false);
                            
                            Map<String, String> map = new HashMap<String, String>();
                            // rpcAddress goes in first, so a stored value under the same key
                            // overwrites it when the stored details are merged.
                            map.put("rpcAddress", e.getRPC().getRpcUri().toString());

                            RequestedRunBean rrb = dm.handler(RequestedRunBean.class).query(c, "SELECT details AS activeDetails FROM ActiveRun WHERE runId = ?", out.getId());
                            String s = (rrb == null)?null:rrb.getActiveDetailsString();
                            // A string of length two or less, such as an empty JSON object, holds
                            // no keys, so parsing is skipped.
                            if(s != null && s.length() > 2) {
                                JSONObject stored = JSONObject.fromObject(s);
                                for(Object key : stored.keySet()) {
                                    map.put((String) key, stored.getString((String) key));
                                }  
                            }

                            out.setActiveRunProperties(map);

                            dm.handler().update(c, dm.UPDATE_ACTIVERUN, JsonSerializable.JsonHelper.keySortedObject(out.getActiveRunProperties()).toString(), out.getId());
                            c.commit();
                            x = null;
                            break;
                        } catch(SQLException e1) {
                            AbstractSQLDataManager.rollback(c);
                            // The request id is restored to its value before the attempt, so a
                            // retry starts from the same state.
                            req.setId(dm, oldid);
                            x = e1;
                            if(attempt > 0) { log.log(Level.WARNING, "Error in attempt " + attempt + " of transaction", x); }
                        } finally {
                            AbstractSQLDataManager.close(c);
                        }
                        // Reached only after a failed attempt, since success breaks out first; an
                        // interrupt just cuts the delay short and the retries go on.
                        try {
                            Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
                        } catch(InterruptedException just_stop) { }
                    }
                    // All attempts failed, so the last SQLException is thrown as a runtime
                    // exception.
                    if(x != null) { throw AbstractSQLDataManager.asRuntimeException(x); }

                    // One visitor instance serves both output and completion events; with
                    // immediateCommit it writes on each output, and otherwise only on completion.
                    AlgorithmRun.AlgorithmRunVisitor updater = new OutputUpdateVisitor();
                    if(immediateCommit && retainTrajectory) {
                        out.registerOutputVisitor(updater);
                    }
                    out.registerCompletionVisitor(updater);
                    out.registerStatusChangeVisitor(new StatusUpdateVisitor());
                } else {
                    // Unarchived runs have no ActiveRun row written here, so completion only
                    // clears the in-memory tracking.
                    out.registerCompletionVisitor(new RecordRemovalVisitor());
                }
            } else {
                // A run already backed by the database gets a visitor that, on each status change
                // of an unfinished run, writes its active properties only when the map's hash
                // differs from the one last seen, starting from the hash at registration.
                final int propHash = out.getActiveRunProperties().hashCode();
                out.registerStatusChangeVisitor(new AlgorithmRun.AlgorithmRunVisitor() {
                    private volatile int hash = propHash;
                    @Override
                    public void visit(AlgorithmRun r) {
                        Map<String, String> props = r.getActiveRunProperties();
                        if(!AlgorithmRun.RunStatus.isFinished(r.getStatus()) && props.hashCode() != hash) {
                            hash = props.hashCode();
                        } else { return; }
                        SQLException x = null;
                        for(int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); attempt++) {
                            x = null;
                            try {
                                dm.handler().update(dm.UPDATE_ACTIVERUN, JsonSerializable.JsonHelper.keySortedObject(props).toString(), r.getId());
                                return;
                            } catch(SQLException e) {
                                x = e;
                                if(attempt > 0) { log.log(Level.WARNING, "Error in attempt " + attempt + " of transaction", x); }
                            }
                            try {
                                Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
                            } catch(InterruptedException just_stop) { }
                        }
                        throw AbstractSQLDataManager.asRuntimeException(x);
                    }
                });
            }
        }
        return out;
    }

    /**
     * Writes a run's outputs to the database and, once the run is finished, clears its RPC address
     * and removes it from the active map and the ActiveRun table.
     */
    private final class OutputUpdateVisitor extends AlgorithmRun.AlgorithmRunVisitor {
        @Override
        public String toString() { return "SQLiteAlgorithmRunOutputUpdater"; }
        @Override
        public void visit(AlgorithmRun r) {
            // Holding the run's monitor keeps this write from interleaving with
            // StatusUpdateVisitor, which locks the same run.
            synchronized(r) { // really ensure there's a monitor lock here 
                try {
                    if(r.getAlgorithmRunRequest().getImplementation() instanceof MetaAlgorithmImplementation) {
                        log.info(this + " running " + r.getId() + " " + r.getStatus() + " " + AlgorithmRun.RunStatus.isFinished(r.getStatus()));
                    }
                    // With minCpuTime 1.0, an unfinished run at 0.5 CPU seconds is skipped, while
                    // the same run is written once it finishes or passes 1.0.
                    if(r.getMeasuredCpuTime() >= minCpuTime || AlgorithmRun.RunStatus.isFinished(r.getStatus())) {
                        try {
                            dm.update(r, retainTrajectory);
                            log.info("updated outputs for " + r.getAlgorithmRunRequest().getImplementation().getName() + " " + r.getId());
                        } catch (RunCompletedException e) {
                            // ignored
                        } catch(Exception e) {
                            e.printStackTrace();
                            throw AbstractSQLDataManager.asRuntimeException(e);
                        }
                    }
                } finally {
                    // The finally block performs this cleanup even when the output write throws.
                    if(AlgorithmRun.RunStatus.isFinished(r.getStatus())) {
                        r.setRpcAddress(null);
                        synchronized(dm.active) {
                            // The ActiveRun row is deleted only by the call that actually removed
                            // the map entry, so a second visit after completion deletes nothing.
                            if(dm.active.remove(r.getId()) != null) {
                                try {
                                    dm.handler().update(dm.DELETE_ACTIVE_RUN, r.getId());
                                } catch (SQLException e) {
                                    throw AbstractSQLDataManager.asRuntimeException(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Writes each status change of an unfinished run, together with its active properties, in one
     * transaction; finished runs are left to OutputUpdateVisitor.
     */
    private class StatusUpdateVisitor extends AlgorithmRun.AlgorithmRunVisitor {

        @Override
        public String toString() {
            return "SQLAlgorithmRunStatusUpdater";
        }

        @Override
        public void visit(AlgorithmRun r) {
            Connection c = null;
            SQLException x = null;
            for(int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); attempt++) {
                x = null;
                Double status = r.getStatus();
                // The status is read again on every attempt, so a run that finished during the
                // retries stops being written.
                if(AlgorithmRun.RunStatus.isFinished(status)) { return; }
                try {
                    synchronized(r) {
                        c = dm.getConnection();
                        c.setAutoCommit(false);
                        // A plain status update is made when lastupdates holds an entry for the
                        // run and either that entry's status counts as started or the run's status
                        // does not. Otherwise, when there is no entry or the run has started while
                        // the recorded status has not, the start is recorded with host and start
                        // time.
                        if(dm.lastupdates.get(r.getId()) != null && (AlgorithmRun.RunStatus.isStarted(dm.lastupdates.get(r.getId()).getStatus()) || (!AlgorithmRun.RunStatus.isStarted(r.getStatus())))) {
                            if(!(dm.lastupdates.get(r.getId()) == null || AlgorithmRun.RunStatus.isFinished(dm.lastupdates.get(r.getId()).getStatus()))
                                     && AlgorithmRun.RunStatus.isFinished(status)) {
                                throw new UnsupportedOperationException("This visitor should NOT be setting a run done");
                            }
                                
                            dm.handler().update(c, dm.UPDATE_STATUS, r.getStatus(), r.getId());
                        } else {
                                // The host is looked up by its MAC addresses and added as a new
                                // host if none is found, in the same transaction.
                                Long hostid = dm.getUpdateHostId(c, r.getHostMACs());
                                if(hostid == null) {
                                    hostid = dm.addHost(c, r.getHostName(), r.getHostMACs());
                                }
                                dm.handler().update(c, dm.UPDATE_STATUS_START, r.getStatus(), hostid, dm.checkTime(r.getStartTime()), r.getId());
                        }
                        // Active properties are written key-sorted, so the same map always gives
                        // the same JSON text.
                        dm.handler().update(c, dm.UPDATE_ACTIVERUN, JsonSerializable.JsonHelper.keySortedObject(r.getActiveRunProperties()).toString(), r.getId());
                        c.commit();
                        log.info("Updated status for run " + r.getId() + " to " + r.getStatus());
                    }
                    return; // done
                } catch(SQLException e) {
                    AbstractSQLDataManager.rollback(c);
                    x = e;
                    if(attempt > 0) { log.log(Level.WARNING, "Error in attempt " + attempt + " of transaction", x); }
                } finally {
                    AbstractSQLDataManager.close(c);
                }
                try {
                    // The delay for this attempt comes from the same index in the retry delay
                    // table.
                    log.info("Attempt "+(attempt+1)+"/"+AbstractSQLDataManager.getMaxRetries()+"; delay: "+ AbstractSQLDataManager.getRetryDelays()[attempt]+"ms");
                    Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
                } catch(InterruptedException just_stop) { }
            }
            // Reached only when every attempt threw.
            throw AbstractSQLDataManager.asRuntimeException(x);
        }

    }
    
    /**
     * Clears the RPC address of a finished unarchived run and drops it from the active map, with
     * no database write.
     */
    private class RecordRemovalVisitor extends AlgorithmRun.AlgorithmRunVisitor {
        @Override
        public void visit(AlgorithmRun r) {
            r.setRpcAddress(null);
            synchronized(dm.active) { dm.active.remove(r.getId()); }
        }
    }
    
    /**
     * Registers the request and, when reuse applies, returns a stored run satisfying it, or null
     * if the caller must run it. The method is synchronized on this manager, and its retry delay
     * uses this.wait, which releases the monitor so other callers can proceed during the pause.
     */
    private synchronized AlgorithmRun registerAndFetch(final AlgorithmRunRequest req, final Environment env, double status) throws RequestAlreadyFulfilledException {
    
        AlgorithmRun out = null;
        // Example: with minCpuTime 1 and altmin 3, a request with MAX_CPUTIME 2 skips the lookup,
        // one with 5 queries the database, and one with no MAX_CPUTIME always queries.
        boolean queryDB = req.isReusedRunOK() && req.getHalRunnable() && minCpuTime != null && 
                (req.getScenarioValue("MAX_CPUTIME") == null ||
                ((Number)req.getScenarioValue("MAX_CPUTIME")).doubleValue() >= Math.max(minCpuTime, (altmin == null)?0.0:altmin));
        Connection c = null;
        SQLException x = null;
        Long oldid = req.getId();
        
        transactions:
        for(int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); attempt++) {
            x = null;
            try {
                ThreadStopwatch sw = new ThreadStopwatch().start();
                c = dm.getConnection();
                c.setAutoCommit(false);
                // A request without an id is inserted with the given status, and addRequest must
                // give it an id. A request that is not HAL-runnable is also listed in NonHALRun
                // through its run id.
                if(req.getId() == null) {
                    dm.addRequest(c, req, status);
                    if(req.getId() == null) { throw new RuntimeException("Request has null id"); }
                    if(!req.getHalRunnable()) {
                        dm.handler().update(c, "INSERT INTO NonHALRun (runId) SELECT runId FROM Request WHERE id = ?", req.getId());
                    }
                } else {
                    // A request that already has an id must point at a run that is still queued.
                    // The row is read with the data manager's locking clause, moved to status 0.11
                    // whatever status was passed, and committed at once.
                    RequestedRunBean rb = dm.handler(RequestedRunBean.class).query(c, "SELECT R.status AS status, Q.runId FROM Request as Q INNER JOIN Run AS R ON Q.runId = R.id WHERE Q.id = ? " + dm.FOR_UPDATE + "", req.getId());
                    if(rb == null || !AlgorithmRun.RunStatus.isQueued(rb.getStatus())) {
                        throw new RequestAlreadyFulfilledException("provided request has an invalid ID; maybe it has already been run, or never registered? " + req.getId() + " " + rb + " " + ((rb == null)?"":rb.getStatus()));
                    }
                    dm.handler().update(c, "UPDATE Run SET status = ? WHERE id = ?", 0.11, rb.getRunId());
                    c.commit();
                }
                // Without a lookup the request stays registered and null is returned, so the
                // caller runs it.
                if(!queryDB) { c.commit(); break; }
                
                // reuse the first stored run that satisfies the request's restrictions
                Iterable<SQLDatabaseAlgorithmRun> runs = dm.getRuns(c, getSatisfyingRunFilters(req), false);
                Iterator<SQLDatabaseAlgorithmRun> iter = runs.iterator();
                log.info(sw.peek() + "" + ((iter.hasNext())?": hits ":": no hits "));
                if(iter.hasNext()) {
                    SQLDatabaseAlgorithmRun storedRun = iter.next();
                    final Long newRunId = storedRun.getRunId();
                    // The run the request currently points at, which the reused run replaces once
                    // the returned run's status changes.
                    final Long runId = dm.handler(IDBean.class).query(c, "SELECT runId AS id FROM Request WHERE id = ?", req.getId()).getId();

                    Number maxrt = ((Number)req.getScenarioValue("MAX_CPUTIME"));
                    
                    final RequestedRunBean rrb = storedRun.getBean();
                    rrb.setId(req.getId());
                    rrb.setParentId(req.getParentId());
                    rrb.setScenarioHash(req.getScenarioHash());
                    // Example: with MAX_CPUTIME 10 the buffered cutoff is 1 + 1.3 * 10 = 14. A
                    // stored time of 20 is reported as 14 with status 0.4, and a stored time of 12
                    // keeps its original time and status; without MAX_CPUTIME the bean is left
                    // unchanged.
                    if(maxrt != null) {
                        double bufferedCutoff = 1+1.3*maxrt.doubleValue();
                        if(rrb.getOriginalMeasuredTime() > bufferedCutoff) {
                            rrb.setMeasuredCpuTime(bufferedCutoff);
                            rrb.setStatus(0.4);
                        } else {
                            rrb.setMeasuredCpuTime(rrb.getOriginalMeasuredTime());
                            rrb.setStatus(rrb.getOriginalStatus());
                        }
                    }
                    rrb.setRequest(req);

                    // The returned run carries the stored run's bean, now holding this request's
                    // id, parent, scenario hash and request.
                    out = new SQLDatabaseAlgorithmRun(rrb, dm);
                    
                    // On the first status change only, this visitor points the request at the
                    // stored run and copies its times and status. It deletes the request's own run
                    // row when that row differs from the stored run, and names any DESIGN output
                    // after the request, all in one retried transaction.
                    AlgorithmRun.AlgorithmRunVisitor updateRequest = new AlgorithmRun.AlgorithmRunVisitor() {
                        private volatile boolean run = false;
                        @Override
                        public void visit(AlgorithmRun r) {
                            if(run) { return; }
                            run = true;
                            Connection c = null;
                            SQLException x = null;
                            for(int attempt = 0; attempt < AbstractSQLDataManager.getMaxRetries(); attempt++) {
                                x = null;
                                try {
                                    c = dm.getConnection();
                                    c.setAutoCommit(false);
                                    dm.handler().update(c, "UPDATE Request SET runId = ?, measuredCpuTime = ?, overheadCpuTime = ?, status = ? WHERE id = ?",
                                            newRunId, rrb.getMeasuredCpuTime(), rrb.getOverheadCpuTime(), rrb.getStatus(), rrb.getId());
                                    if(!newRunId.equals(runId)) {
                                        dm.handler().update(c, "DELETE FROM Run WHERE id = ?", runId);
                                    }
                                    
                                    // name the designed algorithm after the request
                                    if(r.hasOutputVariable("DESIGN") && r.getLastOutputValueOnly("DESIGN") != null && r.getAlgorithmRunRequest().getName() != null && r.getAlgorithmRunRequest().getName().length() > 0) {
                                        dm.handler().update(c, dm.INSERT_REPLACE + " INTO AlgorithmHasName (algorithmId, name) SELECT id, ? FROM Algorithm WHERE hash = ?", new Object[] { r.getAlgorithmRunRequest().getName() + " design", ((Algorithm)r.getLastOutputValueOnly("DESIGN")).getHash() });
                                    }
                                    
                                    c.commit();
                                    return;
                                } catch(SQLException e) {
                                    AbstractSQLDataManager.rollback(c);
                                    x = e;
                                } finally {
                                    AbstractSQLDataManager.close(c);
                                }
                                try {
                                    log.info("Attempt "+(attempt+1)+"/"+AbstractSQLDataManager.getMaxRetries()+"; delay: "+ AbstractSQLDataManager.getRetryDelays()[attempt]+"ms");
                                    Thread.sleep(AbstractSQLDataManager.getRetryDelays()[attempt]);
                                } catch(InterruptedException just_stop) { }
                            }
                            throw AbstractSQLDataManager.asRuntimeException(x);
                        }};
                    out.registerStatusChangeVisitor(updateRequest);
                    
                    // The time for each hit enters a rolling window of the last 10. After 10 hits,
                    // every further hit refreshes altmin with the window mean. retrievalTimes is only touched
                    // under this method's lock.
                    retrievalTimes.addValue(sw.peek());
                    // Once altmin exceeds minCpuTime, requests with a MAX_CPUTIME below it skip
                    // the lookup altogether.
                    if(retrievalTimes.getN() == WINDOWSIZE) {
                        this.altmin = retrievalTimes.getMean();
                        log.info("Mean retrieval time over last " + WINDOWSIZE + " successful fetches is " + altmin);
                    }
                } else {
                    // Misses are not timed into the window.
                    sw.stop();
                }
                c.commit();
                log.info(sw.peek() + " returning");
                break transactions;
            } catch (RecordExistsException e) {
                throw AbstractSQLDataManager.asRuntimeException(e);
            } catch(SQLException e) {
                AbstractSQLDataManager.rollback(c);
                // The id is reset through a read-only view of the data manager before the next
                // attempt.
                req.setId(dm.getReadOnlyView(), oldid);
                x = e;
                String requestName = req.getName();
                // If the request's name is already used by a stored run, retrying cannot succeed,
                // so the failure propagates at once.
                if(requestName != null && !"".equals(requestName)) {
                    List<String> runNames = dm.getRunNames();
                    if(runNames.contains(requestName)) {
                        throw AbstractSQLDataManager.asRuntimeException(e);
                    }
                }
                if(attempt > 0) { log.log(Level.WARNING, "Error in attempt " + attempt + " of transaction", x); }
            } finally {
                AbstractSQLDataManager.close(c);
            }
            try {
                // Waiting on this object instead of sleeping releases the monitor of this
                // synchronized method during the delay.
                this.wait(AbstractSQLDataManager.getRetryDelays()[attempt]);
            } catch(InterruptedException just_stop) { }
        }
        // Every attempt failed, so the last SQLException is rethrown; on success x is null and out
        // holds the reused run or null.
        if(x != null) {
            throw AbstractSQLDataManager.asRuntimeException(x);
        }
        return out;
    }
    
    /**
     * Builds the filters a stored run must pass to be reused. An environment filter is added only
     * when the request names an environment, and implementations marked cutoffAgnostic accept any
     * compatible scenario where others need the same scenario.
     */
    private static List<Filter<DatabaseAlgorithmRun>> getSatisfyingRunFilters(AlgorithmRunRequest req) {
        // enforces restrictions: environment match, scenario, allowed algorithms, allowed inputs, allowed configurations
        List<Filter<DatabaseAlgorithmRun>> filters = new LinkedList<Filter<DatabaseAlgorithmRun>>();
        filters.add(new AllowedImplementationsFilter(req.getImplementation()));
        filters.add(new AllowedConfigurationsFilter(req.getConfiguration()));
        filters.add(new AllowedInstancesFilter(req.getProblemInstance()));
        filters.add(DistinctBackingRunFilter.getInstance());
        if(req.getRequestedEnvironment() != null) {
            filters.add(new EnvironmentCompatibleFilter(req.getRequestedEnvironment()));
        }
        filters.add(FinishedOrTimedoutFilter.getInstance(false));
        if(Boolean.TRUE.equals(req.getImplementation().getProperty("cutoffAgnostic"))) {
            filters.add(new ScenarioCompatibleFilter(req.getScenario()));
        } else {
            filters.add(new SameScenarioFilter(req.getScenario()));
        }
        filters.add(new OutputSpaceCompatibleFilter(req.getOutputSpace()));
        filters.add(RunByHalFilter.getInstance());
        return filters;
    }
    
    /**
     * This manager has no spec form, so it cannot be serialized or hashed; these four methods
     * always throw.
     */
    @Override
    public JSONObject buildSpec() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String toSpec() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String toFullSpec() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String getHash() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + dm + ", " + core + ")";
    }
    
    
}
