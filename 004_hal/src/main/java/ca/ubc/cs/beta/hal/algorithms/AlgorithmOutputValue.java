package ca.ubc.cs.beta.hal.algorithms;

/**
 * A value an algorithm produced for one of its outputs, with the run time at which it did.
 */
public class AlgorithmOutputValue {

	private final Object value;
	private final double timestamp;

	public AlgorithmOutputValue(Object value, double timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}

	public Object getValue() {
		return value;
	}

	public Double getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AlgorithmOutputValue)) return false;
		AlgorithmOutputValue v = (AlgorithmOutputValue) o;
		return timestamp == v.timestamp && (value == null ? v.value == null : value.equals(v.value));
	}

	@Override
	public int hashCode() {
		return Double.hashCode(timestamp) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return value + " @ " + timestamp;
	}
}
