/*
 * Uses HAL to tune a planner's parameters on one planning domain and saves the best setting found.
 * Flag/value pairs from the command line give the inputs. The steps run in a fixed order. First it
 * wipes and installs a data manager, then registers two environments and the target algorithm read
 * from spec files. Next it builds an instance list from a folder and analyses the "defaults"
 * configuration, storing each instance's solution quality as a feature. Finally it runs ParamILS
 * once per seed, re-analyses each distinct returned design, and writes the lowest-quality-value
 * design's command string and argument string into the knowledge folder.
 */
package ca.ubc.cs.beta.planning.ipc;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputCrossSection;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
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
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.MySQLDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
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
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class LearnLPGConfiguration {

	public static void main(String[] args) {
		
		try {
			//-- Parse parameters.
			
			HashMap<String,String> parameters = new HashMap<String,String>();
			// Even indices are flag names and the following element is the value, so
			// {"--a","x","--b","y"} gives a=x and b=y. An odd argument count makes args[i + 1]
			// overflow the array, which the outer catch turns into exit status 1. A repeated flag
			// keeps its last value, and an absent flag reads back as null.
			for(int i = 0; i < args.length; i++) {
				if(i % 2 == 0) {
					parameters.put(args[i],args[i + 1]);
				}
			}
			
			String domainFilename = parameters.get("--domainFilename");
			String instancesFolderName = parameters.get("--instancesFolder");
			String knowledgeFolderName = parameters.get("--knowledgeFolder");
			
			// A missing --knowledgeFolder makes this File constructor fail on null, ending the run
			// before anything is cleared.
			new File(knowledgeFolderName).mkdirs();
			
			//-- Set up HAL, plus everything that we needed to store in a file to save time.
			Global.getBaseLogger().setLevel(Level.SEVERE);

			String dataManagerType = parameters.get("--dataManagerType");
			URI dataManagerURI = URI.create(parameters.get("--dataManagerURI"));
			
			// Only "sqlite" and "mysql" are recognised; any other type leaves this null, so the
			// clear() call below throws and the program exits with status 1.
			FullAccessDataManager dataManager = null;
			if("sqlite".equals(dataManagerType)) {				
				dataManager = new SQLiteDataManager(dataManagerURI);
			} else if("mysql".equals(dataManagerType)) {
				dataManager = new MySQLDataManager(dataManagerURI);
			}
			//-- Clears everything stored in the data manager before use. Be careful with it.
			dataManager.clear();
			Global.setDataManager(dataManager); 
			
			String configurationEnvironmentSpecFilename = parameters.get("--configurationEnvironmentFilename");
			String analysisEnvironmentSpecFilename = parameters.get("--analysisEnvironmentFilename");
			
			Environment configurationEnvironment = Misc.fromSpec(FileUtils.readFileToString(new File(configurationEnvironmentSpecFilename)));
			// A duplicate environment record only prints a message; the parsed environment object
			// is still used for fetching runs.
			try {
				dataManager.addEnvironment(configurationEnvironment);
			} catch(RecordExistsException e) {
				System.err.println("Configuration environment already existed");
			}
			
			Environment analysisEnvironment = Misc.fromSpec(FileUtils.readFileToString(new File(analysisEnvironmentSpecFilename)));
			try {
				dataManager.addEnvironment(analysisEnvironment);
			} catch(RecordExistsException e) {
				System.err.println("Analysis environment already existed");
			}
			
			System.out.println("Defined execution environments.");

			//-- Pull LPG out of the existing algorithm defn f.
			String algorithmSpecFilename = parameters.get("--targetAlgorithmSpecFilename"); 
			ParameterizedAlgorithm targetAlgorithm = Misc.fromSpec(FileUtils.readFileToString(new File(algorithmSpecFilename)));
			dataManager.addAlgorithm(targetAlgorithm);
			
			System.out.println("Defined target algorithm.");
			
			//-- Feature set for domain file(s).
			Set<Set<String>> tags = new HashSet<Set<String>>();
			Set<String> tagSet = new TreeSet<String>();
			tagSet.add("planning");
			tagSet.add("pddl");
			tagSet.add("strips");
			tags.add(tagSet);
			
			// Domain feature values are files; each instance gets the same domain file as its
			// value, since all instances share one domain.
			Feature domainFeature = new Feature("Planning domain",tags,new FileDomain(FileDomain.Restriction.ANY));
			Feature knownSQFeature = new Feature("Known solution quality",tags,new RealDomain());
			
			//-- Fill in instance distribution.
			File domainFile = new File(domainFilename);
			// Checked up front so a bad domain path fails before the instance folder is read.
			if(!domainFile.exists() || !domainFile.isFile()) {
				throw new IllegalArgumentException("Specfied domain file " + domainFilename + " either doesn't exist or isn't readable. Dying.");
			}
			
			File instanceFolder = new File(instancesFolderName);
			// listFiles returns null when the path is not a readable directory, which makes the
			// loop below throw. Every entry found, subdirectories included, becomes an instance.
			File[] files = instanceFolder.listFiles();
			InstanceList instanceDistribution = new InstanceList(instanceFolder.getName() + " instance set");
			
			for(File f : files) {
				ProblemInstance inst = new FileProblemInstance(f);
				inst.addTags(tagSet);
				inst.addFeatureValue(domainFeature, domainFile);
				instanceDistribution.add(inst);
			}

			dataManager.addInstanceDistribution(instanceDistribution);
			System.out.println("Defined instance distribution.");
			
			//-- Get some information on default configuration performance.
			
			double initialAnalysisSubrunCputime = Double.parseDouble(parameters.get("--initialAnalysisSubrunCputime"));
			int initialAnalysisNumRunsPerInstance = Integer.parseInt(parameters.get("--initialAnalysisNumRunsPerInstance"));
			// This analysis object is reused later for validation, with only its problem instance
			// and seed reset.
			ParameterizedAlgorithm scdAnalysis = (new SCDBasedAnalysis()).getDefaultParameterizedAlgorithm();
			ParameterSettingBuilder supportedDefaultAnalysisInstanceOptionsSetting = new ParameterSettingBuilder();
			
			supportedDefaultAnalysisInstanceOptionsSetting.put("MAX_SUBRUN_CPUTIME", initialAnalysisSubrunCputime);
			supportedDefaultAnalysisInstanceOptionsSetting.put("RUNS_PER_INSTANCE", initialAnalysisNumRunsPerInstance);
			
			// Only the configuration named "defaults" is analysed, measured by average solution
			// quality over the whole instance list.
			MetaProblemInstance initialAnalysisInstance = new InstanceMetricMetaProblemInstance(new ParameterlessAlgorithmList(targetAlgorithm.getParameterlessAlgorithm("defaults")),instanceDistribution, PerformanceMetric.ASQ, "Default configuration average SQ");
			initialAnalysisInstance.setOptions(supportedDefaultAnalysisInstanceOptionsSetting.build());
			
			scdAnalysis.setProblemInstance(initialAnalysisInstance);
			
			// The same fixed seed is set again for each validation analysis, so default and
			// candidate designs are analysed under one seed.
			scdAnalysis.setScenarioValue("SEED", 1234);
			AlgorithmRunRequest defaultAnalysisRunRequest = scdAnalysis.getAlgorithmRunRequest();
			defaultAnalysisRunRequest.setName("Analysis of LPG defaults on " + instanceDistribution.getName());
						
			System.out.println("Analysing default configuration performance.");
			// The run is started on the global thread pool and then polled. InterruptedException
			// is swallowed so the loop keeps waiting until completion visitors finish, and the
			// same pattern recurs for every run below.
			AlgorithmRun defaultAnalysisRun = analysisEnvironment.fetchRun(defaultAnalysisRunRequest);
			Global.getThreadPool().execute(defaultAnalysisRun);
			while(!defaultAnalysisRun.completionVisitorsFinished()) {
				try {
					defaultAnalysisRun.waitForCompletionVisitors();
				} catch (InterruptedException e) {
	
				}
			}
			System.out.println("Finished analysing the default configuration performance");
			
			// The analysis reports an aggregate SOLUTION_QUALITY value cast through Number, so any
			// numeric output type is accepted.
			double defaultConfigurationAverageSolutionQuality = ((Number) defaultAnalysisRun.getLastOutput("SOLUTION_QUALITY").getValue()).doubleValue();
			System.err.println("Average solution quality of the default configuration: " + defaultConfigurationAverageSolutionQuality);
			
			System.err.println("Applying relative solution quality features to instances.");
			
			Iterable<? extends AlgorithmRun> defaultAnalysisSubruns = defaultAnalysisRun.getSubruns();
			
			// Each subrun covers one instance; its reported quality is attached as the
			// known-quality feature and written back to the data manager. Subruns that report no
			// SOLUTION_QUALITY are skipped.
			for(AlgorithmRun sub : defaultAnalysisSubruns) {
				AlgorithmOutputCrossSection output = sub.getLastOutput();
				if(output.containsKey("SOLUTION_QUALITY")) {
					double sq = ((Number) output.get("SOLUTION_QUALITY").getValue()).doubleValue();
					ProblemInstance p = sub.getProblemInstance();
					p.addFeatureValue(knownSQFeature, sq);
					dataManager.updateInstanceFeatures(p);
				}
				
			}
			
			//-- Finally, do some PILS runs.

			int numberOfConfigurationRuns = Integer.parseInt(parameters.get("--numberOfConfigurationRuns"));
			long startingSeed = Long.parseLong(parameters.get("--configurationStartingSeed"));
			boolean doConfigurationInParallel = Boolean.parseBoolean(parameters.get("--doConfigurationRunsInParallel"));
			double configurationSubrunCputime = Double.parseDouble(parameters.get("--configurationSubrunCputime"));
			double configurationCputime = Double.parseDouble(parameters.get("--configurationCputime"));
			int configurationDiscretizationFactor = Integer.parseInt(parameters.get("--configurationDiscretizationFactor"));
	
			ParameterizedAlgorithm pils = (new ExternalParamILSImplementation()).getDefaultParameterizedAlgorithm();
			ParameterSettingBuilder supportedConfigurationInstanceOptionsSetting = new ParameterSettingBuilder();
			
			supportedConfigurationInstanceOptionsSetting.put("MAX_SUBRUN_CPUTIME", configurationSubrunCputime);
			
			// Unlike the analyses, this problem hands ParamILS the full parameterized algorithm,
			// so the whole parameter space is searched. Its options set only the per-subrun CPU
			// limit.
			MetaProblemInstance configurationInstance = new InstanceMetricMetaProblemInstance(targetAlgorithm,instanceDistribution, PerformanceMetric.ASQ, "Configuration on " + instanceDistribution.getName());
			configurationInstance.setOptions(supportedConfigurationInstanceOptionsSetting.build());
	
			pils.setProblemInstance(configurationInstance);
			pils.setScenarioValue("MAX_CPUTIME",configurationCputime);
			pils.setScenarioValue("domainDiscretizationFactor", configurationDiscretizationFactor);
			
			System.out.println("Learning performance-optimizing configurations.");
			
			List<AlgorithmRun> configurationRuns = new ArrayList<AlgorithmRun>();
			// Seeds are consecutive from the starting seed, for example a start of 10 with 3 runs
			// gives 10, 11 and 12. The seed is set on the shared ParamILS object before each
			// request is built, so each request carries its own seed.
			for(int i = 0; i < numberOfConfigurationRuns; i++) {
				long seed = startingSeed + i;
				pils.setScenarioValue("SEED",seed);
				AlgorithmRunRequest request = pils.getAlgorithmRunRequest();
				request.setName("Configuration of LPG on " + instanceDistribution.getName() + " (" + seed + ")");
				AlgorithmRun run = configurationEnvironment.fetchRun(request);
				Global.getThreadPool().execute(run);
				configurationRuns.add(run);
				
				// In sequential mode each run is waited on before the next is submitted. In
				// parallel mode all runs are submitted first and the loop below waits for them.
				if(!doConfigurationInParallel) {
					while(!run.completionVisitorsFinished()) {
						try {
							run.waitForCompletionVisitors();
						} catch (InterruptedException e) {
	
						}
					}
				}
			}
	
			//-- We got here. Either waiting on parallel runs or the last sequential run.
			//-- Either we wait or fall right through; no biggie.
			for(AlgorithmRun run : configurationRuns) {
				// Runs that already finished fall straight through this wait, so it is harmless
				// after sequential mode.
				while(!run.completionVisitorsFinished()) {
					try {
						run.waitForCompletionVisitors();
					} catch (InterruptedException e) {
						
					}
				}
			}
			
			System.out.println("Finished algorithm configuration runs. Validating.");
			//-- Finally, grab the winners and run them on the whole training set again :/.
			
			Set<ParameterlessAlgorithm> designs = new HashSet<ParameterlessAlgorithm>();
			
			for(AlgorithmRun run : configurationRuns) {
				AlgorithmOutputCrossSection output = run.getLastOutput();
				if(output.containsKey("DESIGN")) {
					ParameterlessAlgorithm design = (ParameterlessAlgorithm) output.get("DESIGN").getValue();
					designs.add(design);
				}
			}
			
			double validationSubrunCputime = Double.parseDouble(parameters.get("--validationAnalysisSubrunCputime"));
			int validationNumRunsPerInstance = Integer.parseInt(parameters.get("--validationAnalysisNumRunsPerInstance"));
			// The builder from the default analysis is reused; these puts replace its two earlier
			// values before each build below.
			supportedDefaultAnalysisInstanceOptionsSetting.put("MAX_SUBRUN_CPUTIME", validationSubrunCputime);
			supportedDefaultAnalysisInstanceOptionsSetting.put("RUNS_PER_INSTANCE", validationNumRunsPerInstance);
			
			ParameterlessAlgorithm bestDesign = null;
			// Lower solution quality counts as better. If no design yields a value, bestDesign
			// stays null and the command-string step below throws, giving exit status 1.
			double bestSQ = Double.MAX_VALUE;
			
			for(ParameterlessAlgorithm potentialDesign : designs) {
				MetaProblemInstance validationAnalysisInstance = new InstanceMetricMetaProblemInstance(new ParameterlessAlgorithmList(potentialDesign),instanceDistribution, PerformanceMetric.ASQ, "Average SQ for " + potentialDesign.getHash());
				validationAnalysisInstance.setOptions(supportedDefaultAnalysisInstanceOptionsSetting.build());
				
				// The shared analysis object is pointed at this candidate, and a fresh request is
				// built from it.
				scdAnalysis.setProblemInstance(validationAnalysisInstance);
				
				scdAnalysis.setScenarioValue("SEED", 1234);
				AlgorithmRunRequest validationAnalysisRunRequest = scdAnalysis.getAlgorithmRunRequest();
				validationAnalysisRunRequest.setName("Analysis of " + potentialDesign.getHash() + " on " + instanceDistribution.getName());
							
				System.out.println("Analysing performance of " + potentialDesign.getHash());
				AlgorithmRun validationAnalysisRun = analysisEnvironment.fetchRun(validationAnalysisRunRequest);
				Global.getThreadPool().execute(validationAnalysisRun);
				while(!validationAnalysisRun.completionVisitorsFinished()) {
					try {
						validationAnalysisRun.waitForCompletionVisitors();
					} catch (InterruptedException e) {
		
					}
				}
				
				System.out.println("Finished analysing performance of " + potentialDesign.getHash());
				AlgorithmOutputCrossSection output = validationAnalysisRun.getLastOutput();
				if(output.containsKey("SOLUTION_QUALITY")) {
					double sq = ((Number) output.get("SOLUTION_QUALITY").getValue()).doubleValue();
					// The strict comparison keeps the first design reaching a tied value, and that
					// depends on the HashSet's iteration order.
					if(bestDesign == null || sq < bestSQ) {
						bestDesign = potentialDesign;
						bestSQ = sq;
					}
				}
			}
			
			System.out.println("Winning design had solution quality: " + bestSQ);
			// The command string comes from the design's implementation, which is cast to an
			// external implementation; any other implementation type throws here.
			System.out.println("Sample callstring: " + ((ExternalAlgorithmImplementation) bestDesign.getImplementation()).getCommandString(bestDesign.getAlgorithmRunRequest()));
			
			// Both output files sit directly in the knowledge folder, and an existing file is
			// overwritten.
			File sampleCallstringFile = new File(knowledgeFolderName + File.separator + "winningDesignSampleCallstring.txt");
			File argumentStringFile = new File(knowledgeFolderName + File.separator + "winningDesignArgumentString.txt");
			
			PrintStream sampleCallstringOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(sampleCallstringFile)));
			sampleCallstringOut.println(((ExternalAlgorithmImplementation) bestDesign.getImplementation()).getCommandString(bestDesign.getAlgorithmRunRequest()));
			sampleCallstringOut.close();
			
			ParameterSetting configuration = bestDesign.getConfiguration();
			PrintStream argumentStringOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(argumentStringFile)));
			// Each setting is written as "-name value " with a trailing space, so {a=1, b=x}
			// yields "-a 1 -b x " followed by a newline. The order follows the setting's key set.
			for(String key : configuration.keySet()) {
				argumentStringOut.print("-" + key + " " + configuration.get(key) + " ");
			}
			argumentStringOut.println();
			argumentStringOut.close();
						
		} catch(Exception e) {
			// Any failure anywhere above, including missing flags and parse errors, lands here and
			// ends the process with status 1.
			e.printStackTrace();
			System.exit(1);
		}
		
		
		
		// The exit status is 0 after success; a failure exits with 1 above.
		System.exit(0);
	}

}
