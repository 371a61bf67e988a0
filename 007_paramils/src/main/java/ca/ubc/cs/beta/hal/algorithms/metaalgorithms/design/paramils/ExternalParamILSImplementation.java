/*
 * Connects the ParamILS configurator, run as a Ruby script, to HAL. The outer class declares the
 * option, scenario and output spaces and hands each request to an `ExternalParamILSRun`. That
 * run's constructor maps the performance metric to a ParamILS objective and makes the target
 * algorithm linear and finite-discrete. `getConfiguratorRunRequest` then writes the parameter,
 * training-instance, scenario and wrapper files and returns a request that launches ParamILS.
 * While it runs, `getTargetRunRequest` and `getConfiguratorSpecificResultString` build each
 * requested target run and format its result line. The visitor from `reportConfiguratorRun`
 * publishes new incumbents; both it and `getTargetRunRequest` change the shared `target` only
 * while holding its lock.
 */
package ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.paramils;

import ca.ubc.cs.beta.hal.algorithms.Algorithm;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValueTrajectory;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.TransformedAlgorithm;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.externalconfigurators.AbstractExternalConfiguratorImplementation;
import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.design.externalconfigurators.ConfiguratorRequestHandler;
import ca.ubc.cs.beta.hal.algorithms.parameters.BooleanDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.DiscreteDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.IntegerDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSettingBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpaceBuilder;
import ca.ubc.cs.beta.hal.algorithms.parameters.RealDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.SampleableDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Semantics;
import ca.ubc.cs.beta.hal.algorithms.transformations.DiscretizingTransformation;
import ca.ubc.cs.beta.hal.algorithms.transformations.LinearizingTransformation;
import ca.ubc.cs.beta.hal.algorithms.transformations.Transformation;
import ca.ubc.cs.beta.racing.statistics.Statistics;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.ReadOnlyDataManager;
import ca.ubc.cs.beta.hal.environments.SubrunRunner;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.InstanceList;
import ca.ubc.cs.beta.hal.problems.InstanceMetricMetaProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.problems.metaproblems.design.ConfigurationProblem;
import ca.ubc.cs.beta.hal.problems.metrics.EmbeddedEvaluator;
import ca.ubc.cs.beta.hal.problems.metrics.Evaluation;
import ca.ubc.cs.beta.hal.problems.metrics.Evaluator;
import ca.ubc.cs.beta.hal.problems.metrics.PerformanceMetric;
import ca.ubc.cs.beta.hal.utils.CombinationIterator;
import ca.ubc.cs.beta.hal.utils.Global;
import ca.ubc.cs.beta.hal.utils.ImmutableJsonSerializable;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class ExternalParamILSImplementation extends AbstractExternalConfiguratorImplementation implements
		ImmutableJsonSerializable
{

	/**
	 * Tag added to the scenario-file problem instance; it matches the `pils` tag declared for the
	 * configurator in `pILSCallJson`.
	 */
	public static final String PARAMILS_TAG = "pils";

	public static final String NAME = "HAL_ParamILS";

	public static final String VERSION = "1.1.0";

	private static final Logger log = Logger.getLogger(ExternalParamILSImplementation.class.getCanonicalName());

	/**
	 * Supported meta-instance options: a per-subrun CPU-time cutoff (default 60) and a per-subrun
	 * run length.
	 */
	private static final ParameterSpace SUPP_OPT_SPACE;

	/**
	 * Scenario space of the meta-run; its `MAX_CPUTIME`, `MAX_RUNLENGTH`, `SEED` and
	 * `maxEvalsPerConfig` values shape the ParamILS call.
	 */
	private static final ParameterSpace DFLT_SCEN_SPACE;

	/**
	 * Outputs published while ParamILS runs, filled by the visitor in `reportConfiguratorRun`.
	 */
	private static final ParameterSpace DFLT_OUT_SPACE;

	/**
	 * Configuration space of the configurator itself; it is built before anything is put into the
	 * builder, so it declares no parameters.
	 */
	private static final ParameterSpace DFLT_CFG_SPACE;
	static
	{
		// One builder is reused: it is built once while empty and then gets the two option
		// domains, so the option space holds just those two.
		ParameterSpaceBuilder psb = new ParameterSpaceBuilder();

		DFLT_CFG_SPACE = psb.build();

		psb.put("MAX_SUBRUN_CPUTIME", new RealDomain(0.0, null, 60.0));
		psb.put("MAX_SUBRUN_RUNLENGTH", new IntegerDomain(1L, null, 1000000000000000000L));
		SUPP_OPT_SPACE = psb.build();

		psb = new ParameterSpaceBuilder();
		psb.put("domainDiscretizationFactor", new IntegerDomain(1, null, 5));
		psb.put("trainingSetSize", new IntegerDomain(0, null, 2000));
		// `SEED` ranges from 1 to `Integer.MAX_VALUE` with default 1; the constructor reads it
		// back as a long.
		psb.put("SEED", new IntegerDomain(1, Integer.MAX_VALUE, 1));
		psb.put("resampleInstances", new BooleanDomain(true));
		psb.put("MAX_CPUTIME", new RealDomain(0.0, null, 86400.0));
		psb.put("MAX_RUNLENGTH", new IntegerDomain(1L, null, 1000000000000000000L));

		psb.put("stopOnTies", ConfigurationProblem.semanticDomains.get("stopOnTies"));
		psb.put("maxEvalsPerConfig", new IntegerDomain(0, null, 2000));// make me finite

		psb.setConditional("resampleInstances", Misc.asMap("trainingSetSize", new IntegerDomain(1, null)));

		DFLT_SCEN_SPACE = psb.build();

		psb = new ParameterSpaceBuilder();
		psb.put("DESIGN", Semantics.getDomain("DESIGN"));
		psb.put("incumbentRuns", Semantics.getDomain("RUNLENGTH"));
		psb.put("SOLUTION_QUALITY", Semantics.getDomain("SOLUTION_QUALITY"));
		psb.put("incumbentTime", new RealDomain(0.0, null));

		// this will hack the interface to allow the cutoff to be reported
		psb.put("incumbentCutoff", new RealDomain(0.0, null));
		// `RUNLENGTH` is registered as an alias of `incumbentRuns`; `reportConfiguratorRun`
		// publishes the incumbent run count under the `RUNLENGTH` key.
		psb.addAliases(Misc.<String, String>asMap("RUNLENGTH", "incumbentRuns"));

		DFLT_OUT_SPACE = psb.build();
	}

	/**
	 * Declares the plugin non-deterministic, exportable and cutoff-agnostic, and passes the four
	 * static spaces to the base class.
	 */
	public ExternalParamILSImplementation()
	{
		super(NAME, VERSION, Misc.asMap("DETERMINISTIC", false,
				"exportable", true, "cutoffAgnostic", true), DFLT_CFG_SPACE, DFLT_SCEN_SPACE, DFLT_OUT_SPACE,
				SUPP_OPT_SPACE);
	}

	/**
	 * Each request gets a fresh run object; the statistics argument is not used.
	 */
	@Override
	public MetaAlgorithmRun getRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager datamanager,
			Statistics stats)
	{
		return new ExternalParamILSRun(request, runner, datamanager);
	}

	/**
	 * Adds the plugin version to the spec so that `fromSpec` can reject records written by a
	 * different version.
	 */
	@Override
	public JSONObject buildSpec()
	{
		JSONObject out = super.buildSpec();
		out.put("version", VERSION);
		return out;
	}

	/**
	 * Rejects a record only when it carries a non-empty version that differs from `VERSION`. For
	 * example, `1.0.0` throws, while a record with no version or an empty version is accepted.
	 */
	public static ExternalParamILSImplementation fromSpec(String spec)
	{
		JSONObject o = JsonSerializable.JsonHelper.readSpecStub(ExternalParamILSImplementation.class, spec);
		String ver = o.optString("version");
		if (!VERSION.equals(ver) && ver != null && ver.length() > 0)
		{
			throw new IllegalArgumentException("Record corresponds to different version of "
					+ "ExternalParamILSImplementation plugin; was:" + ver + "; is: " + VERSION);
		}

		return new ExternalParamILSImplementation();
	}

	// Values containing spaces cannot be passed to ParamILS unaltered, so
	// spaces are replaced by SPACE_HOLDER in everything written for ParamILS,
	// and restored in everything read back from it.
	private static class ExternalParamILSRun extends ExternalConfigurationMetaAlgorithmRun
	{

		/**
		 * Scenario of the meta-run, read for `SEED`, `MAX_CPUTIME`, `MAX_RUNLENGTH`,
		 * `maxEvalsPerConfig`, `stopOnTies` and `domainDiscretizationFactor`.
		 */
		private final ParameterSetting scenario;

		/**
		 * Options of the meta-instance; only `MAX_SUBRUN_CPUTIME` is read.
		 */
		private final ParameterSetting instOptions;

		/**
		 * Training instances; position i in this list is the instance name written to
		 * `training.txt`, and `getTargetRunRequest` parses it back.
		 */
		private final InstanceList instances;

		/**
		 * Target after linearizing and discretizing. It is mutated both by target-run requests and
		 * by incumbent updates, so every change happens inside `synchronized (target)`.
		 */
		private final ParameterizedAlgorithm target;

		/**
		 * Ruby ParamILS command built from `pILSCallJson`; its scenario values are set under its
		 * own lock in `getConfiguratorRunRequest`.
		 */
		private final Algorithm configurator;

		private final Random rng;

		/**
		 * ParamILS `overall_obj`: `mean`, `median` or `mean10`.
		 */
		private final String metric;

		/**
		 * ParamILS `run_obj`: `runtime` or `qual`.
		 */
		private final String objective;

		/**
		 * Full metric evaluator, including any embedding wrappers, used to judge certainty and
		 * quality of target runs.
		 */
		private final Evaluator metricEvaluator;

		/**
		 * Evaluator whose cap value supplies the runtime reported to ParamILS.
		 */
		private final Evaluator timeEvaluator;

		private final long seed;

		/**
		 * Target cutoff rounded up to whole seconds, written as `cutoff_time`.
		 */
		private final long targetAlgCutoffSeconds;

		/**
		 * Configurator cutoff rounded up to whole seconds, written as `tunerTimeout`.
		 */
		private final long configuratorRunCutoffTime;

		/**
		 * Selects `-pruning 1` or `0`; it is turned off for the median aggregator and for quality
		 * objectives.
		 */
		private final boolean capping;

		/**
		 * Spec of the ParamILS call. The `$name$` placeholders in the callstring are filled from
		 * the inputs, and the bracketed `-stopOnTie` part is optional. Each stdout line matching
		 * `New Incumbent: ...` yields the five incumbent outputs that `reportConfiguratorRun`
		 * reads.
		 */
		private static final String pILSCallJson = "{ "
				+ "'command' : 'ruby',"
				+ "'deterministic' : false,"
				+ "'cutoffAgnostic': false, "
				+ "'exportable': false, "
				+ "'name' : 'Default ParamILS Ruby', "
				+ "'tags' : [['pils']],"
				+ "'inputFormat' : {"
				+ "'callstring' : ['native/paramils/param_ils_2_3_run.rb -numRun $runID$ -scenariofile $scenarioFile$ -maxEvals $maxEvals$ -N $maxEvalsPerConfig$ -validN 0 -pruning $capping$ [-stopOnTie $stopOnTies$]']"
				+ "},"
				+ "'inputs' : {"
				+ "'runID' : { 'semantics':'SEED', 'domain':'Integer(0, 2000000000)'},"
				+ "'scenarioFile' : { 'semantics' : 'INSTANCE_FILE'},"
				+ "'maxEvalsPerConfig' : { 'domain' : 'Integer(0, inf)', 'default':2000, 'fixed':true},"
				+ "'maxEvals' : { 'semantics' : 'MAX_RUNLENGTH'},"
				+ "'capping' : { 'domain' : 'Integer(0, 1)', 'fixed':true, 'default':1},"
				+ "'stopOnTies' : { 'domain' : 'Boolean()', 'fixed':true, 'default':true},"
				+ "},"
				+ "'outputFormat' : { 'stdout' : [ 'New Incumbent: $incumbentTime$, $incumbentQuality$ `[$incumbentRuns$, $incumbentCutoff$`]. With state $incumbentConfiguration$' ] },"
				+ "'outputs' : {"
				+ "'incumbentTime' : { 'domain' : 'Real[0, inf)' },"
				+ "'incumbentQuality' : { 'domain' : 'Real[0, inf)' },"
				+ "'incumbentRuns' : { 'domain' : 'Integer(0, inf)' },"
				+ "'incumbentCutoff' : { 'domain' : 'Real[0, inf)' },"
				+ "'incumbentConfiguration' : { 'domain' : 'String(.*$)' }" + "} }";

		/**
		 * Marker that replaces every space, so `"a b"` travels as `"a_HalPilsSpace_b"`;
		 * `INCUMBENT_PARSER` values cannot contain whitespace.
		 */
		private static final String SPACE_HOLDER = "_HalPilsSpace_";

		/**
		 * Order matters: the objective settings, instance list and transformed target must exist
		 * before the cutoffs are derived, and all of it before `getConfiguratorRunRequest` writes
		 * files.
		 */
		public ExternalParamILSRun(AlgorithmRunRequest request, SubrunRunner runner, ReadOnlyDataManager dm)
		{
			super(request, runner, dm);
			configurator = ParameterizedAlgorithm.fromSpec(pILSCallJson);

			InstanceMetricMetaProblemInstance inst = (InstanceMetricMetaProblemInstance) request.getProblemInstance();
			PerformanceMetric metric = inst.getMetric();

			this.scenario = request.getScenario();
			this.instOptions = inst.getOptions();

			Boolean cap = true;
			String met;

			// Mean (ASQ) maps to `mean` and median (MEDR) to `median` with capping off; any other
			// aggregator throws.
			if (metric.getAggregator().equals(PerformanceMetric.ASQ.getAggregator()))
			{
				met = "mean";
			} else if (metric.getAggregator().equals(PerformanceMetric.MEDR.getAggregator()))
			{
				met = "median";
				cap = false;
			} else
			{
				throw new UnsupportedOperationException("Only mean and median aggregators supported");
			}

			Evaluator metEvalCore = metric.getEvaluator();
			// Strips embedding wrappers only to compare the core evaluator with the PAR families,
			// while `metricEvaluator` keeps the wrapped evaluator.
			while (metEvalCore instanceof EmbeddedEvaluator)
			{
				metEvalCore = ((EmbeddedEvaluator) metEvalCore).getCore();
			}
			this.metricEvaluator = metric.getEvaluator();

			String obj;

			// PAR1-style evaluators already measure time, so the same evaluator serves as the time
			// evaluator.
			if (Misc.asSet(PerformanceMetric.PAR1.getEvaluator(), PerformanceMetric.ReportedPAR1.getEvaluator(),
					PerformanceMetric.MAXPAR1.getEvaluator()).contains(metEvalCore))
			{
				obj = "runtime";
				this.timeEvaluator = metricEvaluator;
			} else if (Misc.asSet(PerformanceMetric.PAR10.getEvaluator(), PerformanceMetric.ReportedPAR10.getEvaluator(),
					PerformanceMetric.MAXPAR10.getEvaluator()).contains(metEvalCore))
			{
				// PAR10 with the median aggregator throws; with the mean aggregator ParamILS gets
				// `mean10`.
				if (!"mean".equals(met))
				{
					throw new UnsupportedOperationException("Penalized-10 runtime only supported with mean aggregator");
				}

				obj = "runtime";
				met = "mean10";
				this.timeEvaluator = metricEvaluator;
			} else
			{
				// For all other things, minimize the quality and just sum
				// runtime.
				obj = "qual";
				cap = false;
				// For quality metrics, runtime for ParamILS comes from maximum CPU time, and
				// capping is disabled.
				this.timeEvaluator = PerformanceMetric.maxCpu;
			}

			this.metric = met;
			this.objective = obj;
			this.capping = cap;

			this.seed = ((Number) scenario.get("SEED")).longValue();
			this.rng = Global.getRandom(seed);

			this.instances = setupInstanceList(request);

			ParameterizedAlgorithm targ = (ParameterizedAlgorithm) inst.getAlgorithms();
			// We transform the target algorithm so that it is suitable for usage
			// by ParamILS (finite domain, linear space).
			if (!LinearizingTransformation.isLinear(targ))
			{
				Transformation t = new LinearizingTransformation();
				log.info("Linearizing all numerical parameters with nonlinear scale");
				targ = t.transform(targ);
			}
			if (!DiscretizingTransformation.isFiniteDiscrete(targ))
			{
				int discFactor = ((Number) scenario.get("domainDiscretizationFactor")).intValue();
				Transformation t = new DiscretizingTransformation(discFactor);
				targ = t.transform(targ);
				log.warning("Target algorithm has continuous parameters but ParamILS requires discrete domains.  "
						+ "Discretizing using " + t + "\n" + targ.getConfigurationSpace());
			}

			this.target = targ;
			log.info("Target algorithm: " + target);

			// Cutoff source, in order: the meta-instance option, then the target's current
			// `MAX_CPUTIME`, then the option default of 60.
			Number targcutoff = (Number) instOptions.get("MAX_SUBRUN_CPUTIME");
			if (targcutoff == null)
			{
				if (target.getScenarioValue("MAX_CPUTIME") != null)
				{
					targcutoff = (Number) target.getScenarioValue("MAX_CPUTIME");

					log.warning("As no MAX_SUBRUN_CPUTIME option set in meta-instance, using current value of MAX_CPUTIME for target algorithm: "
							+ targcutoff);
				} else
				{
					targcutoff = (Number) SUPP_OPT_SPACE.getDefaultValue("MAX_SUBRUN_CPUTIME");
					log.warning("As no MAX_SUBRUN_CPUTIME option set in meta-instance, using default: " + targcutoff);
				}
			}

			Number cfgcutoff = (Number) scenario.get("MAX_CPUTIME");

			// Fractional cutoffs round up and are logged. For example, 2.5 becomes 3, while 3.0
			// stays 3 and is not logged.
			int targetAlgCutoffSeconds = (int) Math.ceil(targcutoff.doubleValue());

			int configuratorRunCutoffTime = (int) Math.ceil(cfgcutoff.doubleValue());

			if (targcutoff.doubleValue() != targetAlgCutoffSeconds)
			{
				log.info("Using " + targetAlgCutoffSeconds + " as target algorithm max cputime instead of requested "
						+ targcutoff);
			}

			if (cfgcutoff.doubleValue() != configuratorRunCutoffTime)
			{
				log.info("Using " + configuratorRunCutoffTime + " as configurator max cputime instead of requested "
						+ cfgcutoff);
			}

			this.targetAlgCutoffSeconds = targetAlgCutoffSeconds;
			this.configuratorRunCutoffTime = configuratorRunCutoffTime;

		}

		/**
		 * `instance` is a path whose file name is the index written to `training.txt`; for
		 * example, `.../7` selects `instances.get(7)`. The request is taken while the lock is
		 * held, so it carries exactly this seed, these cutoffs and this configuration. Distributed
		 * execution is disabled for it.
		 */
		@Override
		protected AlgorithmRunRequest getTargetRunRequest(String instance, long seed, double runtimeCutoff,
				long runlengthCutoff, ParameterSetting configuration)
		{
			int instnum = Integer.valueOf(new File(instance).getName());
			AlgorithmRunRequest request;
			synchronized (target)
			{
				ParameterSettingBuilder newScenario = new ParameterSettingBuilder(target.getScenario());
				ParameterSettingBuilder newConfig = new ParameterSettingBuilder(target.getConfiguration());
				// Values from ParamILS overlay the target's current configuration, with the space
				// marker turned back into spaces; parameters ParamILS omits keep their current
				// values.
				for (Map.Entry<String, Object> e : configuration.entrySet())
				{
					newConfig.put(e.getKey(), unescapeSpace(e.getValue()));
				}

				newScenario.put("SEED", seed);
				newScenario.put("MAX_CPUTIME", runtimeCutoff);
				newScenario.put("MAX_RUNLENGTH", runlengthCutoff);
				target.setProblemInstance(instances.get(instnum));

				target.updateScenario(newScenario.build(), true);

				target.updateConfiguration(newConfig.build(), true);

				request = target.getAlgorithmRunRequest();

				request.setDistributedExecutionOK(false);
			}

			return request;
		}

		/**
		 * Only strings change: every space becomes `SPACE_HOLDER`. Numbers and other objects pass
		 * through as they are.
		 */
		private static final Object escapeSpace(Object o)
		{
			if (o instanceof String)
				return ((String) o).replace(" ", SPACE_HOLDER);
			else
				return o;
		}

		/**
		 * Inverse of `escapeSpace`, applied to values coming back from ParamILS.
		 */
		private static final Object unescapeSpace(Object o)
		{
			if (o instanceof String)
				return ((String) o).replace(SPACE_HOLDER, " ");
			else
				return o;
		}

		/**
		 * Builds a fresh directory of ParamILS input files and returns the request that runs
		 * ParamILS on them. The rpc host, port and this run's id go into the wrapper, so the
		 * callbacks reach this run.
		 */
		@Override
		protected AlgorithmRunRequest getConfiguratorRunRequest()
		{
			// Setup output directory
			File scratchDir = new File(Global.getReferencePoint(), "PILS_scratch");

			try
			{
				FileUtils.forceMkdir(scratchDir);
			} catch (IOException e)
			{
				// Another run may have created the shared scratch directory at the same time, so a
				// failure counts only if the directory is still missing.
				if (!scratchDir.exists())
				{
					throw new RuntimeException("Errors creating scratch space", e);
				}
			}

			long id = this.getId();

			// Run id plus current milliseconds keeps the directories of separate runs apart.
			File pILSOutputDirectory = new File(scratchDir, "paramILS-run" + id + "_" + System.currentTimeMillis());
			try
			{
				FileUtils.forceMkdir(pILSOutputDirectory);
			} catch (IOException e)
			{
				throw new RuntimeException("Errors creating paramils temp directory", e);
			}

			// Dump file with params for pILS
			File parameterFile = new File(pILSOutputDirectory, "parameters.txt");
			try
			{
				// Each parameter line reads `name {v1, v2, ...} [default]`, with values escaped.
				PrintStream parameterWriter = new PrintStream(parameterFile);

				Map<String, Object[]> discretisedDomains = new HashMap<>();
				Set<String> targetInputs = target.getConfigurationSpace().keySet();
				for (String key : targetInputs)
				{
					Domain d0 = target.getConfigurationDomain(key);
					parameterWriter.print(key);
					parameterWriter.print(" {");

					// The cast relies on the constructor having made every domain finite and
					// discrete.
					DiscreteDomain<?> d = (DiscreteDomain<?>) d0;

					Iterator<?> it = d.iterator();
					boolean wroteDefault = false;

					boolean first = true;
					// Records each domain's values in iteration order; the conditional and
					// forbidden sections list only values from these arrays.
					Object[] disc = new Object[(int) d.size()];
					int discIndex = 0;
					while (it.hasNext())
					{
						Object o = it.next();
						disc[discIndex] = o;
						discIndex++;
						if (!first)
						{
							parameterWriter.print(", ");
						} else
						{
							first = false;
						}
						parameterWriter.print(escapeSpace(o));
						if (o.equals(d.getDefaultValue()))
							wroteDefault = true;
					}

					discretisedDomains.put(key, disc);

					// The default is appended when iteration did not produce it, so the bracketed
					// default always appears in the value list.
					if (!wroteDefault)
					{
						parameterWriter.print(", " + escapeSpace(d.getDefaultValue()));
					}

					parameterWriter.print("} [");
					parameterWriter.print(escapeSpace(d0.getDefaultValue()));

					parameterWriter.println("]");

				}

				parameterWriter.println("");
				parameterWriter.println("Conditionals:");
				// Each conditional line reads `child | parent in {values}` for one conjunct of the
				// child's single condition.
				Map<String, List<Map<String, Domain>>> conditionals = target.getConfigurationSpace()
						.getConditionalConfigs();

				if (conditionals.keySet().size() > 0)
				{
					for (String key : conditionals.keySet())
					{
						Collection<Map<String, Domain>> disjunction = conditionals.get(key);
						// A parameter with several alternative conditions gets no condition lines
						// at all, so ParamILS treats it as unconditional.
						if (disjunction.size() != 1)
						{
							log.warning("ParamILS doesn't support disjunctive conditions on a single variable; removing conditions on "
									+ key);
						} else
						{
							Map<String, Domain> conjuncts = disjunction.iterator().next();
							for (String conKey : conjuncts.keySet())
							{
								Domain d = conjuncts.get(conKey);
								parameterWriter.print(key + " | " + conKey + " in {");
								boolean first = true;
								// Lists the parent's discretised values that the condition domain
								// accepts. For example, with discretised `{1,2,3}` and a condition
								// of 2 or more, the line ends `in {2,3}`.
								for (Object o : discretisedDomains.get(conKey))
								{
									if (d.contains(o))
									{
										if (!first)
										{
											parameterWriter.print(",");
										} else
										{
											first = false;
										}
										parameterWriter.print(escapeSpace(o));
									}
								}
								parameterWriter.println("}");
							}
						}
					}
				}
				parameterWriter.println();
				// The Forbidden section follows only when there are prohibited configurations.
				Collection<Map<String, Domain>> prohibited = target.getConfigurationSpace().getProhibitedConfigs();
				if (prohibited.size() > 0)
				{
					parameterWriter.println();
					parameterWriter.println("Forbidden:");

					for (Map<String, Domain> disjunct : prohibited)
					{
						// Treat this as a set of prohibited combinations on the
						// cartesian product of the discretised values allowed
						// for each variable

						ArrayList<ArrayList<Object>> filteredDomains = new ArrayList<>();
						ArrayList<String> keys = new ArrayList<>();
						for (String s : disjunct.keySet())
						{
							Domain d = disjunct.get(s);
							ArrayList<Object> f = new ArrayList<>();
							for (Object obj : discretisedDomains.get(s))
							{
								if (d.contains(obj))
								{
									f.add(obj);
								}
							}
							keys.add(s);
							filteredDomains.add(f);
						}

						// Each combination of allowed values becomes one forbidden line such as
						// `{a=1,b=x}`. With two and three allowed values, that makes six lines.
						CombinationIterator<Object> iter = new CombinationIterator<>(filteredDomains);
						for (List<Object> combination : iter)
						{
							parameterWriter.print("{");
							Iterator<Object> it1 = combination.iterator();
							Iterator<String> names = keys.iterator();
							boolean first = true;
							while (it1.hasNext() && names.hasNext())
							{
								Object val = it1.next();
								String name = names.next();
								if (!first)
								{
									parameterWriter.print(",");
								} else
								{
									first = false;
								}
								parameterWriter.print(name + "=" + escapeSpace(val));
							}
							parameterWriter.println("}");
						}
						parameterWriter.println();
					}
				}
				parameterWriter.close();
			} catch (IOException e)
			{
				throw new RuntimeException("Error writing ParamILS parameter file.", e);

			}

			// dump file with instances for pILS

			SampleableDomain<?extends Number> seedDom = (SampleableDomain<?extends Number>) (target
					.hasScenarioVariable("SEED") ? target.getScenarioDomain("SEED") : Semantics
					.getDomain("SEED"));

			// `training.txt` holds `seed index` lines for ParamILS; `trainingNames.txt` holds the
			// same seeds with resolved instance paths.
			File instanceSeedFile = new File(pILSOutputDirectory, "training.txt");
			File instanceSeedNameFile = new File(pILSOutputDirectory, "trainingNames.txt");

			try
			{
				PrintStream instanceWriter = new PrintStream(instanceSeedFile);
				PrintStream instanceNameWriter = new PrintStream(instanceSeedNameFile);
				// One generator per distinct instance, seeded from `rng`. An instance listed twice
				// draws successive seeds from its generator, and the whole sequence is fixed by
				// `SEED`.
				Map<ProblemInstance, Random> seedGenerators = new HashMap<>();
				for (int i = 0; i < instances.size(); i++)
				{
					ProblemInstance pi = instances.get(i);

					if (!seedGenerators.containsKey(pi))
					{
						seedGenerators.put(pi, Global.getRandom(rng.nextInt()));
					}

					Random seedGenerator = seedGenerators.get(pi);

					// Deterministic targets get seed -1 on every line.
					long seed = target.isDeterministic() ? -1L : seedDom.getSample(seedGenerator).longValue();

					instanceWriter.println(seed + " " + i);
					instanceNameWriter.println(seed
							+ " "
							+ (target.getImplementation() instanceof ExternalAlgorithmImplementation ? ((ExternalAlgorithmImplementation) target
									.getImplementation()).resolvePath(pi.getFeatureValue("INSTANCE_FILE")) : pi
									.getFeatureValue("INSTANCE_FILE")));
				}
				instanceWriter.close();
				instanceNameWriter.close();

			} catch (IOException e)
			{
				throw new RuntimeException("Error writing ParamILS instance file.", e);
			}

			File scenarioFile = new File(pILSOutputDirectory, "scenario.txt");
			File rubyFile = new File(pILSOutputDirectory, "rubyWrapper.rb");
			File outDir = new File(pILSOutputDirectory, "paramils_out");

			try
			{
				PrintStream scenarioWriter = new PrintStream(scenarioFile);
				// ParamILS runs the Ruby wrapper as its algorithm; the same seed file serves as
				// both training and test set.
				scenarioWriter.println("algo = ruby " + rubyFile.getPath());
				scenarioWriter.println("execdir = ./");
				scenarioWriter.println("deterministic = " + (target.isDeterministic() ? "1" : "0"));
				scenarioWriter.println("run_obj = " + objective);
				scenarioWriter.println("overall_obj = " + metric);
				scenarioWriter.println("cutoff_time = " + targetAlgCutoffSeconds);
				scenarioWriter.println("tunerTimeout = " + configuratorRunCutoffTime);
				scenarioWriter.println("paramfile = " + parameterFile.getPath());
				scenarioWriter.println("outdir = " + outDir.getPath());
				scenarioWriter.println("instance_seed_file = " + instanceSeedFile.getPath());
				scenarioWriter.println("test_instance_seed_file = " + instanceSeedFile.getPath());
				scenarioWriter.close();
			} catch (IOException e)
			{
				throw new RuntimeException("Error writing ParamILS scenario", e);
			}

			// Fill in the placeholders of the ruby wrapper template
			try
			{
				// Fills the wrapper template's placeholders with the RPC host and port, this run's
				// id, the request handler's class name with a trailing dot, and the `doRun`
				// command.
				String wrapperText = Misc.readResourceToString("/"
						+ this.getClass().getPackage().getName().replace(".", "/") + "/rubyWrapperTemplate.rb");
				String modifiedWrapper = wrapperText.replaceAll("\\$hostName\\$", "\"" + rpcUrl.getHost() + "\"");
				modifiedWrapper = modifiedWrapper.replaceAll("\\$hostPort\\$", String.valueOf(rpcUrl.getPort()));
				modifiedWrapper = modifiedWrapper.replaceAll("\\$experimentID\\$", String.valueOf(this.getId()));
				modifiedWrapper = modifiedWrapper.replaceAll("\\$rpcHandler\\$",
						"\"" + ConfiguratorRequestHandler.class.getCanonicalName() + ".\"");
				modifiedWrapper = modifiedWrapper.replaceAll("\\$requestRunCommand\\$", "\"doRun\"");
				FileUtils.writeStringToFile(rubyFile, modifiedWrapper);
			} catch (IOException e)
			{
				throw new RuntimeException("Error copying the wrapper template.", e);
			}

			ProblemInstance pilsInst;
			try
			{
				// The scenario file becomes the configurator's problem instance, tagged to match
				// the configurator's required tag.
				pilsInst = new FileProblemInstance(scenarioFile);
				pilsInst.addTags(PARAMILS_TAG);
			} catch (IOException e)
			{
				throw new RuntimeException(e);
			}

			// return AlgorithmRunRequest
			synchronized (configurator)
			{
				// The configurator accepts run IDs up to 2,000,000,000. A seed outside that
				// domain, such as 2,147,483,647, is replaced by a sample drawn from a generator
				// seeded with it.
				Number seedNum = this.seed;
				if (!configurator.getScenarioDomain("SEED").contains(seedNum))
				{
					Random r = Global.getRandom(this.seed);
					seedNum = ((SampleableDomain<? extends Number>) configurator.getScenarioDomain("SEED")).getSample(r);
				}

				// This is the max number of evals, supplied by the scenario
				BigInteger maxevals = BigInteger.valueOf(((Number) scenario.get("MAX_RUNLENGTH")).longValue());
				// This is the max number of evals, supplied by the
				// configuration space
				BigInteger maxuniqueruns = target.getConfigurationSpace().numDiscreteConfigurations().multiply(
						BigInteger.valueOf(instances.size()));
				// take the min
				maxevals = maxuniqueruns.min(maxevals);
				// Evaluation budget is the smallest of `MAX_RUNLENGTH`, configurations times
				// instances, and `Long.MAX_VALUE`. For example, 100 configurations times 50
				// instances gives 5000, below a run length of 1e18.
				maxevals = maxevals.min(BigInteger.valueOf(Long.MAX_VALUE));

				// Evaluations per configuration never exceed the instance count: 2000 with 50
				// instances becomes 50.
				int N = ((Number) scenario.get("maxEvalsPerConfig")).intValue();
				N = Math.min(N, instances.size());

				configurator.setScenarioValue("SEED", seedNum);
				configurator.setScenarioValue("MAX_CPUTIME", scenario.get("MAX_CPUTIME"));
				configurator.setScenarioValue("MAX_RUNLENGTH", maxevals.longValue());
				configurator.setScenarioValue("maxEvalsPerConfig", N);

				if (!capping)
				{
					configurator.setScenarioValue("capping", 0);
				} else
				{
					configurator.setScenarioValue("capping", 1);
				}

				configurator.setProblemInstance(pilsInst);
				// Uses the scenario's `stopOnTies` when present, otherwise the scenario-space
				// default.
				if (scenario.containsKey("stopOnTies"))
				{
					configurator.setScenarioValue("stopOnTies", scenario.get("stopOnTies"));
				} else
				{
					configurator.setScenarioValue("stopOnTies", DFLT_SCEN_SPACE.getDefaultValue("stopOnTies"));
				}

				// Prints the full ParamILS command line to standard output before returning.
				System.out.println(((ExternalAlgorithmImplementation) configurator.getImplementation())
						.getCommandString(configurator.getAlgorithmRunRequest()));

				// The request is taken only after every scenario value and the problem instance
				// are set, still under the lock.
				return configurator.getAlgorithmRunRequest();
			}
		}

		/**
		 * Formats `Result for ParamILS: STATUS, runtime, runlength, quality, seed` for the wrapper
		 * to hand back to ParamILS.
		 */
		@Override
		protected String getConfiguratorSpecificResultString(AlgorithmRun run, String instance, long seed,
				double runtimeCutoff, long runlengthCutoff)
		{
			Evaluation metEval = metricEvaluator.getEvaluation(run);

			Evaluation timeEval = timeEvaluator.getEvaluation(run);

			StringBuffer result = new StringBuffer();
			result.append("Result for ParamILS: ");

			// A crash outranks a timeout: `CRASHED` for unexpected errors, `TIMEOUT` when the
			// metric is uncertain, otherwise `SAT`.
			if (AlgorithmRun.RunStatus.finishedWithUnexpectedError(run.getStatus()))
			{
				result.append("CRASHED, ");
			} else if (metEval.getCertainty() != Evaluation.Certainty.CERTAIN)
			{
				result.append("TIMEOUT, ");
			} else
			{
				result.append("SAT, ");
			}

			// All distributions with all normalization strategies should yield
			// a cputime value
			double runtime;
			try
			{
				// Runtime is the `MAX_CPUTIME` cap value of the time evaluation; when that value
				// is missing, HAL's measured CPU time is used instead.
				runtime = Evaluation.getCapValue(timeEval, "MAX_CPUTIME").doubleValue();
			} catch (NoSuchElementException e)
			{
				// Fall back to actual runtime.
				log.log(Level.WARNING, "Evaluator " + timeEvaluator + " failed to determine runtime for run " + run
						+ "; using HAL-measured CPU time", e);
				// could be unmapped output
				runtime = run.getMeasuredCpuTime();
			}
			result.append(runtime);
			result.append(", ");
			Number d = null;
			if (run.hasOutputVariable("RUNLENGTH"))
			{
				//This is just what the algorithm executor has reported.
				d = (Number) run.getLastOutputValueOnly("RUNLENGTH");
			}
			// Without a reported `RUNLENGTH`, the requested runlength cutoff is sent.
			result.append(d == null ? runlengthCutoff : d);

			result.append(", ");

			// Quality starts as the metric evaluation's value; for runtime objectives, a reported
			// `SOLUTION_QUALITY` replaces it.
			d = metEval.getValue();

			// if measuring run_obj=qual, the evaluation value is used;
			// otherwise the quality the algorithm reported is used, if any.
			if (objective != "qual" && run.hasOutputVariable("SOLUTION_QUALITY"))
			{
				d = (Number) run.getLastOutputValueOnly("SOLUTION_QUALITY");
			}

			// Without any value, fall back to the runtime.
			d = (d == null ? runtime : d);

			result.append(d);
			result.append(", ");
			result.append(seed);

			System.err.println(result);

			return result.toString();
		}

		/**
		 * Visitor state kept across calls: the number of incumbent outputs already handled and the
		 * last incumbent text parsed.
		 */
		private volatile int lastOutputSize = 0;
		private volatile String lastReport = "";

		/**
		 * On class load, copies the ParamILS Ruby scripts named in the loop into `native/paramils`
		 * under the reference point, which is the relative path in the callstring. Files that
		 * already exist are kept, and a copy error counts only if the file is still missing, since
		 * another process may be extracting too.
		 */
		static
		{
			try
			{
				File basedir = new File(Global.getReferencePoint(), "native/paramils");
				try
				{
					FileUtils.forceMkdir(basedir);
				} catch (IOException e)
				{
					if (!basedir.exists())
						throw e;
				}
				for (String s : new String[] { "algo_specifics.rb", "global_helper.rb", "param_ils_2_3_run.rb",
						"param_reader.rb", "stats_ils.rb" })
				{

					File target = new File(basedir, s);
					if (!target.exists())
					{
						try
						{
							Misc.copyResourceToFile("/paramils/" + s, target);
						} catch (IOException e)
						{
							// In case we're racing and an error occurs
							// due to partial update
							if (!target.exists())
								throw e;
						}
					}
				}
			} catch (IOException e)
			{
				throw new RuntimeException("Error extracting ParamILS files", e);
			}

		}

		/**
		 * Registers a synchronized visitor on the ParamILS run, so incumbent outputs are handled
		 * one visit at a time.
		 */
		protected void reportConfiguratorRun(AlgorithmRun r)
		{
			AlgorithmRun.AlgorithmRunVisitor outputVisitor = new AlgorithmRun.AlgorithmRunVisitor()
			{
				@Override
				public synchronized void visit(AlgorithmRun r)
				{
					ParameterSetting incumbent = null;

					AlgorithmOutputValueTrajectory ireports = r.getOutput("incumbentConfiguration");
					if (ireports == null)
					{
						log.warning("Recieved parse request but no incumbents reported");
						return;
					}

					// Only handle output that has not been seen yet
					int newsize = ireports.size();
					// Visits that bring no new incumbent outputs return without publishing
					// anything.
					if (newsize <= lastOutputSize)
						return;

					lastOutputSize = newsize;

					Map<String, Object> toupdate = new HashMap<String, Object>();
					Object incumbentReport = ireports.getLast().getValue();
					Object incumbentTime = r.getLastOutputValueOnly("incumbentTime");
					Object incumbentQuality = r.getLastOutputValueOnly("incumbentQuality");
					Object incumbentRun = r.getLastOutputValueOnly("incumbentRuns");
					Object incumbentCutoff = r.getLastOutputValueOnly("incumbentCutoff");

					// Configuration text is parsed only when it differs from the last one.
					// `DESIGN` changes just then, while time, quality, runs and cutoff are
					// republished on every new output.
					if (incumbentReport != null && !incumbentReport.equals(lastReport))
					{
						incumbent = parseIncumbent((String) incumbentReport);
						lastReport = (String) incumbentReport;
						// Locks `target` because `getTargetRunRequest` changes it too. When
						// `target` is a `TransformedAlgorithm`, `DESIGN` comes from its core.
						synchronized (target)
						{
							target.updateConfiguration(incumbent);
							ParameterizedAlgorithm trg = target;
							if (trg instanceof TransformedAlgorithm)
								trg = ((TransformedAlgorithm) trg).getCore();

							toupdate
									.put("DESIGN", trg.getParameterlessAlgorithm());
						}

					}

					toupdate.put("incumbentTime", incumbentTime);
					toupdate.put("SOLUTION_QUALITY", incumbentQuality);
					toupdate.put("RUNLENGTH", incumbentRun);
					toupdate.put("incumbentCutoff", incumbentCutoff);

					updateOutput(toupdate);

				}
			};
			r.registerOutputVisitor(outputVisitor);

		}

		/**
		 * Starts from the space defaults and overwrites each `name=value` pair, with the value
		 * unescaped and cast by its domain. For example, `a=1, b=x_HalPilsSpace_y` sets `a` to 1
		 * and `b` to `x y`. Text left after the last pair throws. The result passes through
		 * `reduceSetting`, and a null or empty report returns null.
		 */
		private ParameterSetting parseIncumbent(String incumbentReport)
		{
			ParameterSpace cspace = target.getConfigurationSpace();
			if (incumbentReport != null && incumbentReport.length() != 0)
			{
				Matcher m = INCUMBENT_PARSER.matcher(incumbentReport);
				ParameterSettingBuilder newconfig = new ParameterSettingBuilder(cspace.getDefaults());
				int end = 0;
				while (m.find())
				{
					String var = m.group(1);
					Object val = cspace.get(var).cast(unescapeSpace(m.group(2)));
					newconfig.put(var, val);
					end = m.end();
				}

				if (incumbentReport.substring(end).trim()
						.length() > 0)
				{
					throw new RuntimeException("Incomplete incumbent report: "
							+ incumbentReport);
				}

				return cspace.reduceSetting(newconfig, true).build();
			}
			return null;
		}
	}

	/**
	 * Captures a name with no `=` or whitespace, then a value with no comma or whitespace; any
	 * leading whitespace is skipped.
	 */
	private static final Pattern INCUMBENT_PARSER = Pattern.compile("\\s*([^=\\s]+)=([^,\\s]+)");

	/**
	 * Because the result is a set, inherited sets that differ only by `_meta` merge: `{x}` and
	 * `{x,_meta}` both become one `{x,_meta}`.
	 */
	@Override
	public Set<Set<String>> getRequiredTags()
	{
		// Each inherited requirement set also requires "_meta"; the inherited sets are left as
		// they are.
		Set<Set<String>> tags = super.getRequiredTags();
		Set<String> moreTags = new TreeSet<String>();
		moreTags.addAll(Misc.asSet("_meta"));
		Set<Set<String>> out = new HashSet<Set<String>>();
		for (Set<String> t : tags)
		{
			Set<String> all = new TreeSet<String>(t);
			all.addAll(moreTags);
			out.add(all);
		}
		return out;
	}
}
