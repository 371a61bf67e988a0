/*
 * Immutable holder for an interval's lower and upper limits plus its confidence coefficient;
 * equals and hashCode both use exactly these three values.
 */
package ca.ubc.cs.beta.racing.statistics;

public class ConfidenceInterval
{
	private final double lowerLimit;
	private final double upperLimit;
	private final double confidenceCoeff;
	
	public ConfidenceInterval(double lowerLimit, double upperLimit,
			double confidenceCoeff) {
		// The coefficient must lie in [0,1], ends included; the limits are not checked, so
		// lowerLimit may exceed upperLimit.
		if(confidenceCoeff < 0 || confidenceCoeff > 1)
			throw new IllegalArgumentException("Invalid confidenceCoeff: " + confidenceCoeff);
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.confidenceCoeff = confidenceCoeff;
	}
	
	public double getLowerLimit() {
		return lowerLimit;
	}
	
	public double getUpperLimit() {
		return upperLimit;
	}
	
	public double getConfidenceCoeff() {
		return confidenceCoeff;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<coeff:").append(confidenceCoeff).append(" [").append(lowerLimit).append(",").append(upperLimit).append("]>");
		return sb.toString();
	}
	@Override
	public boolean equals(Object obj)
	{
		// Exact class match, so an instance of a subclass never equals this one.
		if(obj == null || !ConfidenceInterval.class.equals(obj.getClass()))
		{
			return false;
		}
		
		ConfidenceInterval other = (ConfidenceInterval) obj;
		
		// Bit comparison treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
		// with the Double hashing used by Objects.hash.
		if(Double.doubleToLongBits(this.confidenceCoeff) != Double.doubleToLongBits(other.confidenceCoeff))
		{
			return false;
		}
		if(Double.doubleToLongBits(this.lowerLimit) != Double.doubleToLongBits(other.lowerLimit))
		{
			return false;
		}
		
		if(Double.doubleToLongBits(this.upperLimit) != Double.doubleToLongBits(other.upperLimit))
		{
			return false;
		}
		return true;
	}

	/**
	 * Built from the same three values as equals, so equal intervals hash alike.
	 */
	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(confidenceCoeff, lowerLimit, upperLimit);
	}
}
