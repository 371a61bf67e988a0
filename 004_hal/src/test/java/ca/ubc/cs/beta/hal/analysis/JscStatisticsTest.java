package ca.ubc.cs.beta.hal.analysis;

import ca.ubc.cs.beta.racing.statistics.JscStatistics;

/**
 * Unit tests for {@link JscStatistics}.
 * 
 */
public class JscStatisticsTest extends StatisticsTest
{
	/**
	 * Supplies the Statistics instance that the inherited tests in StatisticsTest use.
	 */
	public JscStatisticsTest()
	{
		s = JscStatistics.getInstance();
	}
}
