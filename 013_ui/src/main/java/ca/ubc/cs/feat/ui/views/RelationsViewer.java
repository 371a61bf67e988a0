package ca.ubc.cs.feat.ui.views;

import ca.ubc.cs.feat.internal.ui.ConcernGraphChangeListener;
import ca.ubc.cs.feat.internal.ui.FEATLabelProvider;
import ca.ubc.cs.feat.internal.ui.Log;
import ca.ubc.cs.feat.internal.ui.RelationSet;
import ca.ubc.cs.feat.internal.ui.UIRelation;
import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.IElement;
import ca.ubc.cs.feat.ui.FEATPlugin;
import ca.ubc.cs.feat.ui.actions.AddFragmentToConcernGraphAction;
import ca.ubc.cs.feat.ui.actions.INameModifier;
import ca.ubc.cs.feat.ui.actions.NameToggleAction;
import ca.ubc.cs.feat.ui.actions.RemoveFragmentAction;
import ca.ubc.cs.feat.ui.actions.ViewSourceAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 *
 * The UI element responsible for displaying Relation instances.
 *
 */
public class RelationsViewer extends ViewPart implements INameModifier, ConcernGraphChangeListener {

	private RelationsViewerDriver aDriver;
	private TableViewer aRelationsTableViewer;
	/**
	 * RelationsViewer displays the relationships that are relevant to this Concern.
	 */
	private Concern aContext;
	/**
	 * RelationsViewer lists relations for this domain.
	 */
	private IElement aDomain;

	/**
	 * Called when the concern graph changes. Clears the view unless the event
	 * is 1 and the displayed concern is still part of the concern graph.
	 *
	 * @param pEvent the event.
	 */
	public void concernGraphChanged(int pEvent) {
		// Without a concern graph there is nothing left to show, so the view is cleared whatever
		// the event is.
		if (!FEATPlugin.hasConcernGraph()) {
			clear();
			return;
		}

		// Only event 1 can keep the current contents. Every other event value clears the view.
		if (pEvent == 1) {
			// keep the view if the concern is still in the graph
			Concern[] lConcern = FEATPlugin.getConcernGraph().getAllConcerns();
			// Concerns are matched by identity, so an equal but distinct Concern instance does not
			// keep the view.
			for (int i = 0; i < lConcern.length; i++) {
				if (lConcern[i] == aContext) {
					return;
				}
			}
		}

		clear();
	}

	public void concernGraphDeleted() {
		clear();
	}

	public void sourceCodeChanged() {
		clear();
	}

	/**
	 * Resets the view to empty
	 */
	public void clear() {
		// The domain is null here, so the private setTitle() leaves the title alone. The plain
		// title is therefore set explicitly on the next line.
		list(null, new Concern(""), null, new RelationSet());
		setTitle(FEATPlugin.getResourceString("ui.views.RelationsViewer.Title"));
	}

	public void dispose() {
		super.dispose();
		// Unregistering stops later graph events from calling clear() on this part's table after
		// the part is disposed.
		FEATPlugin.removeConcernGraphChangeListener(this);
	}

	/**
	 * Creates the table viewer, sets the label provider, content provider and sorter.
	 */
	public void createPartControl(Composite pParent) {
		// SWT.SINGLE limits the selection to one row, so getFirstElement() is the whole selection
		// wherever it is read.
		aRelationsTableViewer = new TableViewer(pParent, SWT.SINGLE |
			SWT.H_SCROLL | SWT.V_SCROLL);
		// The label provider must be a RelationLabelProvider. setTitle(), hideLongNames() and the
		// sorter's text comparison all read it from the viewer.
		aRelationsTableViewer.setLabelProvider(new RelationLabelProvider(this));
		aRelationsTableViewer.setContentProvider(new RelationContentProvider());
		aRelationsTableViewer.setSorter(new RelationsSorter(this));
		aRelationsTableViewer.addSelectionChangedListener(new RelationSelectionChangedListener());
		initContextMenu();
		// Registration comes after the table exists, because every graph callback ends in clear(),
		// and clear() uses the table.
		FEATPlugin.addConcernGraphChangeListener(this);
		fillActionBars();
	}

