package ca.ubc.cs.beta.hal.algorithms.parameters;

/**
 * Text matching a regex, or any text when there is none.
 */
public class StringDomain extends Domain {

	private final String regex;

	public StringDomain(String regex, String dflt) {
		this.regex = regex;
		setDefault(dflt);
	}

	@Override
	public Object cast(Object o) {
		if(o == null) throw new IllegalArgumentException("No value");
		return o.toString();
	}

	@Override
	protected boolean isMember(Object value) {
		return regex == null || ((String) value).matches(regex);
	}

	/**
	 * @return the regex values must match, or null for any text
	 */
	public String getRegex() {
		return regex;
	}

	@Override
	protected Object describe() {
		return "String(" + (regex == null ? "" : regex) + ")";
	}
}
