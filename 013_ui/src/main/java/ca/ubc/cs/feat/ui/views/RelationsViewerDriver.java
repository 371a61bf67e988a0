package ca.ubc.cs.feat.ui.views;

/**
 *
 * A driver controls the interactions between a model and a view. Hence,
 * driver should be context specific (context being what is currently selected
 * on the screen).
 */
public interface RelationsViewerDriver {

}
