package ca.ubc.cs.feat.internal.ui;

import ca.ubc.cs.feat.model.ConcernGraph;
import ca.ubc.cs.feat.ui.FEATPlugin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard page that names the new concern graph's file and creates it.
 */
public class CreateConcernGraphPage extends WizardPage {

	private File aFolder;
	private Text aFileText;

	/**
	 * The file goes in the selected folder, or else in the working directory.
	 */
	public CreateConcernGraphPage(IWorkbench pWorkbench, IStructuredSelection pSelection) {
		super("CreateConcernGraphPage");
		setTitle("Concern Graph");
		setDescription("Create a new concern graph file.");
		Object lSelected = pSelection.getFirstElement();
		aFolder = lSelected instanceof File ? (File)lSelected : new File(System.getProperty("user.dir"));
	}

	public void createControl(Composite pParent) {
		Composite lComposite = new Composite(pParent, SWT.NONE);
		lComposite.setLayout(new GridLayout(2, false));
		new Label(lComposite, SWT.NONE).setText("File:");
		aFileText = new Text(lComposite, SWT.BORDER);
		aFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		aFileText.setText(new File(aFolder, "concerns.cg").getPath());
		setControl(lComposite);
	}

	/**
	 * Writes an empty concern graph to the named file and makes it the plug-in's concern graph.
	 */
	public void finish(IProgressMonitor pMonitor) {
		pMonitor.beginTask("Creating concern graph", 1);
		try {
			Files.writeString(Path.of(aFileText.getText()), "<concerngraph/>\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		FEATPlugin.setConcernGraph(new ConcernGraph());
		pMonitor.done();
	}
}
