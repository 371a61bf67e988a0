package ca.ubc.cs.beta.smac;

import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.SampleableDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a fresh RunHistory but uses the same target algorithm, four instances and two
 * configurations, all built in onceInit.
 */
public class RunHistoryTest {
    /**
     * The classpath separator depends on the platform: ';' on Windows and ':' elsewhere. The
     * result is spliced into the target's callstring below.
     */
    private final String cp = Global.isWindows() ? "bin;lib/*" : "bin:lib/*";

    RunHistory runHistory;
    Random rand;
    ParameterizedAlgorithm targetAlg;
    InstanceList instances;
    PerformanceMetric<AlgorithmRun> metric;
    HashSet<ProblemInstance> instanceSet;
    /**
     * Tolerance for comparing averaged costs, which are doubles.
     */
    double delta = 1e-8;

    ProblemInstance instance0;
    ProblemInstance instance1;
    ProblemInstance instance2;
    ProblemInstance instance3;

    ParameterSetting config;
    ParameterSetting config2;

    boolean firstTime = true;

    public void onceInit() throws IOException {
        if (firstTime) {
            // The spec uses single-quoted JSON. 'time' ranges over [0, 0.5] with default 0.25, and
            // 'hitime' ranges over [0.5, 1] on a log scale with default 0.75.
            String json = new StringBuilder()
                    .append("{")
                    .append("'command':'java', ")
                    .append("'name':'target', ")
                    .append("'tags':[['foop']], ")
                    .append("'outputFormat':{'stdout':['foroutput $v$ $t$']}, ")
                    .append("'outputs':{'v':{'domain':'Real()'}, 't':{'domain':'Real()'}}, ")
                    .append("'name':'json1', ")
                    .append("'deterministic':false, ")
                    .append("'inputFormat':{'callstring':['-classpath ").append(cp)
                    .append(" ca.ubc.cs.beta.hal.utils.Py $time$ [$hitime$]']}, ")
                    .append("'inputs':{")
                        .append("'time':{'domain':'Real[0, 0.5]', 'default':0.25}, ")
                        .append("'hitime':{'domain':'Real[0.5, 1]', 'scale':'LOG', 'default':0.75}")
                    .append("}")
                    .append("}")
                    .toString();
            targetAlg = ParameterizedAlgorithm.fromSpec(json);

            // A fixed seed makes the sampled configurations and the random instance picks
            // repeatable from one run to the next.
            rand = Global.getRandom(1234);
            metric = PerformanceMetric.PAR1;

            instances = new InstanceList("dummylist");

            for (int i = 0; i < 4; i++) {
                // Files go in the working directory and are removed when the JVM exits. Each file
                // holds its own path, so the four instances differ in content as well as in name.
                File f = File.createTempFile("dummy", ".inst", new File("."));
                f.deleteOnExit();
                FileUtils.writeStringToFile(f, f.getPath());
                instances.add(new FileProblemInstance(f));
            }

            instance0 = instances.get(0);
            instance1 = instances.get(1);
            instance2 = instances.get(2);
            instance3 = instances.get(3);

            instanceSet = new HashSet<>(instances);

            // Both configurations are drawn from the same seeded source. The tests treat them as
            // distinct keys, expecting config2 to have no runs while config has some.
            config = getRandomConfig();
            config2 = getRandomConfig();
        }

        firstTime = false;
    }

    @Before
    public void init() throws IOException {
        onceInit();
        // A new history for every test keeps runs from one test out of the next.
        runHistory = new RunHistory();
    }

    /**
     * Tests the getEmpiricalCost method.
     * Also tests equality of equivalent configs, instances, and seeds with different instances.
     */
    @Test
    public void testGetEmpiricalCost() {
        // Before anything's added, empirical cost is as bad as possible
        Assert.assertEquals(Double.MAX_VALUE,
                runHistory.getEmpiricalCost(config, metric, instanceSet), delta);

        // After config with instance/seed runs... we don't already know that instance/seed, empirical cost is run cost
        runHistory.append(config, instance0, 1, 1.0);
        // The cost is the average of one run: 1.0.
        Assert.assertEquals(1.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);

        // Make sure runs with a new instance/seed update empirical cost correctly
        runHistory.append(config, instance0, 2, 11.0);
        // Mean of the two seeds on instance0: (1 + 11) / 2 = 6.
        Assert.assertEquals(6.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);

        // Make sure equivalent instance (but not same object) works transparently
        runHistory.append(config, instance0.clone(), 3, 9.0);
        // (1 + 11 + 9) / 3 = 7. This holds only if the clone is treated as the same instance as
        // instance0.
        Assert.assertEquals(7.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);

        // make sure an empirical cost is as bad as possible for a new config
        Assert.assertEquals(Double.MAX_VALUE,
                runHistory.getEmpiricalCost(config2, metric, instanceSet), delta);

        // make sure the stats for other configs don't get messed up
        runHistory.append(config2, instance0, 1, 1.0);
        // Adding a run for config2 must leave config's 7.0 unchanged.
        Assert.assertEquals(7.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);
        Assert.assertEquals(1.0, runHistory.getEmpiricalCost(config2, metric, instanceSet), delta);

        // Check that results for the same config come up consistently
        Assert.assertEquals(7.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);

        // Make sure the instance set is actually being used
        runHistory.append(config, instance1, 1, 11.0);
        // Runs are averaged within each instance first, then across instances: (7 + 11) / 2 = 9. A
        // flat mean of all four runs would give 8.
        Assert.assertEquals(9.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);
    }

