/*
 * JUnit tests that drive the ROAR configurator end to end on a small target algorithm built from a
 * JSON spec and four temporary instance files. Each test resets a SQLite data manager, installs it
 * in Global, and creates a local Environment. It then wraps the target, instances and metric in a
 * meta-problem instance, hands that to the configurator's default parameterized algorithm, and
 * runs the result on the global thread pool until completion. testRuns then checks the returned
 * design and exports it to a zip, and testRepeatable compares the subrun requests of two identical
 * runs.
 */
package ca.ubc.cs.beta.smac;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.MetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.DesignMetaAlgorithmImplementation;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.DataManagerFactory;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.environments.executionmanagers.LocalExecutionManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

public class ROARConfiguratorImplementationTest {

    static {
        // Lowering the framework and configurator loggers to WARNING keeps INFO-level progress
        // messages out of the test output, since every run here emits many of them.
        Logger.getLogger("ca.ubc.cs.beta.hal").setLevel(Level.WARNING);
        Logger.getLogger(ROARConfiguratorImplementation.class.getCanonicalName()).setLevel(Level.WARNING);
    }

    /**
     * Protected and non-final, so a subclass can assign another meta-algorithm implementation and
     * reuse these tests; both run tests take the configurator from this field.
     */
    protected MetaAlgorithmImplementation alg = new ROARConfiguratorImplementation();
    /**
     * The Java classpath separator differs by platform, so the same four entries are joined with
     * ';' on Windows and ':' elsewhere; the string is spliced into the target's callstring below.
     */
    private final String cp = Global.isWindows() ?
        "bin;lib/*;../hal/bin;../HAL/bin" : "bin:lib/*:../hal/bin:../HAL/bin";

    @Test
    public void makeSpec() throws IOException {
        // Writes the default parameterized spec to roar.alg in the working directory, then prints
        // the implementation's own spec and hash.
        FileUtils.writeStringToFile(new File("roar.alg"), new ROARConfiguratorImplementation().getDefaultParameterizedAlgorithm().toSpec());
        System.out.println(new ROARConfiguratorImplementation().toSpec());
        System.out.println(new ROARConfiguratorImplementation().getHash());
    }

