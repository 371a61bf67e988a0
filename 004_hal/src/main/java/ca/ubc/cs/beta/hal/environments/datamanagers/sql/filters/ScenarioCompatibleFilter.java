package ca.ubc.cs.beta.hal.environments.datamanagers.sql.filters;

import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSetting;
import ca.ubc.cs.beta.hal.environments.datamanagers.sql.AbstractSQLDataManager;
import ca.ubc.cs.beta.hal.utils.JsonSerializable.JsonHelper;

import java.util.Map;
import java.util.TreeMap;

/**
 * For implementations whose runs do not depend on their cutoff: accepts runs whose scenario is
 * the same but for MAX_CPUTIME, made with at least the cutoff asked for, or that ended within it
 * without timing out.
 */
public class ScenarioCompatibleFilter extends AbstractSQLDataManager.SQLRunFilter {

	public ScenarioCompatibleFilter(ParameterSetting scenario) {
		super("R.agnosticScenarioHash = ? AND (R.maxCpuTime IS NULL OR R.maxCpuTime >= ? OR (R.measuredCpuTime <= ? AND "
				+ "NOT (R.status - ROUND(R.status - 0.5)) BETWEEN 0.35 AND 0.45))", agnosticHash(scenario), cutoff(scenario), cutoff(scenario));
	}

	private static String agnosticHash(ParameterSetting scenario) {
		Map<String, Object> m = new TreeMap<String, Object>(scenario);
		m.remove(scenario.resolve("MAX_CPUTIME"));
		return JsonHelper.sha1(JsonHelper.keySortedObject(m).toString());
	}

	private static double cutoff(ParameterSetting scenario) {
		Object max = scenario.get("MAX_CPUTIME");
		return max instanceof Number ? ((Number) max).doubleValue() : Double.MAX_VALUE;
	}
}
