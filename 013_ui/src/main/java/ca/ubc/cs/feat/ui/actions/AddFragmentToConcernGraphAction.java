package ca.ubc.cs.feat.ui.actions;

import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.ConcernGraph;
import ca.ubc.cs.feat.model.PrimitiveFragment;
import ca.ubc.cs.feat.ui.FEATPlugin;

import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Adds a fragment to a concern, and the concern to the concern graph if it is not there yet.
 */
public class AddFragmentToConcernGraphAction extends Action {

	private PrimitiveFragment aFragment;
	private Concern aConcern;

	public AddFragmentToConcernGraphAction(PrimitiveFragment pFragment, Concern pConcern, IWorkbenchWindow pWindow) {
		super("Add to Concern Graph");
		aFragment = pFragment;
		aConcern = pConcern;
	}

	public void run() {
		ConcernGraph lGraph = FEATPlugin.getConcernGraph();
		if (!Arrays.asList(lGraph.getAllConcerns()).contains(aConcern))
			lGraph.addConcern(aConcern);
		aConcern.addFragment(aFragment);
		FEATPlugin.fireConcernGraphChanged(1);
	}
}