    public void testRepeatable() throws Exception {
        // The database path is relative to the working directory, so the test/ directory must
        // exist there.
        SQLiteDataManager dm = new SQLiteDataManager(URI.create("jdbc:sqlite:test/roar.db"));
        dm.clear();
        Global.setDataManager(dm);
        // Both output-handling options are ECHO here, whereas testRuns discards the first one.
        LocalExecutionManager lem = new LocalExecutionManager(ExternalAlgorithmRun.OutputHandlingOption.ECHO,
                                                              ExternalAlgorithmRun.OutputHandlingOption.ECHO);
        Environment env = new Environment("local unittest", lem);

        ParameterizedAlgorithm configurator = alg.getDefaultParameterizedAlgorithm();
        String json =
                "{\'command\':\'java\', " +
                "\'name\':\'target\', " +
                "\'tags\':[[\'foop\']], " +
                "\'outputFormat\':{" +
                    "\'stdout\':[\'foroutput $v$ $t$\']" +
                "}, " +
                "\'outputs\':{" +
                    "\'v\':{\'domain\':\'Real()\'}, " +
                    "\'t\':{\'domain\':\'Real()\'}" +
                "}, " +
                "\'name\':\'json1\', " +
                "\'deterministic\':false, " +
                "\'inputFormat\':{" +
                    "\'callstring\':[\'-classpath " +
                    cp +
                    " ca.ubc.cs.beta.hal.utils.Py $time$ [$hitime$]\']" +
                "}, " +
                "\'inputs\':{" +
                    "\'time\':{" +
                        "\'domain\':\'Real[0, 0.5]\', " +
                        "\'default\':0.25" +
                    "}, " +
                    "\'hitime\':{" +
                        "\'domain\':\'Real[0.5, 1]\', " +
                        "\'scale\':\'LOG\', " +
                        "\'default\':0.75" +
                    "}" +
                "}}";
        // The callstring runs java with the classpath above on class ca.ubc.cs.beta.hal.utils.Py,
        // filling $time$ and $hitime$ from the inputs (defaults 0.25 and 0.75). The stdout pattern
        // 'foroutput $v$ $t$' supplies the two real-valued outputs.
        ParameterizedAlgorithm alg1 = ParameterizedAlgorithm.fromSpec(json);

        PerformanceMetric<AlgorithmRun> metric = PerformanceMetric.PAR1;

        InstanceList instances = new InstanceList("dummylist");
        for (int i=0; i<4; i++) {
            // Each instance is a fresh temp file in the working directory whose content is its own
            // path, so the four files differ; deleteOnExit removes them when the JVM ends.
            File f = File.createTempFile("dummy", ".inst", new File("."));
            f.deleteOnExit();
            FileUtils.writeStringToFile(f, f.getPath());
            instances.add(new FileProblemInstance(f));
        }
        // The instances get the same 'foop' tag that the spec lists under its tags.
        instances.addTagsToAllInstances(new String[]{"foop"});

        MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(alg1, instances, metric, "dummyConfigProb");
        inst.setOption("MAX_SUBRUN_CPUTIME", 1.0);
        configurator.setProblemInstance(inst);
        // A whole-run CPU budget of 1, against 1.0 per subrun, keeps this run to only a few target
        // calls.
        configurator.setScenarioValue("MAX_CPUTIME", 1);

        AlgorithmRun run = env.fetchRun(configurator.getAlgorithmRunRequest());
        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        List<? extends AlgorithmRun> subruns1 = run.getSubruns();
        // Clearing the store between runs makes the second run start from the same empty database
        // as the first.
        dm.clear();

        run = env.fetchRun(configurator.getAlgorithmRunRequest());
        Global.getThreadPool().execute(run);
        run.waitForCompletionVisitors();
        List<? extends AlgorithmRun> subruns2 = run.getSubruns();

        for (int i = 0; i < subruns1.size(); i++) {
            // Requests are compared in order, so the configurator must issue the same subrun
            // sequence both times for the assertion to hold.
            Assert.assertEquals(subruns1.get(i).getAlgorithmRunRequest(), subruns2.get(i).getAlgorithmRunRequest());
        }
        Assert.assertEquals(subruns1.size(), subruns2.size());
    }

