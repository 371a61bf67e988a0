/*
 * Map from string keys to confidence intervals, stored in a private HashMap; AbstractMap derives
 * get, size and the rest from entrySet, and put is overridden so the map accepts writes.
 */
package ca.ubc.cs.beta.racing.statistics;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores Confidence Intervals
 */

public class ConfidenceIntervals extends AbstractMap<String,ConfidenceInterval>{

	private Map<String, ConfidenceInterval> ci = new HashMap<String,ConfidenceInterval>();
	
	public ConfidenceIntervals()
	{
		
	}
	public ConfidenceIntervals(Map<String, ? extends ConfidenceInterval> map)
	{
		this.ci.putAll(map);
	}
	@Override
	public Set<Entry<String, ConfidenceInterval>> entrySet() {
		return ci.entrySet();
	}
	
	@Override
	public ConfidenceInterval put(String key, ConfidenceInterval value)
	{
		return ci.put(key, value);
	}

}
