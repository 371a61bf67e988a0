/*
 * An unchangeable pair of doubles, the x and y of a plot point, printed as "(x, y)".
 */
package ca.ubc.cs.beta.hal.analysis;

/**
 * A point of a plot.
 */
public class Coord {

	private final double x, y;

	public Coord(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
