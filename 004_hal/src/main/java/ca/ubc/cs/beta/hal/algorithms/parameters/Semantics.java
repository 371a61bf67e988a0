package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The semantic names the lab knows, which give parameters and outputs a meaning it acts on: an
 * input naming the instance file, the scenario limits and seed, and the outputs it reads for
 * run time, run length, quality and designs.
 */
public final class Semantics {

	private static final List<String> INSTANCE = Arrays.asList("INSTANCE_FILE");
	private static final List<String> SCENARIO = Arrays.asList("MAX_CPUTIME", "MAX_RUNLENGTH", "SEED");
	private static final List<String> OUTPUT = Arrays.asList("CPUTIME", "RUNLENGTH", "SOLUTION_QUALITY", "DESIGN");

	private static final Map<String, Domain> DOMAINS = new HashMap<String, Domain>();
	private static final Map<String, String> DESCRIPTIONS = new HashMap<String, String>();
	static {
		DOMAINS.put("INSTANCE_FILE", new FileDomain(FileDomain.Restriction.EXISTS));
		DOMAINS.put("MAX_CPUTIME", new RealDomain(0.0, null));
		DOMAINS.put("MAX_RUNLENGTH", new IntegerDomain(0, null));
		DOMAINS.put("SEED", new IntegerDomain(1, Integer.MAX_VALUE));
		DOMAINS.put("CPUTIME", new RealDomain(0.0, null));
		DOMAINS.put("RUNLENGTH", new IntegerDomain(0, null));
		DOMAINS.put("SOLUTION_QUALITY", new RealDomain(null, null));
		DESCRIPTIONS.put("INSTANCE_FILE", "Instance file");
		DESCRIPTIONS.put("MAX_CPUTIME", "Maximum CPU time (s)");
		DESCRIPTIONS.put("MAX_RUNLENGTH", "Maximum run length");
		DESCRIPTIONS.put("SEED", "Random seed");
		DESCRIPTIONS.put("CPUTIME", "CPU time (s)");
		DESCRIPTIONS.put("RUNLENGTH", "Run length");
		DESCRIPTIONS.put("SOLUTION_QUALITY", "Solution quality");
		DESCRIPTIONS.put("DESIGN", "Algorithm design");
	}

	private Semantics() {
	}

	/**
	 * @return the domain values of this semantic lie in, or null if it has none (as DESIGN, whose
	 *         values are algorithms)
	 */
	public static Domain getDomain(String semantic) {
		return DOMAINS.get(semantic);
	}

	/**
	 * @return a readable name for the semantic, or the semantic itself if unknown
	 */
	public static String describe(String semantic) {
		String d = DESCRIPTIONS.get(semantic);
		return d == null ? semantic : d;
	}

	/**
	 * @return the semantics valid for both inputs and outputs; the lab defines none
	 */
	public static Collection<String> getUserSemantics() {
		return Collections.emptyList();
	}

	/**
	 * @return the semantics of inputs whose values come from the problem instance
	 */
	public static Collection<String> getInstanceSemantics() {
		return INSTANCE;
	}

	/**
	 * @return the semantics of inputs that belong to an algorithm's scenario
	 */
	public static Collection<String> getScenarioSemantics() {
		return SCENARIO;
	}

	public static Collection<String> getOutputSemantics() {
		return OUTPUT;
	}
}
