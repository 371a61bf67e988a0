/*
 * Stand-in for the JSC statistics library, which no registry serves (README, "Stand-ins under
 * stubs/"): only what 010_racing's JscStatistics calls, computed here or by commons-math3.
 */
package jsc.datastructures;

/** Paired observations (x[i], y[i]). */
public class PairedData {

	private final double[] x, y;

	public PairedData(double[] x, double[] y) {
		if(x.length != y.length) throw new IllegalArgumentException("Samples differ in length");
		this.x = x.clone();
		this.y = y.clone();
	}

	public double[] getX() {
		return x.clone();
	}

	public double[] getY() {
		return y.clone();
	}
}
