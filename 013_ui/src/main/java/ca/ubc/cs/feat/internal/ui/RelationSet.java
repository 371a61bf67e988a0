package ca.ubc.cs.feat.internal.ui;

import java.util.HashSet;

/**
 * The relations that a RelationsViewer lists.
 */
public class RelationSet extends HashSet<UIRelation> {
}