    /**
     * Tests the getInstanceSeedCombosRan method.
     * Also tests equality of equivalent configs, instances, and seeds.
     */
    @Test
    public void testGetInstanceSeedCombosRan() {
        // before there are any runs, no runs are present
        Set<InstanceSeedCombo> result = runHistory.getInstanceSeedCombosRan(config);
        // These are Java assert statements, so they are checked only when the JVM runs with -ea.
        assert result.isEmpty();

        // after a few runs are added, all runs are present
        runHistory.append(config, instance0, 1, 1.0);
        runHistory.append(config, instance0, 2, 1.0);
        runHistory.append(config, instance0, 12412, 1.0);
        // Seed 12412 also appears on instance0, so combos are keyed by instance and seed together,
        // and this counts as a separate combo.
        runHistory.append(config, instance2, 12412, 1.0);

        // check the results
        Set<InstanceSeedCombo> instanceSeedCombosRan = new HashSet<>();
        instanceSeedCombosRan.add(new InstanceSeedCombo(instance0,1));
        instanceSeedCombosRan.add(new InstanceSeedCombo(instance0,2));
        instanceSeedCombosRan.add(new InstanceSeedCombo(instance0,12412));
        instanceSeedCombosRan.add(new InstanceSeedCombo(instance2,12412));
        result = runHistory.getInstanceSeedCombosRan(config);
        // Containment in both directions means the two sets are equal.
        assert result.containsAll(instanceSeedCombosRan);
        assert instanceSeedCombosRan.containsAll(result);
    }

    /**
     *  Tests the getInstancesRan method.
     *  Also tests equality of equivalent configs and instances.
     */
    @Test
    public void testGetInstancesRan() {
        // before there are any runs, no instances are present
        Set<ProblemInstance> result = runHistory.getInstancesRan(config);
        assert result.isEmpty();

        // after a few runs are added, only the distinct instances are present
        runHistory.append(config, instance0, 1, 1.0);
        runHistory.append(config, instance0, 2, 1.0);
        runHistory.append(config, instance0, 12412, 1.0);
        runHistory.append(config, instance2, 12412, 1.0);

        // check the results
        Set<ProblemInstance> instancesRan = new HashSet<>();
        // The three runs on instance0 collapse to a single entry.
        instancesRan.add(instance0);
        instancesRan.add(instance2);
        result = runHistory.getInstancesRan(config);
        assert result.containsAll(instancesRan);
        assert instancesRan.containsAll(result);
    }

    /**
     * Tests the getRandomInstanceWithFewestRunsFor method.
     * Also tests equality of equivalent configs and instances.
     */
    @Test
    public void testGetRandomInstanceWithFewestRunsFor() {
        // These counters are never reset, so the second loop adds to the totals from the first.
        int inst0Count = 0;
        int inst1Count = 0;
        int inst2Count = 0;
        int inst3Count = 0;

        // before any runs, choose any instance with no bias
        for (int i = 0; i < 2000; i++) {
            ProblemInstance inst = runHistory.getRandomInstanceWithFewestRunsFor(config, instances, rand);
            if (inst.equals(instance0)) inst0Count++;
            if (inst.equals(instance1)) inst1Count++;
            if (inst.equals(instance2)) inst2Count++;
            if (inst.equals(instance3)) inst3Count++;

            assert instances.contains(inst);
        }
        // make sure counts are within 10% of average
        assert inst0Count >= 450;
        // The 450 bound is 10% under the expected 2000 / 4 = 500 picks per instance.
        assert inst1Count >= 450;
        assert inst2Count >= 450;
        assert inst3Count >= 450;

        // after run is added for instance0 and instance1, still roughly uniform over 2 and 3
        runHistory.append(config, instance0, 1, 1.0);
        runHistory.append(config, instance1, 2, 1.0);

        Set<ProblemInstance> inst2and3 = new HashSet<>();
        inst2and3.add(instance2);
        inst2and3.add(instance3);

        // With one run each on instance0 and instance1, only instance2 and instance3 have the
        // fewest runs (zero).
        inst2Count = 0;
        inst3Count = 0;
        for (int i = 0; i < 1000; i++) {
            ProblemInstance inst = runHistory.getRandomInstanceWithFewestRunsFor(config, instances, rand);
            if (inst.equals(instance2)) inst2Count++;
            if (inst.equals(instance3)) inst3Count++;

            assert inst2and3.contains(inst);
        }
        // The counts were reset, so these bounds are 10% under the expected 1000 / 2 = 500 picks
        // of this loop.
        assert inst2Count >= 450;
        assert inst3Count >= 450;

        // after a run is added for instance2, only instance3 is chosen
        runHistory.append(config, instance2, 1, 11.0);

        // Now instance3 alone has zero runs, so every pick must be instance3.
        for (int i = 0; i < 1000; i++) {
            Assert.assertEquals(instance3,
                    runHistory.getRandomInstanceWithFewestRunsFor(config, instances, rand));
        }
    }

