package ca.ubc.cs.feat.ui.views;

import ca.ubc.cs.feat.internal.ui.RelationSet;
import ca.ubc.cs.feat.internal.ui.UIRelation;
import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.Element;
import ca.ubc.cs.feat.model.PrimitiveFragment;
import ca.ubc.cs.feat.model.Relation;
import ca.ubc.cs.feat.ui.FEATPlugin;
import ca.ubc.cs.feat.ui.wizards.ConcernGraphCreationWizard;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

/**
 * Example of the Relations view and the concern-graph wizard. The Eclipse workbench, the host
 * of both, is not rebuilt here: openView does its part with a plain stand-in, a window with a
 * toolbar and a view site (IViewSite, IActionBars) that answers only what the view asks of it.
 * The one argument is how many seconds the window stays open at the end (default 0).
 */
public class RelationsViewerExample {

	static final Relation CALLS = new Relation("calls", "called by");
	static final Element SAVE = new Element("ca.ubc.editor.Editor.save(String)");

	/**
	 * The host's part: creates the view in the window, with its site and toolbar.
	 */
	static RelationsViewer openView(Shell pShell) throws PartInitException {
		pShell.setLayout(new GridLayout());
		ToolBarManager lToolBar = new ToolBarManager(SWT.FLAT);
		lToolBar.createControl(pShell);
		IActionBars lBars = host(IActionBars.class, (pProxy, pMethod, pArgs) -> {
			if (pMethod.getName().equals("updateActionBars"))
				lToolBar.update(true);
			return pMethod.getName().equals("getToolBarManager") ? lToolBar : null;
		});
		RelationsViewer lView = new RelationsViewer();
		lView.init(host(IViewSite.class, (pProxy, pMethod, pArgs) -> pMethod.getName().equals("getActionBars") ? lBars : null));
		Composite lArea = new Composite(pShell, SWT.NONE);
		lArea.setLayout(new FillLayout());
		lArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		lView.createPartControl(lArea);
		// The workbench shows a view's title above it.
		lView.addPropertyListener((pSource, pProperty) -> pShell.setText(lView.getTitle()));
		return lView;
	}

	private static <T> T host(Class<T> pType, InvocationHandler pHandler) {
		return pType.cast(Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] {pType}, pHandler));
	}

	/**
	 * A concern "Saving" in the current concern graph, and the relations of Editor.save(String)
	 * in it: one in the concern, one whose inverse is, and two detected ones.
	 */
	static RelationSet savingRelations(Concern pSaving) {
		PrimitiveFragment lWrite = new PrimitiveFragment(SAVE, CALLS, new Element("ca.ubc.editor.Store.write(byte[])"));
		PrimitiveFragment lMenu = new PrimitiveFragment(new Element("ca.ubc.editor.Menu.onSave()"), CALLS, SAVE);
		pSaving.addFragment(lWrite);
		pSaving.addFragment(lMenu);
		FEATPlugin.getConcernGraph().addConcern(pSaving);
		RelationSet lRelations = new RelationSet();
		lRelations.add(new UIRelation(lWrite, pSaving));
		lRelations.add(new UIRelation(lMenu.getInversedFragment(), pSaving));
		lRelations.add(new UIRelation(new PrimitiveFragment(SAVE, CALLS, new Element("ca.ubc.util.Log.info(String)")), pSaving));
		lRelations.add(new UIRelation(new PrimitiveFragment(SAVE, CALLS, new Element("ca.ubc.editor.Editor.update()")), pSaving));
		return lRelations;
	}

	public static void main(String[] pArgs) throws Exception {
		Display lDisplay = new Display();
		Shell lShell = new Shell(lDisplay);
		RelationsViewer lView = openView(lShell);
		lShell.open();
		lShell.setSize(720, 260);

		// The wizard, finished as a user would press Finish, creates the concern-graph file.
		ConcernGraphCreationWizard lWizard = new ConcernGraphCreationWizard();
		lWizard.init(null, new StructuredSelection(new File(System.getProperty("java.io.tmpdir"))));
		WizardDialog lDialog = new WizardDialog(lShell, lWizard);
		lDialog.setBlockOnOpen(false);
		lDialog.open();
		lWizard.performFinish();
		lDialog.close();
		System.out.println("Created " + new File(System.getProperty("java.io.tmpdir"), "concerns.cg"));

		Concern lSaving = new Concern("Saving");
		lView.list(null, lSaving, SAVE, savingRelations(lSaving));
		print(lShell, lView);
		// The toolbar toggle, clicked.
		ToolItem lToggle = ((ToolBarManager)lView.getViewSite().getActionBars().getToolBarManager()).getControl().getItem(0);
		lToggle.setSelection(true);
		lToggle.notifyListeners(SWT.Selection, new Event());
		print(lShell, lView);

		long lEnd = System.currentTimeMillis() + 1000L * (pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 0);
		while (System.currentTimeMillis() < lEnd)
			if (!lDisplay.readAndDispatch())
				Thread.sleep(20);
		lDisplay.dispose();
	}

	/**
	 * The view's table, in the window that openView filled.
	 */
	static Table table(Shell pShell) {
		return (Table)((Composite)pShell.getChildren()[1]).getChildren()[0];
	}

	private static void print(Shell pShell, RelationsViewer pView) {
		System.out.println(pView.getTitle());
		for (TableItem lItem : table(pShell).getItems())
			System.out.println("  " + lItem.getText());
	}
}
