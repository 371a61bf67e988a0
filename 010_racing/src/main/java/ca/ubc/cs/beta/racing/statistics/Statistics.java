package ca.ubc.cs.beta.racing.statistics;

import ca.ubc.cs.beta.hal.utils.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for statistics backends. List-based wrappers copy into arrays and delegate to the abstract
 * array-based tests. Shared helpers decide pairing and whether the normal approximation is used.
 */
public abstract class Statistics {
  /**
   * Summary selector codes. Mean and standard deviation take negative values, and percentiles use
   * 0 to 100, so MIN, MEDIAN and MAX equal PERCENTILE(0), PERCENTILE(50) and PERCENTILE(100).
   */
  public static final int MEAN = -1;
  public static final int MEDIAN = 50;
  public static final int STDEV = -2;
  public static final int MIN = 0;
  public static final int MAX = 100;
  
  /**
   * Returns pct unchanged with no range check; for example, PERCENTILE(50) == MEDIAN.
   */
  public static final int PERCENTILE(int pct) {
    return pct;
  }
  
  public enum Alternative {
    TWO_SIDED, GREATER, LESS;
  }

  public enum PermutationTestMethod {
    PCLT,
    EXACT_NETWORK,
    EXACT_MONTE_CARLO,
    EXACT_COMPLETE_ENUMERATION;
  }
  
  /**
   * The Wilcoxon signed rank test tests the null hypothesis that two related
   * paired samples come from the same distribution. Unlike in the <i>t</i>-test
   * version, no assumption is made about the underlying distribution.
   * 
   * @param x numerical data
   * @param y numerical data or <code>null</code>
   * @param mu the value specified in the null hypothesis (defaults to 0)
   * @param alternative the alternative hypothesis (defaults to two-sided)
   * @param paired if <code>true</code> assume paired data (defaults to <code>false</code>
   * if x and y are not the same length, and <code>true</code> otherwise)
   * @return test result object containing p-value and test statistic
   */
  public abstract TestResult wilcoxonTest(double[] x, double[] y, Double mu,
      Alternative alternative, Boolean paired);

  /**
   * Wrapper around {@link #wilcoxonTest(double[], double[], Double, Alternative, Boolean)} 
   * that takes java collections instead of primitive arrays.
   */
  public TestResult wilcoxonTest(List<Double> listA, List<Double> listB, Double mu,
      Alternative alternative, Boolean paired) {
    if (listA == null) {
      throw new IllegalArgumentException("listA cannot be null");
    } else {
      // Each element is unboxed, so a null element throws NullPointerException.
      double[] x = new double[listA.size()];
      double[] y = null;
      for (int i = 0; i < listA.size(); i++) {
        x[i] = listA.get(i);
      }
      // A null listB leaves y null, which selects the one-sample test.
      if (listB != null) {
        y = new double[listB.size()];
        for (int i = 0; i < listB.size(); i++) {
          y[i] = listB.get(i);
        }
      }
      
      return wilcoxonTest(x, y, mu, alternative, paired);
    }
  }

  
  /**
   * Perform the non-parametric Spearman's rank correlation test for a monotonic
   * (but not necessarily linear) relationship between x and y
   * 
   * @param x data on X axis
   * @param y data on Y axis
   * @param alternative
   * @return test result object containing p-value and test statistic
   */
  public abstract TestResult spearmanTest(double[] x, double[] y, Alternative alternative);

  /**
   * Wrapper around {@link #spearmanTest(double[], double[], Alternative)} 
   * that takes java collections instead of primitive arrays.
   */
  public TestResult spearmanTest(List<Double> listA, List<Double> listB, Alternative alternative) {
    // Both lists are required. Equal length is checked by the array form.
    if (listA == null || listB == null) {
      throw new IllegalArgumentException("listA and listB cannot be null");
    } else {
      double[] x = new double[listA.size()];
      double[] y = null;
      for (int i = 0; i < listA.size(); i++) {
        x[i] = listA.get(i);
      }
      if (listB != null) {
        y = new double[listB.size()];
        for (int i = 0; i < listB.size(); i++) {
          y[i] = listB.get(i);
        }
      }
      
      return spearmanTest(x, y, alternative);
    }
  }

  /**
   * Performs the non-parametric Friedman test with the null hypothesis that the
   * elements in each group have identical sampling distributions. The test is
   * similar to a parametric analysis of variance (ANOVA) F test.
   * 
   * @param x multiple samples; samples placed side-by-side. Elements in the
	 * first column are presumed to be paired with corresponding elements in the
	 * other columns.
   * @return test result object containing p-value and test statistic.
   */
  public abstract TestResult friedmanTest(double[][] x);

