/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.datastructures;

/** Matched observations: a row per block, a column per treatment. */
public class MatchedData {

	private final double[][] data;

	public MatchedData(double[][] data) {
		if(data.length == 0 || data[0].length < 2) throw new IllegalArgumentException("Need blocks of at least two treatments");
		this.data = new double[data.length][];
		for(int i = 0; i < data.length; i++) {
			if(data[i].length != data[0].length) throw new IllegalArgumentException("Blocks differ in length");
			this.data[i] = data[i].clone();
		}
	}

	public double[][] getData() {
		double[][] out = new double[data.length][];
		for(int i = 0; i < data.length; i++) {
			out[i] = data[i].clone();
		}
		return out;
	}
}
