package ca.ubc.cs.beta.racing.statistics;

import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import jsc.correlation.SpearmanCorrelation;
import jsc.datastructures.MatchedData;
import jsc.datastructures.PairedData;
import jsc.distributions.StudentsT;
import jsc.independentsamples.MannWhitneyTest;
import jsc.onesample.WilcoxonTest;
import jsc.relatedsamples.FriedmanTest;
import jsc.tests.H1;
import jsc.tests.SignificanceTest;

/**
 * Singleton implementation backed by the JSC library. Permutation tests and bootstrap confidence
 * intervals are not supported and throw.
 */
public final class JscStatistics extends Statistics {
  private static final JscStatistics inst = new JscStatistics();  
  private JscStatistics() {}
  
  public static JscStatistics getInstance() {
    return inst;
  }
  
  /**
   * Performs the non-parametric Friedman test with the null hypothesis that the
   * elements in each group have identical sampling distributions. The test is
   * similar to the parametric analysis of variance (ANOVA) F test.
   * 
   * @param data multiple samples; samples placed side-by-side. Elements in the
	 * first column are presumed to be paired with corresponding elements in the
	 * other columns.
   * @return test result object containing p-value and test statistic, and the ranks
   */
  
  public Pair<TestResult,double[][]> friedmanTestWithRanks(double[][] data) {
  	if (data == null) {
  		throw new IllegalArgumentException("Must provide data");
  	}
  	
  	FriedmanTest test = null;
  	try {
  		test = new FriedmanTest(new MatchedData(data));
  	} catch (IllegalArgumentException t1) {
  		throw new IllegalArgumentException("Error in JSC doign Freiedman test for: " + Arrays.deepToString(data) + " trying the chi-squared approximation instead.", t1);
  	}
  	// The test is built a second time with arguments 0 and false, and this second object replaces
  	// the first. Its p-value, statistic and ranks are what get returned. A failure on the first
  	// build still throws before this point.
  	try {
  		
  		test = new FriedmanTest(new MatchedData(data), 0, false);
  	} catch(IllegalArgumentException t2)
  	{
  		throw new IllegalArgumentException("Error in JSC backup Friedman test using Chi-squared calculation...", t2);
  	}
  
  	
  	try 
  	{
  		TestResult ret = new TestResult();
      // The p-value is clamped to [0, 1], so a library value outside that range reaches callers as
      // 0 or 1.
      ret.setP(Math.max(0,Math.min(1,test.getSP())));
      ret.setStatistic(test.getTestStatistic());
           
       // Ranks come from the same test object as the returned p-value.
       MatchedData rankData = test.getRanks();
       double [][] ranks = rankData.getData();
       
     
      return new Pair<TestResult, double[][]>(ret,ranks);
  	} catch (Exception e)
  	{
  		// Any failure while reading results becomes an IllegalArgumentException, so callers handle
  		// one exception type.
  		throw new IllegalArgumentException("Error in JSC doing Friedman test post-processing." ,e);
  		
  	}
  } 
  
  /**
   * Performs the non-parametric Friedman test with the null hypothesis that the
   * elements in each group have identical sampling distributions. The test is
   * similar to a parametric analysis of variance (ANOVA) F test.
   * 
   * @param data multiple samples; samples placed side-by-side. Elements in the
	 * first column are presumed to be paired with corresponding elements in the
	 * other columns.
   * @return test result object containing p-value and test statistic
   */
  
