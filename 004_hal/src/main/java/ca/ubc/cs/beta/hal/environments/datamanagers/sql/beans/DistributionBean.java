package ca.ubc.cs.beta.hal.environments.datamanagers.sql.beans;

import ca.ubc.cs.beta.hal.problems.InstanceDistribution;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;
import ca.ubc.cs.beta.hal.utils.JsonSerializable;

/**
 * The row of an instance distribution. Its hash is that of the instances it holds, in order, so
 * two distributions with the same instances clash whatever their names.
 */
public class DistributionBean extends NameHashBean {

	public DistributionBean() {
	}

	public DistributionBean(InstanceDistribution d) {
		setName(d.getName());
		StringBuilder sb = new StringBuilder();
		for(ProblemInstance i : d) {
			sb.append(i.getHash()).append('\n');
		}
		setHash(JsonSerializable.JsonHelper.sha1(sb.toString()));
	}
}
