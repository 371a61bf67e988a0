/*
 * Drives the Relations view inside the host window that RelationsViewerExample.openView builds,
 * with a fresh concern graph and the example's four relations of Editor.save(String) listed before
 * each test. Tests read the view back only through its title, the table rows' text and data, and
 * the context-menu actions got by selecting a row and asking the view to fill a MenuManager.
 * Concern-graph events are fired through FEATPlugin to check when the view keeps or clears its
 * rows. The last two tests check the file the wizard writes and the classes plugin.xml names.
 */
package ca.ubc.cs.feat.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ca.ubc.cs.feat.internal.ui.RelationSet;
import ca.ubc.cs.feat.internal.ui.UIRelation;
import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.ConcernGraph;
import ca.ubc.cs.feat.model.Element;
import ca.ubc.cs.feat.model.PrimitiveFragment;
import ca.ubc.cs.feat.ui.FEATPlugin;
import ca.ubc.cs.feat.ui.actions.AddFragmentToConcernGraphAction;
import ca.ubc.cs.feat.ui.actions.RemoveFragmentAction;
import ca.ubc.cs.feat.ui.wizards.ConcernGraphCreationWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The Relations view in the example's host window, and the concern-graph wizard. SWT needs an
 * X display: .ci/run starts one.
 */
class RelationsViewerTest {

	private Shell aShell;
	private RelationsViewer aView;
	private Concern aSaving = new Concern("Saving");

	@BeforeEach
	void open() throws Exception {
		// Without a display the test is skipped before aShell is set, which is why close checks
		// aShell for null.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		aShell = new Shell(Display.getDefault());
		aView = RelationsViewerExample.openView(aShell);
		// The graph must be replaced before listing, because savingRelations adds the Saving
		// concern to whatever graph FEATPlugin holds, so a shared graph would carry concerns
		// between tests.
		FEATPlugin.setConcernGraph(new ConcernGraph());
		aView.list(null, aSaving, RelationsViewerExample.SAVE, RelationsViewerExample.savingRelations(aSaving));
	}

	@AfterEach
	void close() {
		if (aShell != null) {
			aView.dispose();
			aShell.dispose();
		}
	}

	private String[] rows() {
		return Arrays.stream(RelationsViewerExample.table(aShell).getItems()).map(TableItem::getText).toArray(String[]::new);
	}

	@Test
	void listsRelationsByTypeThenShownNameInLongOrShortNames() {
		assertEquals("Relations of ca.ubc.editor.Editor.save(String) in Saving", aView.getTitle());
		// Rows sort by relation type, then by shown text: the fragment in the concern (type 0),
		// the one whose inverse is (type 1), then the two detected ones, where package editor
		// sorts before util.
		assertArrayEquals(new String[] {
			"ca.ubc.editor.Editor.save(String) calls ca.ubc.editor.Store.write(byte[])",
			"ca.ubc.editor.Editor.save(String) called by ca.ubc.editor.Menu.onSave()",
			"ca.ubc.editor.Editor.save(String) calls ca.ubc.editor.Editor.update()",
			"ca.ubc.editor.Editor.save(String) calls ca.ubc.util.Log.info(String)"}, rows());

		aView.hideLongNames(true);
		assertEquals("Relations of save(String) in Saving", aView.getTitle());
		// With short names the two detected rows swap, since info sorts before update, so the
		// order follows the shown names rather than the full ones.
		assertArrayEquals(new String[] {
			"save(String) calls write(byte[])",
			"save(String) called by onSave()",
			"save(String) calls info(String)",
			"save(String) calls update()"}, rows());
	}

	private IAction[] menuFor(int pRow) {
		// Selected as a click would: the view also asks to show the fragment's source.
		RelationsViewerExample.table(aShell).setSelection(pRow);
		// Setting the selection programmatically sends no SWT event, so the listener is notified
		// by hand for fillContextMenu to see the chosen row.
		RelationsViewerExample.table(aShell).notifyListeners(SWT.Selection, new Event());
		MenuManager lMenu = new MenuManager();
		aView.fillContextMenu(lMenu);
		// Keeps only the items that wrap an action, so the array holds actions alone.
		return Arrays.stream(lMenu.getItems()).filter(ActionContributionItem.class::isInstance)
			.map(pItem -> ((ActionContributionItem)pItem).getAction()).toArray(IAction[]::new);
	}

	private UIRelation row(int pRow) {
		return (UIRelation)RelationsViewerExample.table(aShell).getItem(pRow).getData();
	}

