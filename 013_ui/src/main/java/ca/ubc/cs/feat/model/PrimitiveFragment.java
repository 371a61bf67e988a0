package ca.ubc.cs.feat.model;

/**
 * A fragment of a concern: one element related to another, such as
 * "ca.ubc.Editor.save() calls ca.ubc.Store.write()".
 */
public class PrimitiveFragment {

	private IElement aFrom;
	private Relation aRelation;
	private IElement aTo;

	public PrimitiveFragment(IElement pFrom, Relation pRelation, IElement pTo) {
		aFrom = pFrom;
		aRelation = pRelation;
		aTo = pTo;
	}

	/**
	 * Returns the same fragment read from its other end ("B called by A" for "A calls B").
	 */
	public PrimitiveFragment getInversedFragment() {
		return new PrimitiveFragment(aTo, aRelation.getInversedRelation(), aFrom);
	}

	public String getLongName() {
		return aFrom.getId() + " " + aRelation.getName() + " " + aTo.getId();
	}

	public String getShortName() {
		return aFrom.getShortName() + " " + aRelation.getName() + " " + aTo.getShortName();
	}

	/**
	 * Fragments are equal when they relate the same elements in the same way.
	 */
	public boolean equals(Object pObject) {
		return pObject instanceof PrimitiveFragment && getLongName().equals(((PrimitiveFragment)pObject).getLongName());
	}

	public int hashCode() {
		return getLongName().hashCode();
	}
}
