/*
 * Wizard with a single page that creates a concern graph when the user finishes. The workbench and
 * selection stored by init are handed to the page in addPages, so init must run before addPages.
 * performFinish hands the actual creation to the page's finish step, run under the dialog's
 * progress monitor.
 */
package ca.ubc.cs.feat.ui.wizards;

import ca.ubc.cs.feat.internal.ui.CreateConcernGraphPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This wizard creates a new concern graph.
 */
public class ConcernGraphCreationWizard extends Wizard implements INewWizard {

    private IWorkbench          		aWorkbench;
    private IStructuredSelection        aSelection;
    private CreateConcernGraphPage      aMainPage;
      
    public ConcernGraphCreationWizard() {
        super();
    }
    
    public void init(IWorkbench pWorkbench, IStructuredSelection pSelection) {
        aWorkbench = pWorkbench;
        aSelection = pSelection;
        setWindowTitle("New Concern Graph");
        // Required because performFinish runs its work through the container with a progress
        // monitor.
        setNeedsProgressMonitor(true);
    }

    public void 
    addPages() {       
    	// Uses the fields set in init; called earlier, the page would receive nulls.
    	aMainPage = new CreateConcernGraphPage(aWorkbench, aSelection);
        addPage( aMainPage );
    }

    public boolean 
    performFinish() {
        // Passing false for fork keeps the work on the UI thread, and false for cancelable
        // disables cancelling; the cast assumes the container is a WizardDialog.
        try {
            // Runs the page's finish step with the dialog's progress monitor.
            ((WizardDialog) getContainer()).run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor pMonitor) {
                    aMainPage.finish(pMonitor);
				}
			});
        } catch (Exception e) {
            e.printStackTrace();
            // The wizard stays open when finishing failed.
            return false;
        }
        // Returning true lets the dialog close.
        return true;
    }
}