	@Test
	void contextMenuAddsOrRemovesPerRelationType() {
		// Row 0 is type 0, row 1 type 1 and row 3 a detected fragment, as listed in the setup.
		IAction[] lInConcern = menuFor(0);
		IAction[] lTransposed = menuFor(1);
		IAction[] lDetected = menuFor(3);
		assertEquals(1, lInConcern.length);
		assertTrue(lInConcern[0] instanceof RemoveFragmentAction);
		assertEquals(2, lTransposed.length);
		assertTrue(lTransposed[0] instanceof AddFragmentToConcernGraphAction && lTransposed[1] instanceof RemoveFragmentAction);
		assertEquals(1, lDetected.length);
		assertTrue(lDetected[0] instanceof AddFragmentToConcernGraphAction);

		lDetected[0].run();
		// A new UIRelation recomputes the type against the concern's current fragments, so adding
		// the detected fragment turns it into type 0.
		assertEquals(0, new UIRelation(row(3).getFragment(), aSaving).getType());
		// Type 1: the fragment in the concern is the row's inverse.
		lTransposed[1].run();
		// Removing the concern's inverse fragment leaves the row detected, type 2.
		assertEquals(2, new UIRelation(row(1).getFragment(), aSaving).getType());
		lInConcern[0].run();
		assertEquals(2, new UIRelation(row(0).getFragment(), aSaving).getType());
		assertEquals(4, rows().length, "event 1 keeps the view while its concern is in the graph");
	}

	@Test
	void addingToAConcernOutsideTheGraphPutsItThere() {
		Concern lLogging = new Concern("Logging");
		RelationSet lRelations = new RelationSet();
		lRelations.add(new UIRelation(new PrimitiveFragment(RelationsViewerExample.SAVE, RelationsViewerExample.CALLS,
			new Element("ca.ubc.util.Log.info(String)")), lLogging));
		aView.list(null, lLogging, RelationsViewerExample.SAVE, lRelations);
		// Logging is not in the graph yet; the add action puts it there, and the single row stays.
		menuFor(0)[0].run();
		assertTrue(Arrays.asList(FEATPlugin.getConcernGraph().getAllConcerns()).contains(lLogging));
		assertEquals(1, rows().length);

		aView.list(null, new Concern("Other"), RelationsViewerExample.SAVE, lRelations);
		FEATPlugin.fireConcernGraphChanged(1);
		assertEquals(0, rows().length, "event 1 clears the view when its concern is not in the graph");
	}

	@Test
	void otherEventsAndNoGraphClearTheView() {
		// Event 0 clears the rows and drops the title back to its bare prefix.
		FEATPlugin.fireConcernGraphChanged(0);
		assertEquals(0, rows().length);
		assertEquals("Relations of", aView.getTitle());

		aView.list(null, aSaving, RelationsViewerExample.SAVE, RelationsViewerExample.savingRelations(aSaving));
		// Setting no graph clears the view without any event fired here.
		FEATPlugin.setConcernGraph(null);
		assertEquals(0, rows().length);
	}

	@Test
	void wizardFinishCreatesTheConcernGraphFile(@TempDir Path pFolder) throws Exception {
		// Starting with no graph makes the final hasConcernGraph check show that finishing the
		// wizard set one.
		FEATPlugin.setConcernGraph(null);
		ConcernGraphCreationWizard lWizard = new ConcernGraphCreationWizard();
		lWizard.init(null, new StructuredSelection(pFolder.toFile()));
		WizardDialog lDialog = new WizardDialog(aShell, lWizard);
		// create() builds the dialog and its pages without opening it, so performFinish can run
		// without a user.
		lDialog.create();
		assertTrue(lWizard.performFinish());
		lDialog.close();
		assertEquals("<concerngraph/>\n", Files.readString(pFolder.resolve("concerns.cg")));
		assertTrue(FEATPlugin.hasConcernGraph());
	}

	@Test
	void pluginXmlRegistersTheViewAndTheWizard() throws Exception {
		// The path is relative to the working directory, so the test expects to run from the
		// repository root, and Class.forName needs both named classes on the test class path.
		Document lPlugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("013_ui/plugin.xml"));
		String lView = ((org.w3c.dom.Element)lPlugin.getElementsByTagName("view").item(0)).getAttribute("class");
		String lWizard = ((org.w3c.dom.Element)lPlugin.getElementsByTagName("wizard").item(0)).getAttribute("class");
		assertTrue(IViewPart.class.isAssignableFrom(Class.forName(lView)));
		assertTrue(INewWizard.class.isAssignableFrom(Class.forName(lWizard)));
	}
}
