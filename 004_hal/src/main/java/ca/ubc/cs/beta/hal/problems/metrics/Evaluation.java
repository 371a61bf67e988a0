package ca.ubc.cs.beta.hal.problems.metrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A cost with how certain it is: CERTAIN when it is the object's own value, CENSORED when the
 * object was cut off and the cost stands in for a value not seen. It also holds the caps the
 * evaluator applied, by the semantic of the limit, such as MAX_CPUTIME.
 */
public class Evaluation {

	public enum Certainty { CERTAIN, CENSORED }

	private final Number value;
	private final Certainty certainty;
	private final Map<String, Number> caps;

	public Evaluation(Number value, Certainty certainty, Map<String, Number> caps) {
		this.value = value;
		this.certainty = certainty;
		this.caps = Collections.unmodifiableMap(new LinkedHashMap<String, Number>(caps));
	}

	public Number getValue() {
		return value;
	}

	public Certainty getCertainty() {
		return certainty;
	}

	/**
	 * @return the value held to the cap of the semantic: the cap for a censored evaluation, else
	 *         the smaller of value and cap
	 * @throws NoSuchElementException if the evaluation has no cap of that semantic
	 */
	public static Number getCapValue(Evaluation e, String semantic) {
		Number cap = e.caps.get(semantic);
		if(cap == null) throw new NoSuchElementException("No cap " + semantic + " in evaluation " + e);
		if(e.certainty != Certainty.CERTAIN || e.value == null) return cap;
		return Math.min(e.value.doubleValue(), cap.doubleValue());
	}

	@Override
	public String toString() {
		return value + " (" + certainty + ", caps " + caps + ")";
	}
}
