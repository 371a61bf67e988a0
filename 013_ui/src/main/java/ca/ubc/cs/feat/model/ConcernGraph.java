package ca.ubc.cs.feat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The concerns of a program, each with its fragments.
 */
public class ConcernGraph {

	private List<Concern> aConcerns = new ArrayList<Concern>();

	public Concern[] getAllConcerns() {
		return aConcerns.toArray(new Concern[aConcerns.size()]);
	}

	public void addConcern(Concern pConcern) {
		aConcerns.add(pConcern);
	}
}
