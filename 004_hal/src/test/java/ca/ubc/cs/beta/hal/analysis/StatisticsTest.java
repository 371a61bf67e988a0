package ca.ubc.cs.beta.hal.analysis;

import ca.ubc.cs.beta.racing.statistics.Statistics;
import ca.ubc.cs.beta.racing.statistics.TestResult;

import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link Statistics} implementations.
 * 
 */
public abstract class StatisticsTest 
{
	/**
	 * Set by each subclass constructor before any test runs.
	 */
	protected Statistics s;
	
	/**
	 * Tests for wilcoxonTest compared with R on randomly generated data.
	 */
	@Test
	public void testWilcoxonTest()
	{
		//testing against:
		//x <- c(1.82, 0.50, 1.62, 2.48, 1.68, 1.88, 1.55, 3.06, 1.30) 
		//y <- c(0.878,0.647,0.598, 2.05, 1.060, 1.29, 1.06, 3.14, 1.29)
		//wilcox.test(x,y,alt="two.sided",exact=TRUE,paired=TRUE)
		double[] x = new double[] {1.82, 0.50, 1.62, 2.48, 1.68, 1.88, 1.55, 3.06, 1.30};
		double[] y = new double[]{0.878,0.647,0.598, 2.05, 1.060, 1.29, 1.06, 3.14, 1.29};

		//test the List interface
		LinkedList<Double> xl = new LinkedList<Double>();
		LinkedList<Double> yl = new LinkedList<Double>();
		for(double v : x)
		{
			xl.add(v);
		}
		for(double v : y)
		{
			yl.add(v);
		}

		// Paired two-sided test. Swapping the two samples must leave p unchanged within 1E-5.
		TestResult r1 = s.wilcoxonTest(x, y, null, Statistics.Alternative.TWO_SIDED, true);
		TestResult r2 = s.wilcoxonTest(y, x, null, Statistics.Alternative.TWO_SIDED, true);
		Assert.assertEquals(r1.getP(), r2.getP(), 1E-5);//reversing x and y should have no impact

		//test the List interface with one sided
		r1 = s.wilcoxonTest(x, y, null, Statistics.Alternative.GREATER, true);
		// The List overload must give the same p as the array overload for the same data.
		r2 = s.wilcoxonTest(xl, yl, null, Statistics.Alternative.GREATER, true);
		Assert.assertEquals(r1.getP(), r2.getP(), 1E-5);

		// The differences x-y have two negatives, ranked 2 and 3 by magnitude, so V = 45 - 5 = 40.
		// Exactly 10 of the 2^9 = 512 sign patterns give a negative rank sum of 5 or less, and
		// 10/512 = 0.01953.
		Assert.assertEquals(0.01953, r1.getP(), 1E-5);//from R

		//test the one sample interface
		for(int i=0; i< x.length; i++)
		{
			// Replaces x in place with the paired differences, so a one-sample test on x must
			// reproduce the paired p. x is reassigned below before it is read again.
			x[i] -= y[i];
		}
		r1 = s.wilcoxonTest(x, null, null, Statistics.Alternative.GREATER, null);
		Assert.assertEquals(0.01953, r1.getP(), 1E-5);//from R

		//test ties
		x = new double[] {0.8,0.83,1.89,1.05,1.45,1.38,1.91,1.64,0.73,1.46};
		y = new double[] {1.15,0.88,0.90,0.74, 1.21};
		r1 = s.wilcoxonTest(x, y, null, Statistics.Alternative.GREATER, null);
		// LESS with the samples swapped must match GREATER in the original order.
		r2 = s.wilcoxonTest(y, x, null, Statistics.Alternative.LESS, null);
		Assert.assertEquals(0.1272, r1.getP(), 1E-4);//from R
		Assert.assertEquals(r2.getP(), r1.getP(), 1E-4);
	}
}