	/**
	 * Initializes the context menu
	 */
	void initContextMenu() {
		MenuManager lMenuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and rebuilt by fillContextMenu() from the
		// selection at that moment.
		lMenuMgr.setRemoveAllWhenShown(true);
		lMenuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager pManager) {
				fillContextMenu(pManager);
			}
		});
		Menu lMenu = lMenuMgr.createContextMenu(aRelationsTableViewer.getTable());
		aRelationsTableViewer.getTable().setMenu(lMenu);
		// Registering the menu with the site lets other contributions fill the "additions" group
		// added in fillContextMenu().
		getSite().registerContextMenu(lMenuMgr, aRelationsTableViewer);
	}

	/**
	 * Initialize the contents of the context menu
	 */
	protected void fillContextMenu(IMenuManager pMenu) {
		Object lSelection = ((IStructuredSelection)aRelationsTableViewer.
			getSelection()).getFirstElement();

		if (lSelection instanceof UIRelation) {
			UIRelation lRelation = (UIRelation)lSelection;

			// Every type except 0 offers adding the fragment. Type 1 therefore gets both an add
			// and a remove entry, and type 2 gets only the add entry.
			if (lRelation.getType() != 0) {
				pMenu.add(new AddFragmentToConcernGraphAction(lRelation.getFragment(),
					aContext, getViewSite().getWorkbenchWindow()));
			}

			if (lRelation.getType() == 0) {
				pMenu.add(new RemoveFragmentAction(lRelation.getFragment(), aContext,
					getViewSite().getWorkbenchWindow()));
			}
			else if (lRelation.getType() == 1) {
				// For type 1 the inversed fragment is removed, not the fragment shown in the row.
				pMenu.add(new RemoveFragmentAction(lRelation.getFragment().getInversedFragment(),
					aContext, getViewSite().getWorkbenchWindow()));
			}
		}

		pMenu.add(new Separator("additions"));
		pMenu.add(new Separator("additions-end"));
		pMenu.add(new Separator());
	}

	/**
	 * Initialize the toolbar
	 */
	protected void fillActionBars() {
		IActionBars lActionBars = getViewSite().getActionBars();
		IToolBarManager lToolBar = lActionBars.getToolBarManager();
		lToolBar.add(new NameToggleAction(this));
		lActionBars.updateActionBars();
	}

	public void setFocus() {
	}

	/**
	 * Sets the items that will be listed in the table.
	 *
	 * @param pDriver the driver that received this event.
	 * @param pContext the concern the relations are relative to.
	 * @param pDomain the element that the relations refer to.
	 * @param pRelations the collection of incoming and outgoing relations to show.
	 */
	public void list(RelationsViewerDriver pDriver, Concern pContext, IElement pDomain, RelationSet pRelations) {
		// The fields are stored before setTitle() reads them. setInput() runs last and makes the
		// content provider fetch the new rows.
		aDriver = pDriver;
		aContext = pContext;
		aDomain = pDomain;
		setTitle();
		aRelationsTableViewer.setInput(pRelations);
	}

	public RelationsViewerDriver getDriver() {
		return aDriver;
	}

	public IElement getDomain() {
		return aDomain;
	}

	/**
	 * Set the state of whether the RelationsViewerLabelProvider should display long names
	 * for relationships.
	 *
	 * @param pValue the boolean state for hiding long names.
	 */
	public void hideLongNames(boolean pValue) {
		Log.command("HideLongNames");
		Log.message("Value: " + pValue);
		Log.message("View: Relations");
		((RelationLabelProvider)aRelationsTableViewer.getLabelProvider()).setHideLongNames(pValue);
		// display the change
		setTitle();
		// The input is unchanged, so refresh() is needed to redraw the labels. The sort order can
		// also change, because ties are ordered by label text.
		aRelationsTableViewer.refresh();
	}

	/**
	 * Sets the view title.
	 */
	private void setTitle() {
		// The title is only rebuilt when both are set. Otherwise the current title is left
		// unchanged.
		if (aDomain != null && aContext != null) {
			String lElement = aDomain.getId();

			if (((RelationLabelProvider)aRelationsTableViewer.getLabelProvider()).hideLongNames())
				lElement = aDomain.getShortName();

			// For example, with a hidden long name the title reads: the title resource, the
			// element's short name, the particle resource, then the concern name, separated by
			// single spaces.
			setTitle(new StringBuffer(String.valueOf(FEATPlugin.getResourceString("ui.views.RelationsViewer.Title"))).
				append(" ").
				append(lElement).
				append(" ").
				append(FEATPlugin.getResourceString("ui.views.RelationsViewer.TitleParticle")).
				append(" ").
				append(aContext.getName()).toString());
		}
	}

	/**
	 * Relation label provider for the table component in Relations Viewer
	 */
	static class RelationLabelProvider extends FEATLabelProvider {

		private String FRAGMENT_IMAGE;
		private String TRANSPOSED_IMAGE;
		private String DETECTED_IMAGE;

		final RelationsViewer aRelationsViewer;

		/**
		 * Default constructor
		 *
		 * @param pViewer the RelationsViewer that uses this instance of Label Provider.
		 */
		RelationLabelProvider(RelationsViewer pViewer) {
			aRelationsViewer = pViewer;
			FRAGMENT_IMAGE = "fragment.gif";
			TRANSPOSED_IMAGE = "tfragment.gif";
			DETECTED_IMAGE = "question_ov.gif";
		}

		/**
		 * This method provides icon for the Relations View Table
		 *
		 * @return image for the TableItem
		 *
		 * @param pElement the Object (element) for which the image is requested.
		 */
		public Image getImage(Object pElement) {
			Image lReturn = null;

			// A relation of any type other than 0, 1 or 2, or any other object, gets no icon.
			if (pElement instanceof UIRelation) {
				if (((UIRelation)pElement).getType() == 0)
					lReturn = retrieveImage(FEATPlugin.getImageDescriptor(FRAGMENT_IMAGE));
				else if (((UIRelation)pElement).getType() == 1)
					lReturn = retrieveImage(FEATPlugin.getImageDescriptor(TRANSPOSED_IMAGE));
				else if (((UIRelation)pElement).getType() == 2)
					lReturn = retrieveImage(FEATPlugin.getImageDescriptor(DETECTED_IMAGE));
			}

			return lReturn;
		}

		/**
		 * Gives the text for the Relations View table
		 *
		 * @return the Relations View table text
		 *
		 * @param pElement the object (element) for which the text of the entry is requested
		 */
		public String getText(Object pElement) {
			if (pElement instanceof UIRelation) {
				if (super.hideLongNames() == true)
					return ((UIRelation)pElement).getShortName();
				else
					return ((UIRelation)pElement).getLongName();
			}

			// Objects that are not relations fall back to toString(), so a null element would
			// throw here.
			return pElement.toString();
		}
	}

	/**
	 * Manages the contents of the table.
	 */
	class RelationContentProvider implements IStructuredContentProvider {

		/**
		 * Gets the elements for the table viewer.
		 * This method is called whenever <code>TableViewer.setInput()</code> method is called.
		 *
		 * @return array of elements to be displayed in the view
		 *
		 * @param pInput The RelationSet to be displayed in the view
		 */
		public Object[] getElements(Object pInput) {
			// Any input that is not a RelationSet yields null rather than an empty array.
			if (pInput instanceof RelationSet)
				return ((RelationSet)pInput).toArray();

			return null;
		}

		/**
		 * Do nothing. Required by interface
		 */
		public void dispose() {;}

		/**
		 * Do nothing. Required by interface
		 */
		public void inputChanged(Viewer pViewer, Object pOldInput, Object pNewInput) {;}
	}

	/**
	 * Manages the selection of the table, and opens the source viewer when an
	 * item is selected.
	 */
	class RelationSelectionChangedListener implements ISelectionChangedListener {

		/**
		 * Gets notified when the selection changes in the view viewer.
		 */
		public void selectionChanged(SelectionChangedEvent pEvent) {

			// The selection is read from the viewer, not the event. Every change to a relation row
			// opens its fragment's source.
			Object lObjectSelected = ((IStructuredSelection)aRelationsTableViewer.getSelection()).getFirstElement();

			if (lObjectSelected instanceof UIRelation) {
				// The log entry is the fragment's long name, a colon, then the type, for example
				// "name:1".
				Log.selection(RelationsViewer.this.getClass(), new StringBuffer(String.valueOf(((UIRelation)lObjectSelected).getFragment().getLongName())).
					append(":").append(((UIRelation)lObjectSelected).getType()).toString());
				new ViewSourceAction(((UIRelation)lObjectSelected).getFragment(),
					getViewSite().getWorkbenchWindow()).run();
			}
		}
	}

	/**
	 * A <code>ViewerSorter</code> to do the sorting of the relations
	 * in the <code>RelationsViewer</code>
	 */
	public static class RelationsSorter extends ViewerSorter {

		final RelationsViewer aRelationsViewer;

		/**
		 * Constructs an <code>RelationsSorter</code> instance.
		 */
		public RelationsSorter(RelationsViewer pViewer) {
			super();
			aRelationsViewer = pViewer;
		}

		/**
		 * Orders the two elements according to the relation type, smaller
		 * type constants first. If the types are the same compares using
		 * default sorting order (by label).
		 *
		 * @param pViewer the TableViewer.
		 * @param pFirstElement one of the elements to compare
		 * @param pSecondElement the other elements to compare
		 *
		 * @return int a negative, positive, or zero value indicating that the first element
		 * is less than, greater than, or equal to the second element.
		 */
		public int compare(Viewer pViewer, Object pFirstElement, Object pSecondElement) {
			int lReturn = 0;

			// If either element is not a relation, both are ordered by label text alone.
			if ((pFirstElement instanceof UIRelation && pSecondElement instanceof UIRelation) != true)
				lReturn = defaultCompare(pViewer, pFirstElement, pSecondElement);
			else {
				int lType1 = ((UIRelation)pFirstElement).getType();
				int lType2 = ((UIRelation)pSecondElement).getType();

				// Rows are ordered by ascending type first. A type-0 row always precedes a type-1
				// row, whatever their labels are, and only equal types fall back to label order.
				if (lType1 == lType2)
					lReturn = defaultCompare(pViewer, pFirstElement, pSecondElement);
				else if (lType1 < lType2)
					lReturn = -1;
				else
					lReturn = 1;
			}

			return lReturn;
		}

		private int defaultCompare(Viewer pViewer, Object pFirstElement, Object pSecondElement) {
			ILabelProvider lProvider;
			IBaseLabelProvider lBaseLabelProvider;

			// The cast assumes the sorter is attached to a ContentViewer, which holds for the
			// TableViewer in createPartControl().
			lBaseLabelProvider = ((ContentViewer)pViewer).getLabelProvider();

			if(lBaseLabelProvider instanceof ILabelProvider) {
				lProvider = (ILabelProvider)lBaseLabelProvider;	
				String name1 = lProvider.getText(pFirstElement);
				String name2 = lProvider.getText(pSecondElement);
				// The ViewerSorter collator compares the displayed text, so the order follows the
				// short or long names currently shown.
				return collator.compare(name1, name2);
			}
			return collator.compare(pFirstElement.toString(), pSecondElement.toString());
		}
	}
}