    @Test
    public void testRuns() throws Exception {
        FullAccessDataManager dm = DataManagerFactory.getDataManager(URI.create("jdbc:sqlite:test/pils.db"));
        dm.clear();
        Global.setDataManager(dm);
        LocalExecutionManager lem = new LocalExecutionManager(ExternalAlgorithmRun.OutputHandlingOption.DISCARD,
                                                              ExternalAlgorithmRun.OutputHandlingOption.ECHO);
        Environment env = new Environment("local unittest", lem);

        ParameterizedAlgorithm configurator = alg.getDefaultParameterizedAlgorithm();
        String json = 
                "{'command':'java', " +
                "'name':'target', " +
                "'tags':[['foop']], " +
                "'outputFormat':{" +
                    "'stdout':['foroutput $v$ $t$']" +
                    "}, " +
                "'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()'}}, " +
                "'name':'json1', " +
                "'deterministic':false, " +
                "'inputFormat':{" +
                    "'callstring':['-classpath " +
                    cp +
                    " ca.ubc.cs.beta.hal.utils.Py $time$ [$hitime$]']" +
                "}, " +
                "'inputs':{" +
                    "'time':{" +
                        "'domain':'Real[0, 0.5]', " +
                        "'default':0.25" +
                    "}, " +
                    "'hitime':{" +
                        "'domain':'Real[0.5, 1]', " +
                        "'scale':'LOG', " +
                        "'default':0.75" +
                    "}" +
                "}}";
        ParameterizedAlgorithm alg1 = ParameterizedAlgorithm.fromSpec(json);

        PerformanceMetric<AlgorithmRun> metric = PerformanceMetric.PAR1;

        InstanceList instances = new InstanceList("dummylist");
        for (int i=0; i<4; i++) {
            File f = File.createTempFile("dummy", ".inst", new File("."));
            f.deleteOnExit();
            FileUtils.writeStringToFile(f, f.getPath());
            instances.add(new FileProblemInstance(f));
        }
        instances.addTagsToAllInstances(new String[]{"foop"});

        // Both values lie inside their domains: 0.3 is within [0, 0.5], and 1.0 is the upper bound
        // of [0.5, 1].
        alg1.setConfigurationValue("time", 0.3);
        alg1.setConfigurationValue("hitime", 1.0);
        alg1.setProblemInstance(instances.get(1));
        // Sets the second instance and prints the substituted command line, so the callstring
        // expansion with time 0.3 and hitime 1.0 can be checked by eye.
        System.out.println(((ExternalAlgorithmImplementation)alg1.getImplementation()).getCommandString(alg1.getAlgorithmRunRequest()));
        MetaProblemInstance inst = new InstanceMetricMetaProblemInstance(alg1, instances, metric, "dummyConfigProb");
        inst.setOption("MAX_SUBRUN_CPUTIME", 1.0);
        configurator.setProblemInstance(inst);
        // A 20-unit CPU budget gives the configurator room for many subruns of at most 1.0 each.
        configurator.setScenarioValue("MAX_CPUTIME", 20);

        AlgorithmRun run = env.fetchRun(configurator.getAlgorithmRunRequest());
        Global.getThreadPool().execute(run);
        // The environment must return a meta-algorithm run, since the later calls read DESIGN
        // outputs and subrun CPU totals from it.
        Assert.assertTrue(run instanceof MetaAlgorithmImplementation.MetaAlgorithmRun);
        run.waitForCompletionVisitors();

        Assert.assertTrue(AlgorithmRun.RunStatus.isFinished(run.getStatus()));
        Assert.assertFalse(AlgorithmRun.RunStatus.finishedWithUnexpectedError(run.getStatus()));
        // The final DESIGN output is cast to ParameterlessAlgorithm; any other output type would
        // fail here with a ClassCastException.
        ParameterlessAlgorithm design = (ParameterlessAlgorithm) run.getLastOutputValueOnly("DESIGN");
        System.out.println(run.getOutput());
        System.out.println(inst.getAlgorithms());
        // The design must use the same implementation as the target, meaning only its
        // configuration was chosen by the configurator.
        Assert.assertEquals(design.getImplementation(),
                            ((Algorithm)inst.getAlgorithms()).getImplementation());

        System.out.println("CFG" + design.getConfiguration());

        // These lines print the CPU accounting of the run itself and of its subruns, each split
        // into total, measured and overhead time.
        System.out.println("total " + run.getTotalCpuTime());
        System.out.println("measured " + run.getMeasuredCpuTime());
        System.out.println("overhead " + run.getOverheadCpuTime());
        System.out.println("subs " + run.getSubrunTotalCpuTime());
        System.out.println("subM " + run.getSubrunMeasuredCpuTime());
        System.out.println("subO " + run.getSubrunOverheadCpuTime());


        // Exporting needs the design-specific API, so the configurator's implementation is cast to
        // DesignMetaAlgorithmImplementation and writes to a new temp zip.
        DesignMetaAlgorithmImplementation.RunnableDesign runnableDesign = ((DesignMetaAlgorithmImplementation) configurator.getImplementation()).exportDesign(run, File.createTempFile("roardesign", ".zip"));
        System.out.println(runnableDesign.getCommandIfExtracted());
        // wait on the export job's monitor until it reports completion
        synchronized (runnableDesign.getExportJob()) {
            Global.getThreadPool().execute(runnableDesign.getExportJob());
            // wait() is only legal while holding the job's monitor, and the loop re-checks
            // progress after every wakeup until the fraction reaches 1. Because the lock is taken
            // before the job starts, a notification sent under that monitor cannot arrive between
            // the check and the wait.
            while (runnableDesign.getExportJob().getFractionCompleted() < 1f) {
                runnableDesign.getExportJob().wait();
            }
        }
        System.out.println(runnableDesign.getExportJob().getFile());
        // Removes the exported zip once its path has been printed.
        runnableDesign.getExportJob().getFile().delete();
    }


}
