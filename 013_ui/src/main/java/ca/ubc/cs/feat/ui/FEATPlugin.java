package ca.ubc.cs.feat.ui;

import ca.ubc.cs.feat.internal.ui.ConcernGraphChangeListener;
import ca.ubc.cs.feat.model.ConcernGraph;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in: holds the current concern graph, tells its listeners of changes, and serves
 * the plug-in's strings and icons.
 */
public class FEATPlugin extends AbstractUIPlugin {

	private static ConcernGraph aConcernGraph;
	private static List<ConcernGraphChangeListener> aListeners = new CopyOnWriteArrayList<ConcernGraphChangeListener>();
	private static ResourceBundle aResources = ResourceBundle.getBundle("ca.ubc.cs.feat.ui.FEATPluginResources");

	public static boolean hasConcernGraph() {
		return aConcernGraph != null;
	}

	public static ConcernGraph getConcernGraph() {
		return aConcernGraph;
	}

	/**
	 * Makes pGraph the current concern graph and tells the listeners (event 0).
	 */
	public static void setConcernGraph(ConcernGraph pGraph) {
		aConcernGraph = pGraph;
		fireConcernGraphChanged(0);
	}

	public static void fireConcernGraphChanged(int pEvent) {
		for (ConcernGraphChangeListener lListener : aListeners)
			lListener.concernGraphChanged(pEvent);
	}

	public static void addConcernGraphChangeListener(ConcernGraphChangeListener pListener) {
		aListeners.add(pListener);
	}

	public static void removeConcernGraphChangeListener(ConcernGraphChangeListener pListener) {
		aListeners.remove(pListener);
	}

	public static String getResourceString(String pKey) {
		return aResources.getString(pKey);
	}

	/**
	 * Returns the descriptor of an icon of the plug-in's icons folder.
	 */
	public static ImageDescriptor getImageDescriptor(String pFileName) {
		return ImageDescriptor.createFromURL(FEATPlugin.class.getResource("/icons/" + pFileName));
	}
}
