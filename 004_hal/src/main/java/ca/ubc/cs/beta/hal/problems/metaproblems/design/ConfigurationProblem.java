package ca.ubc.cs.beta.hal.problems.metaproblems.design;

import ca.ubc.cs.beta.hal.algorithms.parameters.BooleanDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.problems.Problem;

import java.util.Collections;
import java.util.Map;

/**
 * Finding a design (a configuration) of a target algorithm that performs well on a set of
 * instances. Its semantics name settings a configurator may take: stopOnTies, whether a
 * configurator stops comparing two designs once they tie.
 */
public final class ConfigurationProblem implements Problem {

	public static final Map<String, Domain> semanticDomains = Collections.<String, Domain>singletonMap("stopOnTies", new BooleanDomain(true));

	private ConfigurationProblem() {
	}
}
