/*
 * Races a list of parameter configurations against each other over a fixed, seeded sequence of
 * instance-seed pairs, one pair per round, and picks a single winner. In each round, doRace
 * submits one run per surviving candidate to the evaluator and blocks until the callback has
 * stored every objective value in that round's map. Once enough rounds have passed, it runs a
 * Friedman test over all rounds so far and drops candidates whose rank sums differ significantly
 * from the best. The race stops when one candidate remains or the rounds run out, and the winner
 * and its mean objective are returned in an FRaceResult; setEventManager must be called before
 * doRace, which flushes the manager at the end.
 */
package ca.ubc.cs.beta.racing;

import ca.ubc.cs.beta.aeatk.algorithmexecutionconfiguration.AlgorithmExecutionConfiguration;
import ca.ubc.cs.beta.aeatk.algorithmrunconfiguration.AlgorithmRunConfiguration;
import ca.ubc.cs.beta.aeatk.algorithmrunresult.AlgorithmRunResult;
import ca.ubc.cs.beta.aeatk.eventsystem.EventManager;
import ca.ubc.cs.beta.aeatk.misc.associatedvalue.Pair;
import ca.ubc.cs.beta.aeatk.objectives.RunObjective;
import ca.ubc.cs.beta.aeatk.parameterconfigurationspace.ParameterConfiguration;
import ca.ubc.cs.beta.aeatk.probleminstance.ProblemInstance;
import ca.ubc.cs.beta.aeatk.probleminstance.ProblemInstanceSeedPair;
import ca.ubc.cs.beta.aeatk.probleminstance.seedgenerator.InstanceSeedGenerator;
import ca.ubc.cs.beta.aeatk.targetalgorithmevaluator.TargetAlgorithmEvaluator;
import ca.ubc.cs.beta.aeatk.targetalgorithmevaluator.TargetAlgorithmEvaluatorCallback;
import ca.ubc.cs.beta.aeatk.targetalgorithmevaluator.WaitableTAECallback;
import ca.ubc.cs.beta.racing.statistics.JscStatistics;
import ca.ubc.cs.beta.racing.statistics.Statistics;
import ca.ubc.cs.beta.racing.statistics.TestResult;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of F-Race.
 */
public class FRace {

	private static Logger log = LoggerFactory.getLogger(FRace.class);

	/**
	 * Stays null until setEventManager is called, and doRace dereferences it unconditionally
	 * before returning.
	 */
	private EventManager eventManager;

	public void setEventManager(EventManager eventManager) 
	{
		this.eventManager = eventManager;
	}

