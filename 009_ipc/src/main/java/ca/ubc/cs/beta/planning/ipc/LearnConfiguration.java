package ca.ubc.cs.beta.planning.ipc;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.ParameterlessAlgorithmList;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.SCDBasedAnalysis;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.paramils.ExternalParamILSImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.FileDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.MySQLDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.MetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class LearnConfiguration {


	public static void main(String[] args)
	{
		try
		{


		//-----------------------------------------------------------------
		// Handle argument parsing
		//-----------------------------------------------------------------
			HashMap<String,String> parameters = new HashMap<String,String>();
			// Arguments must come in "--name value" pairs, and only even indexes are read as
			// names. A trailing name with no value makes args[i+1] throw. If a name is repeated,
			// the last value wins.
			for(int i=0; i < args.length; i++)
			{
				if(i % 2 == 0)
				{
					parameters.put(args[i], args[i+1]);
				}
			}



			String domainFilename = parameters.get("--domainFilename");
			String instancesFolderName = parameters.get("--instancesFolder");
			String knowledgeFolderName = parameters.get("--knowledgeFolder");
			// The folder is created first so the winning-design files written at the end have a
			// parent directory. A missing --knowledgeFolder makes new File throw.
			new File(knowledgeFolderName).mkdirs();




			//-----------------------------------------------------------------
			// Set Up HAL Bookkeeping  (likely don't need to change this bit)
			//-----------------------------------------------------------------
			Global.getBaseLogger().setLevel(Level.SEVERE);

			String dataManagerType = parameters.get("--dataManagerType");
			URI dataManagerURI = URI.create(parameters.get("--dataManagerURI"));
	
			FullAccessDataManager dataManager = null;
			if("sqlite".equals(dataManagerType))
			{
				dataManager = new SQLiteDataManager(dataManagerURI);
	
			} else if("mysql".equals(dataManagerType))
			{
				dataManager = new MySQLDataManager(dataManagerURI);
			}
	
			// dataManagerType must be "sqlite" or "mysql", because any other value leaves
			// dataManager null. clear() empties the store before anything is added to it.
			dataManager.clear();
			Global.setDataManager(dataManager);





		//-----------------------------------------------------------------
		// Set up Execution Environments
		//-----------------------------------------------------------------
			// Defines execution spaces that algorithms and instances will be run in.
	
			// For the purposes of configuration, using a machine on which jobs can be run in parallel,
			// and candidate algorithm design cpu time is realistic, is essential.
			String configurationEnvironmentSpecFilename = parameters.get("--configurationEnvironmentFilename");
			String analysisEnvironmentSpecFilename = parameters.get("--analysisEnvironmentFilename");
	

			Environment configurationEnvironment = Misc.fromSpec(FileUtils.readFileToString(new File(configurationEnvironmentSpecFilename)));
			// A RecordExistsException only prints a message, and the environment object is still
			// used afterwards.
			try
			{
				dataManager.addEnvironment(configurationEnvironment);
	
			} catch(RecordExistsException e)
			{
				System.err.println("Configuration environment already existed");
			}


	
			Environment analysisEnvironment = Misc.fromSpec(FileUtils.readFileToString(new File(analysisEnvironmentSpecFilename)));
			try
			{
				dataManager.addEnvironment(analysisEnvironment);
	
			} catch(RecordExistsException e)
			{
				System.err.println("Analysis environment already existed");
			}
			System.out.println("Defined execution environments.");
	


		//-----------------------------------------------------------------
		// Defined the parameterized algorithm that will be configured.
		//-----------------------------------------------------------------
			// Defines a spec of the algorithm to be configure, so we can test later
			String algorithmSpecFilename = parameters.get("--targetAlgorithmSpecFilename");
	
			ParameterizedAlgorithm targetAlgorithm = Misc.fromSpec(FileUtils.readFileToString(new File(algorithmSpecFilename)));
	
	
	
			dataManager.addAlgorithm(targetAlgorithm);
	
			System.out.println("Defined target algorithm.");
	
	
	
	
		//-----------------------------------------------------------------
		// Specify instance features and read the instances
		//-----------------------------------------------------------------

			Set<Set<String>> tags = new HashSet<Set<String>>();
			// The same tag set is attached both to the feature and to every instance.
			Set<String> tagSet = new TreeSet<String>();
			tagSet.add("planning");
			tagSet.add("pddl");
			tagSet.add("strips");
			tags.add(tagSet);
			Feature domainFeature = new Feature("Planning domain", tags, new FileDomain(FileDomain.Restriction.ANY));
	


			File domainFile = new File(domainFilename);
	
			// This check runs before any instance is built, so a bad domain path stops the run
			// before anything is added to the data manager.
			if(!domainFile.exists() || !domainFile.isFile())
			{
				throw new IllegalArgumentException("Specfied domain file " + domainFilename + " either doesn't exist or isn't readable. Dying.");
			}
	
	
	
	
	
			File instanceFolder = new File(instancesFolderName);
	
			// listFiles returns null when the folder is missing or not a directory. Every entry,
			// including subdirectories, becomes an instance.
			File[] files = instanceFolder.listFiles();
	
			InstanceList instanceDistribution = new InstanceList(instanceFolder.getName() + " instance set");
	
			// Build a list of instances from training instance folder. 
			// Learn instance features: "Planning domain", with values
			// being supplied domain file.
	
			for(File f : files)
			{
	
				ProblemInstance inst = new FileProblemInstance(f);
	
				inst.addTags(tagSet);
				inst.addFeatureValue(domainFeature, domainFile);
				instanceDistribution.add(inst);
			}
			dataManager.addInstanceDistribution(instanceDistribution);
			System.out.println("Defined instance distribution.");


	
	
	
		//-----------------------------------------------------------------
		// Specify Algorithm Run Metrics 
		// (either runtime or solution quality)
		//-----------------------------------------------------------------
		// This defines the performance metric that is to be optimized. 
			String configurationObjective = parameters.get("--configurationObjective");
	
			// The solution-quality objective is the default for both metrics. Only "runtime"
			// switches analysis to PAR1 and configuration to PAR10.
			PerformanceMetric<AlgorithmRun> analysisMetric = PerformanceMetric.ASQ;
			PerformanceMetric<AlgorithmRun> configurationMetric = PerformanceMetric.ASQ;
				
			if("runtime".equals(configurationObjective))
			{
	
				// Define performance metric by which to rank configurations.
				// PAR 10 rewards minimized runtime and discourages timeouts. 
				analysisMetric = PerformanceMetric.PAR1;
	
				configurationMetric = PerformanceMetric.PAR10;
	
			}
	
	
	
	
	
		//-----------------------------------------------------------------
		// Set up Algorithm Configuration Runs (e.g. ParamILS)
		//-----------------------------------------------------------------
			int numberOfConfigurationRuns = Integer.parseInt(parameters.get("--numberOfConfigurationRuns"));
	
			long startingSeed = Long.parseLong(parameters.get("--configurationStartingSeed"));
	
			boolean doConfigurationInParallel = Boolean.parseBoolean(parameters.get("--doConfigurationRunsInParallel"));
	
	
			double configurationSubrunCputime = Double.parseDouble(parameters.get("--configurationSubrunCputime"));
	
			double configurationCputime = Double.parseDouble(parameters.get("--configurationCputime"));
	
			int configurationDiscretizationFactor = Integer.parseInt(parameters.get("--configurationDiscretizationFactor"));
	
	
			// Create an algorithm configuration meta-algorithm to apply to target algorithm X 
			// on instances I with respect to objective O. It will return a set of points, with 
			// each being the design returned from an independent run (P).
		
			ParameterizedAlgorithm pils = new ExternalParamILSImplementation().getDefaultParameterizedAlgorithm();
	
			// Define maximum runtime of any one instance. 
			// Be aware of wallclock time!
			
			ParameterSettingBuilder supportedConfigurationInstanceOptionsSetting = new ParameterSettingBuilder();
			// This is the cputime cutoff for each single target-algorithm run inside
			// configuration.
			supportedConfigurationInstanceOptionsSetting.put("MAX_SUBRUN_CPUTIME", configurationSubrunCputime);
	
			// Create a new problem instance from the configuration meta-algorithm
			// and provide it with all the necessary information
	
			MetaProblemInstance configurationInstance = new InstanceMetricMetaProblemInstance(targetAlgorithm, instanceDistribution, configurationMetric, "Configuration on " + instanceDistribution.getName());
	
			// Set Max Cputime for new problem instance
			configurationInstance.setOptions(supportedConfigurationInstanceOptionsSetting.build());
	
			pils.setProblemInstance(configurationInstance);


			// Set max cputime to a desired value, e.g. 18hrs
			pils.setScenarioValue("MAX_CPUTIME", configurationCputime);
			pils.setScenarioValue("domainDiscretizationFactor", configurationDiscretizationFactor);
	
			System.out.println("Learning performance-optimizing configurations.");
			List<AlgorithmRun> configurationRuns = new ArrayList<AlgorithmRun>();

			// Launching the configuration runs
			// This section of code does not block (unless doConfigurationRunsInParallel == false).
			// It queues a number of parallel runs and exits
			for(int i=0; i < numberOfConfigurationRuns; i++)
			{
				// We need to set their seed to be different for each run!
				// Otherwise A/B comparisons of performance between different 
				// configuration runs would be meaningless.
				long seed = startingSeed + i;
	
				// The same pils object is reused for every run, so the seed must be set before
				// each getAlgorithmRunRequest. For example, a starting seed of 100 with 3 runs
				// gives seeds 100, 101 and 102, and the seed in each name keeps the names
				// distinct.
				pils.setScenarioValue("SEED", seed);
				AlgorithmRunRequest request = pils.getAlgorithmRunRequest();
	
				request.setName("Configuration on " + instanceDistribution.getName() + " (" + seed + ")");
				
				
				AlgorithmRun run = configurationEnvironment.fetchRun(request);

				// execute returns at once, and the run proceeds on the global thread pool.
				Global.getThreadPool().execute(run);

				configurationRuns.add(run);


				// If runs are not to be done in parallel, block until this run completes before continuing
				if(!doConfigurationInParallel)
				{
					// An InterruptedException is swallowed and the loop checks the run again, so
					// an interrupt never skips the wait.
					while(!run.completionVisitorsFinished())
					{
						try {
							run.waitForCompletionVisitors();
						} catch (InterruptedException e) {
							/* Keep going */

						}
					}
				}
			}

			

	
	
			// then wait for all the configuration runs to complete. 
			for(AlgorithmRun run : configurationRuns)
			{
				// In sequential mode every run has already finished, so this loop returns at once
				// for each of them.
				while(!run.completionVisitorsFinished())
				{
					try {
						run.waitForCompletionVisitors();
					} catch (InterruptedException e) {
						/* Keep going */

					}

				}
			}
			System.out.println("Finished algorithm configuration runs. Validating.");
	
		//-----------------------------------------------------------------
		// Validate the returned configurations for best solution quality.

		//-----------------------------------------------------------------
			// Get the designs from configuration runs
	
			Set<ParameterlessAlgorithm> designs = new HashSet<ParameterlessAlgorithm>();
	
	
			for(AlgorithmRun run : configurationRuns)
			{
				// Runs that produced no DESIGN output are skipped. Because designs is a HashSet,
				// equal designs from different seeds are analysed only once.
				if(run.hasOutputVariable("DESIGN"))
				{
					ParameterlessAlgorithm design = (ParameterlessAlgorithm) run.getLastOutputValueOnly("DESIGN");
						
					designs.add(design);
				}
			}
	
			double validationSubrunCputime = Double.parseDouble(parameters.get("--validationAnalysisSubrunCputime"));
			int validationNumRunsPerInstance = Integer.parseInt(parameters.get("--validationAnalysisNumRunsPerInstance"));
	
			// For each design in P, evaluate it on a random sample of instances I i with respect to objective O
			InstanceList analysisInstanceDist = instanceDistribution;
	
			// Above 50 instances, analysis uses a sample of 75 drawn with the fixed Random seed
			// 2011, so repeated invocations analyse the same subset.
			if(analysisInstanceDist.size() > 50)
			{
				analysisInstanceDist = new InstanceList("subsampled instance distribution");
				InstanceDistribution sampledInstances = instanceDistribution.sampleInstances(75, false, new Random(2011));
				
				for(ProblemInstance p : sampledInstances)
				{
					analysisInstanceDist.add(p);
				}
			}
	
			// The rudimentary default analysis: SCD-based
			ParameterizedAlgorithm scdAnalysis = new SCDBasedAnalysis().getDefaultParameterizedAlgorithm();
			ParameterSettingBuilder supportedDefaultAnalysisInstanceOptionsSetting = new ParameterSettingBuilder();
			supportedDefaultAnalysisInstanceOptionsSetting.put("MAX_SUBRUN_CPUTIME", validationSubrunCputime);
			supportedDefaultAnalysisInstanceOptionsSetting.put("RUNS_PER_INSTANCE", validationNumRunsPerInstance);
	
			// Evaluate the performance of the algo on all the instances.
			// Rank order algos by desirable result on this metric.
	
			ParameterlessAlgorithm bestDesign = null;
			double bestSQ = Double.MAX_VALUE;
	
			for(ParameterlessAlgorithm potentialDesign : designs)
			{
	
				MetaProblemInstance validationAnalysisInstance = new InstanceMetricMetaProblemInstance(new ParameterlessAlgorithmList(potentialDesign), analysisInstanceDist, analysisMetric, "Average SQ for " + potentialDesign.getHash());
				validationAnalysisInstance.setOptions(supportedDefaultAnalysisInstanceOptionsSetting.build());
	
				scdAnalysis.setProblemInstance(validationAnalysisInstance);
				
				// Use a fixed seed to make sure we are analysing every config with the same samples
				scdAnalysis.setScenarioValue("SEED", 1234);
				AlgorithmRunRequest validationAnalysisRunRequest = scdAnalysis.getAlgorithmRunRequest();
	
				validationAnalysisRunRequest.setName("Analysis of " + potentialDesign.getHash() + " on " + analysisInstanceDist.getName());
	
					
				
				System.out.println("Analysing performance of " + potentialDesign.getHash());
				AlgorithmRun validationAnalysisRun = analysisEnvironment.fetchRun(validationAnalysisRunRequest);
	
	
				// Blocking on each one for now, but could be parallelized
				Global.getThreadPool().execute(validationAnalysisRun);
	
				while(!validationAnalysisRun.completionVisitorsFinished())
				{
					try {
						validationAnalysisRun.waitForCompletionVisitors();
					} catch (InterruptedException e) {
						/* Keep going */

					}
				}
				// After all analysis is complete, compute how well algos performed w/re: metric:
	
				// TODO: Should it be PAR10 across instances? 
				// Hardly a sane normalized number...
	
				double sq = PerformanceMetric.ASQ.evaluate(validationAnalysisRun);

				System.out.println("Finished analysing performance of " + potentialDesign.getHash() + ". Performance was " + sq);
	
				// The null check makes the first design win even when its score is
				// Double.MAX_VALUE or NaN, because a strict comparison with NaN is false. After
				// that, a design replaces the best only with a strictly lower score, so on a tie
				// the design met first in the set's order is kept.
				if(bestDesign == null || sq < bestSQ)
				{
	
					bestDesign = potentialDesign;
					bestSQ = sq;
				}
	
	
			}
	
			// If we were doing train-verify-test, this would be the winning configuration.
			System.out.println("Winning design had solution quality: " + bestSQ);
	
			// At least one design is needed. With none, bestDesign is still null here, the
			// exception goes to the outer catch, and none of the knowledge files are written.
			System.out.println("Sample callstring: " + ((ExternalAlgorithmImplementation) bestDesign.getImplementation()).getCommandString(bestDesign.getAlgorithmRunRequest()));
	
			File sampleCallstringFile = new File(knowledgeFolderName + File.separator + "winningDesignSampleCallstring.txt");
			File argumentStringFile = new File(knowledgeFolderName + File.separator + "winningDesignUntransformedArgumentString.txt");
	
			// FileOutputStream truncates, so each invocation overwrites the files from the
			// previous one.
			PrintStream sampleCallstringOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(sampleCallstringFile)));
			sampleCallstringOut.println(((ExternalAlgorithmImplementation) bestDesign.getImplementation()).getCommandString(bestDesign.getAlgorithmRunRequest()));
			sampleCallstringOut.close();
	
			// Boolean.parseBoolean returns false for a missing flag, so leaving out --useTwoDashes
			// gives single dashes.
			Boolean useTwoDashes = Boolean.parseBoolean(parameters.get("--useTwoDashes"));
	
			ParameterSetting configuration = bestDesign.getConfiguration();
	
			PrintStream argumentStringOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(argumentStringFile)));
	
			// Pairs follow the keySet order of the setting, and each pair ends with a space,
			// including the last one.
			for(String key : configuration.keySet())
			{
				if(useTwoDashes)
				{
					argumentStringOut.print("--");
				}else
				{
					argumentStringOut.print("-");
				}
	
				argumentStringOut.print(key + " " + configuration.get(key) + " ");
			}
			argumentStringOut.println();
			argumentStringOut.close();
	
			// Might be of interest if the untransformed is design is in the original space or not

			boolean outputTransformedConfiguration = Boolean.parseBoolean(parameters.get("--outputTransformedConfiguration"));
	
	
			if(outputTransformedConfiguration)
			{
	
				File transformedArgumentStringFile = new File(knowledgeFolderName + File.separator + "winningDesignArgumentString.txt");
	
	
				PrintStream transformedArgumentStringOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(transformedArgumentStringFile)));
	
				transformedArgumentStringOut.println(getTransformedArgumentString(configuration));
	
				transformedArgumentStringOut.close();
	
			}

			// Scratch output in the working directory is removed, and any failure here is ignored
			// so it cannot hide the results already written.
			try
			{
				FileUtils.deleteDirectory(new File("PILS_scratch"));
				FileUtils.deleteDirectory(new File("native"));
				FileUtils.deleteDirectory(new File("SCRATCH"));	
				new File("hal.json").delete();
	
			}catch(Exception e)
			{
				/* Oh well... what can you do */
			}

		} catch(Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}

	// This runs after success, so the exit status is 0; a failure exits with 1 above. It also
	// ends the JVM even if threads in the global thread pool are still alive.
	System.exit(0);
	

	}


	/**
	 * Converts the named configuration into the command-line form the planner expects as input.
	 */
	private static String getTransformedArgumentString(ParameterSetting configuration)
	{
		StringBuffer buf = new StringBuffer();

		// These names are flags. Each is emitted as "-name" only when its value is 1 as an
		// Integer, a Long or the String "1". For example, maximize="1" gives "-maximize ", and
		// maximize=0 gives nothing.
		Set<String> simpleCheckParameterNames = new HashSet<String>();
		simpleCheckParameterNames.add("nonuniform_random");
		simpleCheckParameterNames.add("maximize");
		simpleCheckParameterNames.add("static_noise");
		simpleCheckParameterNames.add("lagrange");
		simpleCheckParameterNames.add("verifyinit");
		simpleCheckParameterNames.add("verifyAf");
		simpleCheckParameterNames.add("relaxed_examination");
		simpleCheckParameterNames.add("ri_list");
		simpleCheckParameterNames.add("no_hcut_neighb");
		simpleCheckParameterNames.add("ncut_neighb");
		simpleCheckParameterNames.add("no_lcut_neighb");
		simpleCheckParameterNames.add("twalkplan");
		simpleCheckParameterNames.add("walkplan");
		simpleCheckParameterNames.add("notabu_act");
		simpleCheckParameterNames.add("notabu_fct");
		simpleCheckParameterNames.add("remove_act_next_step");
		simpleCheckParameterNames.add("zeo_num_A");
		simpleCheckParameterNames.add("penalize_inconsistence");
		simpleCheckParameterNames.add("cri_insertion_add_mutex");
		simpleCheckParameterNames.add("extended_effects_evaluation");
		simpleCheckParameterNames.add("mutex_and_additive_effects");
		simpleCheckParameterNames.add("not_supported_preconds_evaluation");
		simpleCheckParameterNames.add("not_extended_unsupported_facts");
		simpleCheckParameterNames.add("extended_unsupported_goals");
		simpleCheckParameterNames.add("no_insert_threated_act_in_neighb");
		simpleCheckParameterNames.add("relaxed_neighborhood_evaluation");
		simpleCheckParameterNames.add("fast_best_action_evaluation");
		simpleCheckParameterNames.add("stop_remove_act");
		simpleCheckParameterNames.add("consider_relaxed_plan_for_inconsistences");
		simpleCheckParameterNames.add("no_mutex_with_additive_effects");
		simpleCheckParameterNames.add("evaluate_mutex_for_action_remotion");
		simpleCheckParameterNames.add("inst_duplicate_param");
		simpleCheckParameterNames.add("numeric_neighbors_in_down_levels");
		simpleCheckParameterNames.add("donot_try_suspected_actions");
		simpleCheckParameterNames.add("choose_min_numA_fact");
		simpleCheckParameterNames.add("improve_reachability");
		simpleCheckParameterNames.add("no_pruning");

		// These names are never emitted.
		Set<String> ignoreParameterNames = new HashSet<String>();
		ignoreParameterNames.add("vicinato");
		ignoreParameterNames.add("initializeichoice");
		ignoreParameterNames.add("knownSQ");

		Set<String> specialCases = new HashSet<String>();
		specialCases.add("triomemory");
		specialCases.add("lpar");
		specialCases.add("ncut");
		specialCases.add("no_cut");
		specialCases.add("hpar");

		// Build the command string from the config

		for(String key : configuration.keySet())
		{


			if(simpleCheckParameterNames.contains(key))
			{
				// If param to check exists
				// Only include it if its set to 1, etc.

				Object value = configuration.get(key);

				if(value.equals(1) || value.equals(1L) || value.equals("1"))
				{
					buf.append("-");
					buf.append(key);
					buf.append(" ");
				}

				continue;
			}

			// This might be something like parameters which are present
			// in the PDDL but set as not used in current configuration
			if(ignoreParameterNames.contains(key))
			{
				continue;
			}


			// A value of 1 gives "-nomutex ", 2 gives "-lowmemory ", and any other value gives
			// nothing.
			if("triomemory".equals(key))
			{
				Object value = configuration.get(key);

				if(value.equals(1) || value.equals(1L) || value.equals("1"))
				{
					buf.append("-nomutex ");
				}else if(value.equals(2) || value.equals(2L) || value.equals("2"))
				{
					buf.append("-lowmemory ");
				}
				continue;
			}

			// The value is passed under the name -lpar_cut_neighb, so lpar=2 gives
			// "-lpar_cut_neighb 2 ".
			if("lpar".equals(key))
			{
				buf.append("-lpar_cut_neighb ");
				buf.append(configuration.get(key));
				buf.append(" ");
				continue;
			}

			// ncut=3 gives "-ncut_neighb -npar_cut_neighb 3 ".
			if("ncut".equals(key))
			{
				buf.append("-ncut_neighb -npar_cut_neighb ");
				buf.append(configuration.get(key));
				buf.append(" ");
				continue;
			}

			// A value of 1 gives both cut-disabling flags, and any other value gives nothing.
			if("no_cut".equals(key))
			{
				if(configuration.get(key).equals(1) || configuration.get(key).equals(1L) || configuration.get(key).equals("1"))
				{
					buf.append("-no_lcut_neighb -no_hcut_neighb ");
				}
				continue;
			}


			if("hpar".equals(key))
			{
				buf.append("-hpar_cut_neighb ");
				buf.append(configuration.get(key));
				buf.append(" ");
				continue;
			}

			// For cases where the parameter is simply key-value
			buf.append("-");
			buf.append(key);
			buf.append(" ");
			buf.append(configuration.get(key));
			buf.append(" ");
		}


		return buf.toString();
	}
}
