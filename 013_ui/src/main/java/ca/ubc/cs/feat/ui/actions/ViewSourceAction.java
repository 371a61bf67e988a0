package ca.ubc.cs.feat.ui.actions;

import ca.ubc.cs.feat.internal.ui.Log;
import ca.ubc.cs.feat.model.PrimitiveFragment;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Opens a fragment's source in a text editor of the window. The workbench's source tooling
 * gives the editor input for the fragment; without one there is no source to show.
 */
public class ViewSourceAction extends Action {

	private PrimitiveFragment aFragment;
	private IWorkbenchWindow aWindow;

	public ViewSourceAction(PrimitiveFragment pFragment, IWorkbenchWindow pWindow) {
		super("View Source");
		aFragment = pFragment;
		aWindow = pWindow;
	}

	public void run() {
		IEditorInput lInput = Adapters.adapt(aFragment, IEditorInput.class);
		if (lInput == null)
			return;
		try {
			aWindow.getActivePage().openEditor(lInput, "org.eclipse.ui.DefaultTextEditor");
		} catch (PartInitException e) {
			Log.message(e.getMessage());
		}
	}
}
