package ca.ubc.cs.feat.ui.views;

import ca.ubc.cs.feat.model.IElement;
import ca.ubc.cs.feat.model.PrimitiveFragment;
import ca.ubc.cs.feat.model.Relation;

import java.util.Vector;

/**
 * Internal class used to store the tree element with the necessary
 * tree display information.
 *
 */
class TreeElement {
	/**
	 * Only one of aElement and aRelation is set by each constructor. If that constructor receives
	 * null, the node is neither an element nor a relation.
	 */
	private IElement aElement;
	private Relation aRelation;
	private Vector aChildren;
	/**
	 * aValid is fixed at construction, and no setter changes it.
	 */
	private boolean aValid;
	/**
	 * isViewable(), isAddable() and isRemovable() just test these fields for non-null. Setting one
	 * back to null turns its flag off.
	 */
	private PrimitiveFragment aViewable;
	private PrimitiveFragment aRemovable;
	private PrimitiveFragment aAddable;
	private boolean aExtra;

	/**
	 * Constructs a new tree item.
	 *
	 * @param pElement the element.
	 * @param pValid true if known to be a valid leaf tree element,
	 * false if known not be a valid leaf tree element.
	 */
	public TreeElement(IElement pElement, boolean pValid) {
		aElement = pElement;
		aValid = pValid;
		// The children list starts empty, so getChildren() returns a zero-length array rather than
		// null.
		aChildren = new Vector();
		aRelation = null;
		aViewable = null;
		aRemovable = null;
		aAddable = null;
		aExtra = false;
	}

	/**
	 * Constructs a new tree item.
	 *
	 * @param pRelation the relation.
	 * @param pValid true if known to be a valid leaf tree element,
	 * false if known not be a valid leaf tree element.
	 */
	public TreeElement(Relation pRelation, boolean pValid) {
		aElement = null;
		aValid = pValid;
		aChildren = new Vector();
		aRelation = pRelation;
		aViewable = null;
		aRemovable = null;
		aAddable = null;
		aExtra = false;
	}

	/**
	 * Sets whether this element should be displayed as extra.
	 * The default (and usual) value is not extra.
	 *
	 * @param pExtra the type of the context option, extra or not.
	 */
	public void setExtra(boolean pExtra) {
		aExtra = pExtra;
	}

	/**
	 * Returns true iff this element should be displayed
	 * as an extra (non-standard) context option.
	 */
	public boolean isExtra() {
		return aExtra;
	}

	/**
	 * Returns true iff this element has children.
	 */
	public boolean hasChildren() {
		if (aChildren.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Adds a child to this element.
	 *
	 * @param pChild the child.
	 */
	public void addChild(TreeElement pChild) {
		// Children keep insertion order. Duplicates and null are accepted without checks.
		aChildren.add(pChild);
	}

	/**
	 * Returns the array of children of this element.
	 *
	 * @return TreeElement[] the array of children.
	 * Note: the array may be of size 0 if there are no children.
	 */
	public TreeElement [] getChildren() {
		// A new array is built on each call. Changing the array does not change this node's
		// children, though the TreeElement objects in it are shared.
		return (TreeElement[])aChildren.toArray(new TreeElement [aChildren.size()]);
	}

	/**
	 * Returns true if this element is a valid leaf tree element
	 * that contains an actual element. Returns false if it is intermediate
	 * and used to add other elements under it.
	 */
	public boolean isValid() {
		return aValid;
	}

	/**
	 * Returns true iff this tree element holds an IElement.
	 */
	public boolean isElement() {
		if (aElement != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns true iff this tree element holds a Relation.
	 */
	public boolean isRelation() {
		if (aRelation != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the element or null if it is not applicable.
	 */
	public IElement getElement() {
		return aElement;
	}

	/**
	 * Returns the relation or null if it is not applicable.
	 */
	public Relation getRelation() {
		return aRelation;
	}

	/**
	 * Returns true iff if this tree element represents a fragment
	 * associated with a valid leaf tree element that may be viewed in an
	 * editor.
	 */
	public boolean isViewable() {
		if (aViewable != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the fragment associated with the element, that is viewable
	 * in an editor. May return null if the current tree item is not
	 * a valid leaf tree element.
	 */
	public PrimitiveFragment getViewable() {
		return aViewable;
	}

	/**
	 * Sets the viewable fragment. Only valid for leaf nodes that
	 * correspond to an element in the domain model and are on the profile side.
	 *
	 * @param pViewable the fragment, or null for none.
	 */
	public void setViewable(PrimitiveFragment pViewable) {
		aViewable = pViewable;
	}

	/**
	 * Returns true iff if this tree element represents a fragment
	 * associated with a valid leaf tree element that may be added to the
	 * concern graph.
	 */
	public boolean isAddable() {
		if (aAddable != null)
			return true;
		else
			return false;
	}

	/**
	 * Sets the addable fragment. Only valid for leaf nodes that
	 * correspond to an element in the domain model and are on the models or
	 * related models side.
	 *
	 * @param pAddable the fragment, or null for none.
	 */
	public void setAddable(PrimitiveFragment pAddable) {
		aAddable = pAddable;
	}

	/**
	 * Returns the fragment associated with the element, that can be added
	 * to the concern graph. May return null if the current tree item is not
	 * a valid leaf tree element.
	 */
	public PrimitiveFragment getAddable() {
		return aAddable;
	}

	/**
	 * Returns true iff if this tree element represents a fragment
	 * associated with a valid leaf tree element that may be removed from the
	 * concern graph.
	 */
	public boolean isRemovable() {
		if (aRemovable != null)
			return true;
		else
			return false;
	}

	/**
	 * Sets the removable fragment. Only valid for leaf nodes that
	 * already belong to the concern graph.
	 *
	 * @param pRemovable the fragment, or null for none.
	 */
	public void setRemovable(PrimitiveFragment pRemovable) {
		aRemovable = pRemovable;
	}

	/**
	 * Returns the fragment associated with the element, that can be removed
	 * from the concern graph. May return null if the current tree item is not
	 * a valid leaf tree element.
	 */
	public PrimitiveFragment getRemovable() {
		return aRemovable;
	}
}
