package ca.ubc.cs.feat.ui.actions;

/**
 * A view that shows or hides long names.
 */
public interface INameModifier {

	void hideLongNames(boolean pValue);
}
