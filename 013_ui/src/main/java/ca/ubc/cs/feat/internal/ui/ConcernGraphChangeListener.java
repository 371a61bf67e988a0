package ca.ubc.cs.feat.internal.ui;

/**
 * Told of changes to the plug-in's concern graph.
 */
public interface ConcernGraphChangeListener {

	/**
	 * @param pEvent 0 when another concern graph took the current one's place, 1 when the
	 * current concern graph's fragments changed.
	 */
	void concernGraphChanged(int pEvent);

	void concernGraphDeleted();

	void sourceCodeChanged();
}
