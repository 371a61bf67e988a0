/*
 * Holds a concern's name and a hash set of its fragments. Lookups use PrimitiveFragment equality
 * by long name, so a new fragment relating the same elements is found. Adding it twice keeps one
 * copy.
 */
package ca.ubc.cs.feat.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A named concern: the set of fragments that implement it.
 */
public class Concern {

	private String aName;
	private Set<PrimitiveFragment> aFragments = new HashSet<PrimitiveFragment>();

	public Concern(String pName) {
		aName = pName;
	}

	public String getName() {
		return aName;
	}

	public void addFragment(PrimitiveFragment pFragment) {
		aFragments.add(pFragment);
	}

	public void removeFragment(PrimitiveFragment pFragment) {
		aFragments.remove(pFragment);
	}

	public boolean contains(PrimitiveFragment pFragment) {
		return aFragments.contains(pFragment);
	}
}
