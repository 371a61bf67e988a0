package ca.ubc.cs.feat.model;

/**
 * A kind of relation between two elements, read in one direction ("calls"). Its inverse
 * reads the other way ("called by").
 */
public class Relation {

	private String aName;
	private String aInversedName;

	public Relation(String pName, String pInversedName) {
		aName = pName;
		aInversedName = pInversedName;
	}

	public String getName() {
		return aName;
	}

	public Relation getInversedRelation() {
		return new Relation(aInversedName, aName);
	}
}