	/**
   * Performs the non-parametric Friedman test with the null hypothesis that the
   * elements in each group have identical sampling distributions. The test is
   * similar to a parametric analysis of variance (ANOVA) F test.
   * 
   * @param x multiple samples; samples placed side-by-side. Elements in the
	 * first column are presumed to be paired with corresponding elements in the
	 * other columns.
   * @return test result object containing p-value and test statistic and ranks for each element.
   */
  public abstract Pair<TestResult, double[][]> friedmanTestWithRanks(double[][] x);
  
  /**
   * Wrapper around {@link #friedmanTest(double[][])} that takes java
   * collections instead of primitive arrays.
   */
  public TestResult friedmanTest(List<List<Double>> lists) {
  	// Goes through friedmanTestWithRanks rather than friedmanTest(double[][]), so the result
  	// follows that method's path; the ranks are dropped.
  	Pair<TestResult,double[][]> result = friedmanTestWithRanks(lists);
  	return result.first();
  }
  
  public Pair<TestResult, double[][]> friedmanTestWithRanks(List<List<Double>> lists) {
    // Each list is one treatment, and at least two are required. A null outer list throws
    // NullPointerException.
    if (lists.size() < 2) {
      throw new IllegalArgumentException("Must have at least 2 paired samples");
    }
    for (int i = 1; i < lists.size(); i++) {
      if (lists.get(i).size() != lists.get(0).size()) {
        throw new IllegalArgumentException("all data sets must be the same length");
      }
    }
    // Transposes so each list becomes a column and each index a row. For example, 3 lists of 5
    // values give a 5x3 array with data[j][i] = lists.get(i).get(j).
    double[][] data = new double[lists.get(0).size()][lists.size()];
    for (int i = 0; i < lists.size(); i++) {
    	List<Double> l = lists.get(i);
      for (int j = 0; j < l.size(); j++) {
        data[j][i] = l.get(j);
      }
    }
    // Prints a trace line to stdout on every call.
    System.out.println(getClass() + " : calling friedmanTest()");
    return friedmanTestWithRanks(data);
  }
  
  /**
   * Test whether a Wilcoxon test would be appropriate (normality assumption not
	 * violated), per the heuristic rule of thumb that it is not if the
	 * individual sample size is less than 50.
   * @param x
   * @param y
   * @param paired
   * @return true if the normal approximation is okay or false otherwise
   */
  protected boolean getNormal(double[] x, double[] y, boolean paired) {
    // The result is true exactly when x or y holds 50 or more values. Below that, the
    // distinct-value counts cannot reach 50, so every branch returns false.
    if (x.length < 50 && (y == null || y.length < 50)) {
      HashSet<Double> xset = new HashSet<Double>();
      HashSet<Double> yset = new HashSet<Double>();
      if (y == null) {
        for (double d : x) {
          xset.add(d);
        }
        if (xset.size() < 50) {
          return false;
        }
      } else if (paired) {
        for (int i = 0; i < x.length; i++) {
          // Uses per-index differences, so y must be at least as long as x here.
          xset.add(x[i] - y[i]);
        }
        if (xset.size() < 50) {
          return false;
        }
      } else {
        for (double d : x) {
          xset.add(d);
        }
        for (double d : y) {
          yset.add(d);
        }
        if (yset.size() < 50 && xset.size() < 50) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Test whether a set of observations are paired
   * @param x
   * @param y
   * @return true if the data sets are not null and are of equal length
   */
  protected boolean getPaired(double[] x, double[] y) {
    // A null array counts as unpaired.
    if (x == null || y == null || x.length != y.length) {
      return false;
    } else {
      return true;
    }
  }
  
  
  
  /**
   * Determines if you can run permutation tests
   */
  public abstract boolean isPermutationTestSupported();
  
  /**
   * Performs a permutation test on the data in x and y.
   * @param x
   * @param y
   * @param alternative
   * @param exact
   */
  public abstract TestResult permutationTest(double[]x, double[]y, Alternative alternative, Boolean exact);
  
  public abstract TestResult permutationTest(double[]x, double[]y, Alternative alternative, PermutationTestMethod method);
  
  /**
   * An empty set means bootstrapCI cannot be used, as in JscStatistics.
   */
  public abstract Set<String> getSupportedBootstrapCISemantics();

  public abstract ConfidenceIntervals bootstrapCI(double[] data, int reps, double confidenceLevel, Set<String> semantics);
  
  /**
   * Calculate the one-tailed Student's <i>t</i> quantile
   * @param p the quantile (i.e. 0.95 for 95%)
   * @param dof the degrees of freedom
   * @return
   */
  public abstract double studentTQuantile(double p, double dof);
}