	/**
	 * Lower objective values count as better throughout, both in rank sums and in the final mean.
	 * At least one candidate is required, since the final branch reads index 0 of the surviving
	 * list.
	 */
	public FRaceResult doRace(final TargetAlgorithmEvaluator taEvaluator, final AlgorithmExecutionConfiguration execConfig, List<ParameterConfiguration> allCandidates, List<ProblemInstance> instances, InstanceSeedGenerator instanceSeedGenerator, FRaceOptions options)
	{
		double cutoffLength =  options.cutoffTime;
		// A value of -1 means one round per instance, for example 10 rounds for 10 instances,
		// though draws are with replacement, so not every instance is necessarily used.
		final int maxRounds = (options.maximumRacingRounds != -1) ? options.maximumRacingRounds : instances.size();
		final int roundsBeforeFirstElimination = options.racingRoundsBeforeFirstElimination;
		final RunObjective runObjective = options.runObj;
		
		Statistics statistics = JscStatistics.getInstance();

		/* Preparing predetermined list of instance seed pairs */
		Random r = new Random(options.seed);
		// The pairs are drawn from a Random seeded with options.seed over this ordered list, so
		// the same seed and order give the same sequence of rounds.
		List<ProblemInstance> instanceSet = instanceSeedGenerator.getProblemInstanceOrder(instances);

		List<ProblemInstanceSeedPair> instanceSeedPairs = new ArrayList<>(maxRounds);
		for (int i=0; i < maxRounds; i++)
		{
			/* Taking instances in a random order, rather than just n copies of each */
			/* One consequence of this is that some instances may be used twice, and other never.*/
			int instanceKey = r.nextInt(instanceSet.size());
			ProblemInstance instance = instanceSet.get(instanceKey);
			instanceSeedPairs.add(new ProblemInstanceSeedPair(instance, instanceSeedGenerator
				.getNextSeed(instance)));
		}

		log.info("Performing F-Race over {} configurations", allCandidates.size());

		for (ParameterConfiguration config : allCandidates)
		{
			log.info("\t{} : {}", config.hashCode(), config.getFormattedParameterString(ParameterConfiguration.ParameterStringFormat.NODB_SYNTAX));
		}


		/* Keeps track of candidate perf. at each round. List index is the round number */
		List<ConcurrentMap<ParameterConfiguration, Double>> allRoundsResultCache = new ArrayList<>();

		List<ParameterConfiguration> candidates = new ArrayList<>(allCandidates);

		int round = 1;
		// The race ends early as soon as elimination leaves a single candidate.
		while (candidates.size() > 1 && round <= maxRounds)
		{

			/* For the current round */

			final int _round = round; /* Necessary to pass into the callback, which only allows final arguments to enclosing scope */
			
			// Written from evaluator callback threads and read on this thread after
			// waitForCompletion, which is why a concurrent map is used; it is keyed by
			// configuration, so equal configurations share one entry.
			ConcurrentMap<ParameterConfiguration, Double> currentRoundResults = new ConcurrentHashMap<>();
			/* Holds performance for each candidate in the current round */
			allRoundsResultCache.add(_round-1, currentRoundResults);

			/* Exception container, from callback */
			final AtomicReference<RuntimeException> exception = new AtomicReference<>();
			
			/* Callback */
			WaitableTAECallback cb = new WaitableTAECallback(new TargetAlgorithmEvaluatorCallback() {
	
				// Maps each run back to its candidate through the run's own configuration, so the
				// order in which results arrive does not matter.
				@Override
				public void onSuccess(List<AlgorithmRunResult> runs) {
					for (AlgorithmRunResult run : runs) {
						ParameterConfiguration config = run.getAlgorithmRunConfiguration().getParameterConfiguration();
						double result = runObjective.getObjective(run);
						    
						currentRoundResults.put(config, result);
						    
						    log.warn("Round {}: \tCandidate {} had performance {} and result string [{}].", _round, run.toString(), result, run.getResultLine());
					}
				}

				@Override
				public void onFailure(RuntimeException e) {
					
					log.warn("Round {}: \t.onFailure() triggered in callback. Exception was: {}", _round, e.getMessage());
					
					// Only the stored exception is kept; it is rethrown on the calling thread
					// after waiting, so a failed round aborts the whole race.
					exception.set(e);
				}
			});
			
			/* Prepare the list of RunConfigs to evaluate */
			
			/* For this round's instance seed */
			ProblemInstanceSeedPair roundInstanceSeed = instanceSeedPairs.get(round-1);
			
			List<AlgorithmRunConfiguration> runs = new ArrayList<>();
			/* For each candidate */
			for (int i=0; i < candidates.size(); i++) {
				// Every surviving candidate runs on the same instance and seed in a round, so each
				// round forms one block of the Friedman test.
				AlgorithmRunConfiguration rc = new AlgorithmRunConfiguration(roundInstanceSeed, cutoffLength, candidates.get(i), execConfig);
				runs.add(rc);
			}

			log.warn("Round {}: About to call evaluateRunsAsync() with {} runs",_round, runs.size());
			
			/* Submit the runs to be evaluated. */
			taEvaluator.evaluateRunsAsync(runs, cb);
			
			/* Wait for all runs to complete */
			cb.waitForCompletion();
			if (exception.get() != null) {
				throw exception.get();
			}

			log.warn("Round {}: Runs completed. CurrentRoundResults has {} results.",_round, currentRoundResults.size());
			

			// From this round on, an elimination test runs every round, using the results of all
			// rounds played so far, not just the latest one.
			if (round >= roundsBeforeFirstElimination) {

				log.info("Round {}: Preparing blocks for the friedman test call.", _round);

				NumberFormat f = NumberFormat.getNumberInstance();
				f.setMaximumFractionDigits(3);
				f.setMinimumFractionDigits(3);

				/* One block per candidate, holding its performance in each round */
				List<List<Double>> blocks = new ArrayList<>(candidates.size());
				// The nested loop reads every round's map in order, so candidateResults index j
				// holds round j+1.
				for (int i = 0; i < candidates.size(); i++) {
					StringBuffer buf = new StringBuffer();

					/* Contains performance for each round for the current candidate config */
					ArrayList<Double> candidateResults = new ArrayList<>(allRoundsResultCache.size());

					for (int j = 0; j < allRoundsResultCache.size(); j++) {
						ConcurrentMap<ParameterConfiguration, Double> results = allRoundsResultCache.get(j);

						ParameterConfiguration cand = candidates.get(i);
						Double performance = results.get(cand);
						candidateResults.add(j, performance);
						buf.append(f.format(performance)).append(" ");
					}
					log.info("Candidate {}: {}", i, buf.toString());

					blocks.add(i, candidateResults);
				}
				
				log.info("Round {}: Performing F-test",_round);

				// If the test throws, p stays at 1.0 and this round eliminates nothing; because p
				// changes only when the test succeeds, friedmanWithRanks is non-null whenever p <
				// 0.05.
				Pair<TestResult, double[][]> friedmanWithRanks = null;
				TestResult result = null;
				double p = 1.0;
				double test = Double.MAX_VALUE;

				/* The test also yields the ranks used for the pairwise comparisons that follow */
				try
				{
					friedmanWithRanks = statistics.friedmanTestWithRanks(blocks);
					result = friedmanWithRanks.getFirst();
					p = result.getP();
					test = result.getStatistic();
				}
				catch(Exception e)
				{
					log.error("Round {}: Caught exception from the friedman test... {}", _round, e.getMessage());
				}
				
				log.info("Round {}: friedman p value = {}, test statistic = {}", _round, p, test);

				if (p < 0.05) {
					log.info("Round {}: p value was sufficient to reject the null. Proceeding to pairwise eliminations.", _round);
					double[][] ranks = friedmanWithRanks.getSecond();
					// The 0.975 quantile gives a two-sided test at the 5% level, matching the 0.05
					// used for the Friedman test, with (candidates - 1)(rounds - 1) degrees of
					// freedom, as in the denominator below.
					double studentsTquantile = statistics.studentTQuantile(0.975, (candidates.size() - 1) * (allRoundsResultCache.size() - 1));

					int best = -1;
					double bestRank = Double.MAX_VALUE;

					double [] ranksum = new double[candidates.size()];
					/* The following parameters are for calculating T-test */
					double sumRanksSqr = 0;
					
					// The rank table is read as [round][candidate]. The lowest rank sum wins, and
					// the strict comparison keeps the earlier candidate on ties. Example: rounds
					// ranked [1,2,3] and [1,3,2] give sums [2,5,5], best = 0, and sumRanksSqr =
					// 28.
					for (int i = 0; i < candidates.size(); i++) {
						double rsum = 0;
						for (int n = 0; n < allRoundsResultCache.size(); n++) {
							rsum = rsum + ranks[n][i];
							sumRanksSqr = sumRanksSqr + ranks[n][i] * ranks[n][i];
						}
						ranksum[i] = rsum;
						if (rsum < bestRank) {
							best = i;
							bestRank = rsum;
						}
					}
					List<ParameterConfiguration> toEliminate = new ArrayList<ParameterConfiguration>();

					// With exactly two candidates and a significant test, the candidate with the
					// larger rank sum is removed outright, without a pairwise test.
					if (candidates.size() != 2) {
						log.info("Round {}: Best candidate by rank sum is {} with sum {}. Comparing to all others.", _round, best, bestRank);
						
						double m = candidates.size();
						double k = allRoundsResultCache.size();
						// Continuing the example with m = 3, k = 2 and a statistic of 3: x = 1 -
						// 3/4 = 0.25, numerator = 2·2·0.25·(28 - 24) = 4, denominator = 2,
						// discriminantT ≈ 1.414. Candidate 1 then gets t = |5 - 2|/1.414 ≈ 2.12,
						// which is below the 0.975 quantile for 2 degrees of freedom (≈ 4.30), so
						// it survives.
						double x = 1 - test / (k * (m - 1));
						double numerator = 2 * k * x * (sumRanksSqr - ((k * m * ((m + 1) * (m + 1))) / 4));
						double denominator = (k - 1) * (m - 1);
						double discriminantT = Math.sqrt(numerator / denominator);
						for (int j = 0; j < candidates.size(); j++) {
							if (j != best) {
								double t = Math.abs(ranksum[j] - bestRank) / (discriminantT);
								log.info("Round {}: Comparing to candidate {}: {} vs {}: {} vs {}", _round, j, bestRank, ranksum[j], t, studentsTquantile);
								if (t > studentsTquantile) {

									log.info("Round {}: Adding candidate {} to the elimination list.", _round, j);
									
									toEliminate.add(candidates.get(j));
								}
							}
						}
					} else {
						// best is 0 or 1 here, so 1 - best is the other index.
						int candToEliminate = (1 - best);

						toEliminate.add(candidates.get(candToEliminate));
						
						log.info("Round {}: Best candidate by rank sum is {} with sum {}. Eliminating the only other remaining candidate: {}.", _round, best, bestRank, candToEliminate);
					}

					log.info("Round {}: Eliminating {} candidates in round {}", _round, toEliminate.size(), round);
					
					// Removal happens after all comparisons so that candidate indices stay aligned
					// with ranksum during the loop; remove deletes the first equal entry.
					for (ParameterConfiguration alg : toEliminate) {
						candidates.remove(alg);
					}
					
					log.info("Round {}: {} remaining candidates...", _round, candidates.size());
					
				}
			}


			round++;
		}

		ParameterConfiguration winner = null;
		double quality = -1;
		
		
		/* If we have more than 1 candidate remaining, use the candidate with the lowest mean performance */
		if (candidates.size() > 1) {

			log.info("{} candidates remained after finishing the race. Choosing a winner based on mean performance.", candidates.size());

			double bestMean = Double.MAX_VALUE;
			ParameterConfiguration bestCandidate = null;

			for (ParameterConfiguration cand : candidates)
			{
				quality = 0;
				for (int j = 0; j < allRoundsResultCache.size(); j++) 
				{
					/* Contains performance for each round for the current candidate config */
					ConcurrentMap<ParameterConfiguration, Double> results = allRoundsResultCache.get(j);
					quality += results.get(cand);
				}

				quality = quality / allRoundsResultCache.size();

				// Strict comparison keeps the earlier candidate when means tie.
				if (quality < bestMean) 
				{
					bestMean = quality;
					bestCandidate = cand;
				}
			}
			// quality ends as the winner's mean objective, so the -1 default never reaches the
			// result in either branch.
			quality = bestMean;
			winner = bestCandidate;
		}
		else {
			// Only one candidate is left here, either by elimination or because only one was
			// passed in, in which case no rounds run.
			winner = candidates.get(0);
			quality = 0;
			
			for (int j = 0; j < allRoundsResultCache.size(); j++) 
			{
				/* Contains performance for each round for the current candidate config */
				ConcurrentMap<ParameterConfiguration, Double> results = allRoundsResultCache.get(j);
				quality += results.get(winner);
			}
			
			quality = quality / allRoundsResultCache.size();
		}
		
		
		/* fill the result object */
		
		FRaceResult res = new FRaceResult();
		res.approximatePerformance = quality;
		res.selectedConfiguration = winner;
		
		eventManager.flush();
		
		return res;
		
		
	}

	/**
	 * An inner, non-static class, so each instance is tied to the FRace that created it; doRace
	 * fills both fields before returning.
	 */
	public class FRaceResult {
		public ParameterConfiguration selectedConfiguration;
		public double approximatePerformance;		
	}
}
