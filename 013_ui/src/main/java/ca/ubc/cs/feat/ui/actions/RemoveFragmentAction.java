/*
 * Menu action that, when run, takes its fragment out of its concern and then fires concern-graph
 * event 1.
 */
package ca.ubc.cs.feat.ui.actions;

import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.PrimitiveFragment;
import ca.ubc.cs.feat.ui.FEATPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Removes a fragment from a concern.
 */
public class RemoveFragmentAction extends Action {

	private PrimitiveFragment aFragment;
	private Concern aConcern;

	public RemoveFragmentAction(PrimitiveFragment pFragment, Concern pConcern, IWorkbenchWindow pWindow) {
		super("Remove from Concern Graph");
		aFragment = pFragment;
		aConcern = pConcern;
	}

	public void run() {
		aConcern.removeFragment(aFragment);
		// The event must follow the removal: the Relations view answers event 1 by keeping its
		// rows while its concern is in the graph, or clearing them otherwise.
		FEATPlugin.fireConcernGraphChanged(1);
	}
}
