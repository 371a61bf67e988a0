package ca.ubc.cs.feat.model;

/**
 * A program element named by its full identifier.
 */
public class Element implements IElement {

	private String aId;

	public Element(String pId) {
		aId = pId;
	}

	public String getId() {
		return aId;
	}

	/**
	 * The identifier after its last dot outside the parameter list.
	 */
	public String getShortName() {
		int lParameters = aId.indexOf('(');
		return aId.substring(aId.lastIndexOf('.', lParameters < 0 ? aId.length() : lParameters) + 1);
	}
}
