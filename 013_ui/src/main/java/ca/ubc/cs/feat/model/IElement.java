package ca.ubc.cs.feat.model;

/**
 * A program element that the fragments of a concern graph relate.
 */
public interface IElement {

	/**
	 * Returns the element's full identifier, for example "ca.ubc.Editor.save(String)".
	 */
	String getId();

	/**
	 * Returns the element's name without its qualification, for example "save(String)".
	 */
	String getShortName();
}
