/*
 * Mutable record of a test outcome: p-value, test statistic, optional confidence bounds and a
 * compute time. The setters for p, statistic and compute time print a warning to standard error
 * when given null, but they still store it.
 */
package ca.ubc.cs.beta.racing.statistics;

public class TestResult
{
	private Double p;
	private Double statistic;
	private Double confInt;
	private Double lowConf;
	private Double highConf;
	public Double getP() {
		return p;
	}
	public void setComputeTime(Double computeTime) {
		if(computeTime == null)
		{
			System.err.println("WARINING: setting null computeTime");
		}
		
		this.computeTime = computeTime;
	}
	
	public void setP(Double p) {
		if(p == null)
		{
			System.err.println("WARINING: setting null P");
		}
		this.p = p;
	}
	public Double getStatistic() {
		return statistic;
	}
	public void setStatistic(Double statistic) {
		if(statistic == null)
		{
			System.err.println("WARINING: setting null statistic");
		}
		this.statistic = statistic;
	}
	/**
	 * Starts at 0.0 rather than null and is read back through getExternalComputeTime.
	 */
	private Double computeTime = 0.0;
	public Double getExternalComputeTime() {
		return computeTime;
	}
	public Double getConfInt() {
		return confInt;
	}
	public void setConfInt(Double confInt) {
		this.confInt = confInt;
	}
	public Double getLowConf() {
		return lowConf;
	}
	public void setLowConf(Double lowConf) {
		this.lowConf = lowConf;
	}
	
	public Double getHighConf() {
		return highConf;
	}
	public void setHighConf(Double highConf) {
		this.highConf = highConf;
	}
	

}
