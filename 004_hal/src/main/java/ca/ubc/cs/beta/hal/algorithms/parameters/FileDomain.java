/*
 * Accepts files given as File objects or path text. cast turns any non-null value into a File, and
 * isMember checks existence on disk only under EXISTS.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.io.File;

/**
 * Files, given as Files or paths; with restriction EXISTS only files that exist.
 */
public class FileDomain extends Domain {

	public enum Restriction { EXISTS, ANY }

	private final Restriction restriction;

	public FileDomain(Restriction restriction) {
		this(restriction, null);
	}

	public FileDomain(Restriction restriction, String dflt) {
		this.restriction = restriction;
		setDefault(dflt);
	}

	@Override
	public Object cast(Object o) {
		if(o instanceof File) return o;
		if(o == null) throw new IllegalArgumentException("No value");
		return new File(o.toString());
	}

	@Override
	protected boolean isMember(Object value) {
		// Under EXISTS, membership depends on the file system at the moment of the call, so
		// contains can give different results for the same path over time.
		return restriction == Restriction.ANY || ((File) value).exists();
	}

	public Restriction getRestriction() {
		return restriction;
	}

	@Override
	protected Object describe() {
		return "File(" + restriction + ")";
	}
}
