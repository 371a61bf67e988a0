package ca.ubc.cs.feat.internal.ui;

import ca.ubc.cs.feat.model.Concern;
import ca.ubc.cs.feat.model.PrimitiveFragment;

/**
 * A fragment as a row of the RelationsViewer, typed by where it stands in a concern:
 * 0 the fragment is in the concern, 1 its inverse is (the row shows it transposed),
 * 2 neither (a detected relation).
 */
public class UIRelation {

	private PrimitiveFragment aFragment;
	private int aType;

	public UIRelation(PrimitiveFragment pFragment, Concern pConcern) {
		aFragment = pFragment;
		if (pConcern.contains(pFragment))
			aType = 0;
		else if (pConcern.contains(pFragment.getInversedFragment()))
			aType = 1;
		else
			aType = 2;
	}

	public int getType() {
		return aType;
	}

	public PrimitiveFragment getFragment() {
		return aFragment;
	}

	public String getShortName() {
		return aFragment.getShortName();
	}

	public String getLongName() {
		return aFragment.getLongName();
	}
}
