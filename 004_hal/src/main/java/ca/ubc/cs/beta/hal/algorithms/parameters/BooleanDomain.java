/*
 * Reads text as a boolean through a regex that can be inverted. It lists false then true, and
 * describes itself as Boolean() for the default regex and plain polarity, or as Boolean(regex) or
 * Boolean(!regex) otherwise.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Arrays;
import java.util.Iterator;

/**
 * True and false. Text is read as true when it matches the domain's regex, or when it does not
 * for an inverted domain: Boolean(!regex).
 */
public class BooleanDomain extends Domain implements DiscreteDomain<Boolean> {

	private static final String DFLT_REGEX = "(?i)true|t|yes|y|on|1";

	private final String regex;
	private final boolean inverted;

	public BooleanDomain(Boolean dflt) {
		this(dflt, DFLT_REGEX, false);
	}

	public BooleanDomain(Boolean dflt, String regex, boolean inverted) {
		this.regex = regex;
		this.inverted = inverted;
		// setDefault calls cast, which reads regex and inverted, so those fields must be set
		// first.
		setDefault(dflt);
	}

	@Override
	public Object cast(Object o) {
		if(o instanceof Boolean) return o;
		if(o == null) throw new IllegalArgumentException("No value");
		// The match must cover the whole trimmed text. With the default regex, "Yes" is true but
		// "yes please" is false; inverting flips both results.
		return o.toString().trim().matches(regex) != inverted;
	}

	@Override
	protected boolean isMember(Object value) {
		return value instanceof Boolean;
	}

	public String getRegex() {
		return regex;
	}

	public boolean isInverted() {
		return inverted;
	}

	@Override
	public long size() {
		return 2;
	}

	@Override
	public Iterator<Boolean> iterator() {
		return Arrays.asList(false, true).iterator();
	}

	@Override
	protected Object describe() {
		return "Boolean(" + (DFLT_REGEX.equals(regex) && !inverted ? "" : (inverted ? "!" : "") + regex) + ")";
	}
}