  public TestResult friedmanTest(double[][] data) {
  	if (data == null) {
  		throw new IllegalArgumentException("Must provide data");
  	}
  	
  	FriedmanTest test = null;
  	try {
  		// Only the default construction is used here. friedmanTestWithRanks instead returns the
  		// result of the (0, false) construction.
  		test = new FriedmanTest(new MatchedData(data));
      TestResult ret = new TestResult();
      ret.setP(Math.max(0,Math.min(1,test.getSP())));
      ret.setStatistic(test.getTestStatistic());
      return ret;
  	} catch (IllegalArgumentException t) {
  		throw new IllegalArgumentException("Error in JSC doign Freiedman test for: " + Arrays.deepToString(data), t);
  	}
  }
  
  
  /**
   * Perform the non-parametric Spearman's rank correlation test for a monotonic
	 * (not necessarily linear) relationship between x and y.
   * 
   * @param x data on X axis
   * @param y data on Y axis
   * @param alternative whether the relationship is one-sided
   * @return test result object containing p-value and test statistic
   */
  public TestResult spearmanTest(double[] x, double[] y, Alternative alternative) {
    // Only null and a length mismatch are rejected. Empty arrays are passed on to the library.
    if (x == null || y == null || x.length != y.length) {
      throw new IllegalArgumentException("x and y must be equal-length lists");
    }
    
		if(alternative == null)
		{
			alternative = Alternative.TWO_SIDED;
		}
    // TWO_SIDED maps to NOT_EQUAL, LESS to LESS_THAN, and GREATER to GREATER_THAN.
    H1 alt = (alternative == null || alternative == Alternative.TWO_SIDED) ?
        H1.NOT_EQUAL :
        alternative == Alternative.LESS ?
        H1.LESS_THAN :
        H1.GREATER_THAN;
    
    PairedData data = new PairedData(x, y);
    SpearmanCorrelation out = new SpearmanCorrelation(data, alt);
    
    TestResult ret = new TestResult();
    ret.setP(Math.max(0,Math.min(out.getSP(),1)));
    ret.setStatistic(out.getTestStatistic());
    return ret;
    
  }
  
  
  /**
   * The Wilcoxon signed rank test tests the null hypothesis that two related
   * paired samples come from the same distribution. Unlike in the <i>t</i>-test
   * version, no assumption is made about the underlying distribution.
   * Unpaired samples are handled with a Mann-Whitney test.
   * 
   * @param x numerical data
   * @param y numerical data or <code>null</code>
   * @param mu
   * @param alternative
   * @param paired
   * @return test result object containing p-value and test statistic
   */
  public TestResult wilcoxonTest(double[] x, double[] y, Double mu,
      Alternative alternative, Boolean paired) {
    SignificanceTest out = null;
    // When not given, paired is true only if both arrays are non-null and of equal length.
    paired = (paired == null) ? getPaired(x, y) : paired;
    // Runs before any other check, so a null x throws NullPointerException here.
    boolean normal = getNormal(x, y, paired);
    
    if (alternative != null && 
        alternative != Alternative.GREATER &&
        alternative != Alternative.LESS &&
        alternative != Alternative.TWO_SIDED) {
      throw new IllegalArgumentException(
          "Unrecognized alternative; use Statistics.GREATER, Statistics.LESS, or Statistics.TWO_SIDED");
    }
    if (mu == null) {
      mu = 0.;
    }
    if (alternative == null) {
    	alternative = Alternative.TWO_SIDED;
    }
    H1 alt = (alternative == null || alternative == Alternative.TWO_SIDED) ?
        H1.NOT_EQUAL :
        alternative == Alternative.LESS ?
        H1.LESS_THAN :
        H1.GREATER_THAN;
        
		// With no y, a one-sample signed-rank test of x against mu is run.
		if (y == null)
			out = new WilcoxonTest(x, mu, alt, 0.0, true, normal);
		else if (Boolean.FALSE.equals(paired) || x.length != y.length) 
		{
			if(y == null || (x.length == y.length && (paired == null || paired)))
			{
				throw new IllegalArgumentException("Can't seem to run your request");
			}
			
			// Both two-sample branches accept only mu = 0, because the library calls always
			// receive a fixed 0.0 shift.
			if(mu != 0)
			{
				throw new IllegalArgumentException("can't handle nonzero mu in unpaired data jsc mode");
			}
			
			// do mann whitney
			out = new MannWhitneyTest(x, y, alt, 0.0, normal);

		} else {
			if(mu != 0)
			{
				throw new IllegalArgumentException("can't handle nonzero mu in paired data jsc mode");
			}
			PairedData data = new PairedData(x, y);
			// Equal-length paired data gets the paired signed-rank test.
			out = new WilcoxonTest(data, alt, 0.0, true, normal);
		}
    
    TestResult ret = new TestResult();
    ret.setP(Math.max(0,Math.min(out.getSP(),1)));
    ret.setStatistic(out.getTestStatistic());
        
    return ret;
  }
  
  /**
   * Callers should check this first; both permutationTest overloads always throw.
   */
  public boolean isPermutationTestSupported() { return false; }
  public TestResult permutationTest(double[]x, double[]y, Alternative alternative, Boolean exact) {
    throw new UnsupportedOperationException();
  }
  public TestResult permutationTest(double[]x, double[]y, Alternative alternative, PermutationTestMethod method) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * An empty set signals that bootstrapCI is unavailable; it always throws.
   */
  public Set<String> getSupportedBootstrapCISemantics() {
    return Collections.emptySet();
  }
  
  public ConfidenceIntervals bootstrapCI(double[] data, int reps,
      double confidenceLevel, Set<String> semantics) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Inverse CDF at p; for example, p = 0.975 with 10 degrees of freedom gives about 2.228. A new
   * distribution object is built on every call.
   */
  public double studentTQuantile(double p, double dof) {
    StudentsT distribution = new StudentsT(dof);
    return distribution.inverseCdf(p);
  }
}