    /** Tests getTotalNumRunsOfConfig method.
     *  Also tests equality of equivalent configs, instances, and seeds.
     */
    @Test
    public void testGetTotalNumRunsOfConfig() {
        // after a few runs are added, all runs are present
        runHistory.append(config, instance0, 1, 1.0);
        runHistory.append(config, instance0, 2, 1.0);
        runHistory.append(config, instance0, 12412, 1.0);
        runHistory.append(config, instance2, 12412, 1.0);
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config), 4);

        // result for another config shouldn't be affected
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config2), 0);

        // add the same results for another config
        runHistory.append(config2, instance0, 1, 1.0);
        runHistory.append(config2, instance0, 2, 1.0);
        runHistory.append(config2, instance0, 12412, 1.0);
        runHistory.append(config2, instance2, 12412, 1.0);
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config), 4);
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config2), 4);

        // Add a bunch of runs and make sure total num runs goes up accordingly
        for (int i = 0; i < 1000; i++) {
            // Seeds 4 through 1003 never repeat seeds 1, 2 or 12412, so no append is a duplicate,
            // and the clones count as instance0. That makes 4 + 1000 = 1004 runs.
            runHistory.append(config, instance0.clone(), i+4, 10.0);
        }
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config), 1004);

        // results for another config aren't affected
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config2), 4);
    }

    /**
     * A second append with the same configuration, instance and seed must throw, and it must leave
     * the history unchanged.
     */
    @Test
    public void testDuplicates() {
        runHistory.append(config, instance0, 1, 1.0);
        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config), 1);

        try {
            runHistory.append(config, instance0, 1, 2.0);
            // With -ea this throws AssertionError, which is not a RuntimeException, so the catch
            // below does not swallow it.
            assert false;
        }
        catch (RuntimeException e) {
            // expected exception
        }

        Assert.assertEquals(runHistory.getTotalNumRunsOfConfig(config), 1);

        Set<ProblemInstance> instancesRan = new HashSet<>();
        instancesRan.add(instance0);
        Set<ProblemInstance> result = runHistory.getInstancesRan(config);
        Assert.assertEquals(result, instancesRan);

        Set<InstanceSeedCombo> instanceCombosRan = new HashSet<>();
        instanceCombosRan.add(new InstanceSeedCombo(instance0, 1));
        Set<InstanceSeedCombo> result2 = runHistory.getInstanceSeedCombosRan(config);
        Assert.assertEquals(result2, instanceCombosRan);

        // The cost stays 1.0, so the rejected 2.0 was not recorded.
        Assert.assertEquals(1.0, runHistory.getEmpiricalCost(config, metric, instanceSet), delta);
    }

    /**
     * Tests that RunHistory's getters are robust against manipulations of the returned elements.
     */
    @Test
    public void testRobustnessAgainstManipulationOfOutputs() {
        runHistory.append(config, instance0, 1, 1.0);

        // A copy is taken before the returned set is cleared, so the comparison value survives the
        // clear.
        Set<ProblemInstance> origResult = new HashSet<>(runHistory.getInstancesRan(config));
        Set<ProblemInstance> result = runHistory.getInstancesRan(config);
        Assert.assertEquals(result, origResult); // make sure the returned copies are working
        // Clearing a returned set must not change what later calls return, so the getters have to
        // hand out copies.
        result.clear();
        result = runHistory.getInstancesRan(config);
        Assert.assertEquals(result, origResult); //make sure modifications aren't persisted in RunHistory


        Set<InstanceSeedCombo> origResultI = new HashSet<>(runHistory.getInstanceSeedCombosRan(config));
        Set<InstanceSeedCombo> resultI = runHistory.getInstanceSeedCombosRan(config);
        Assert.assertEquals(resultI, origResultI);
        resultI.clear();
        resultI = runHistory.getInstanceSeedCombosRan(config);
        Assert.assertEquals(resultI, origResultI);
    }




    //=============HELPER METHODS==============
    protected ParameterSetting getRandomConfig() {
        // Each parameter with a sampleable domain gets a random value. Parameters with other
        // domains stay unset.
        Set<String> parameterNames = targetAlg.getConfiguration().keySet();
        ParameterSettingBuilder randomConfig = new ParameterSettingBuilder();
        for (String key : parameterNames) {
            Domain d = targetAlg.getConfigurationDomain(key);
            if (d instanceof SampleableDomain) {
                randomConfig.put(key, ((SampleableDomain) d).getSample(rand));
            }
        }

        // Activity is checked only after every value is sampled, because whether a key is active
        // depends on the other values in the builder. Each check sees removals made earlier in
        // this loop.
        for (String key : parameterNames) {
            if (!targetAlg.isActiveInConfiguration(key, randomConfig)) {
                randomConfig.remove(key);
            }
        }

        return randomConfig.build();
    }



}
