/*
 * Keeps an ordered list of fixed-configuration algorithms. Its spec is a stub plus an "algorithms"
 * array of each member's own spec, which fromSpec reads back in the same order.
 */
package ca.ubc.cs.beta.hal.algorithms;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A list of algorithms with fixed configurations, such as the targets of an analysis.
 */
public class ParameterlessAlgorithmList extends ArrayList<ParameterlessAlgorithm> implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	public ParameterlessAlgorithmList(Collection<ParameterlessAlgorithm> algorithms) {
		super(algorithms);
	}

	public ParameterlessAlgorithmList(ParameterlessAlgorithm... algorithms) {
		super(Arrays.asList(algorithms));
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<ParameterlessAlgorithmList>(this).getStubSpec();
		JSONArray a = new JSONArray();
		for(ParameterlessAlgorithm p : this) {
			// The member spec is parsed into a JSON object, so it sits nested in the array rather
			// than as a string.
			a.add(JSONObject.fromObject(p.toSpec()));
		}
		o.put("algorithms", a);
		return o;
	}

	public static ParameterlessAlgorithmList fromSpec(String spec) {
		ParameterlessAlgorithmList out = new ParameterlessAlgorithmList();
		for(Object a : JsonHelper.readSpecStub(ParameterlessAlgorithmList.class, spec).getJSONArray("algorithms")) {
			// Each element is turned back into text for the member's own reader. An empty array
			// gives an empty list.
			out.add(ParameterlessAlgorithm.fromSpec(a.toString()));
		}
		return out;
	}
}
