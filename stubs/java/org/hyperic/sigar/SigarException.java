package org.hyperic.sigar;

/**
 * Stand-in for the Hyperic Sigar library's exception (see {@link Sigar}): a process could not be
 * read.
 */
public class SigarException extends Exception {

	private static final long serialVersionUID = 1L;

	public SigarException(String message) {
		super(message);
	}
}
