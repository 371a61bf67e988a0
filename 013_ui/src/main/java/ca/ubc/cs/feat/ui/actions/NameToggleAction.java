package ca.ubc.cs.feat.ui.actions;

import org.eclipse.jface.action.Action;

/**
 * A toggle that hides or shows the long names of a view.
 */
public class NameToggleAction extends Action {

	private INameModifier aModifier;

	public NameToggleAction(INameModifier pModifier) {
		super("Hide Long Names", AS_CHECK_BOX);
		aModifier = pModifier;
	}

	public void run() {
		aModifier.hideLongNames(isChecked());
	}
}
