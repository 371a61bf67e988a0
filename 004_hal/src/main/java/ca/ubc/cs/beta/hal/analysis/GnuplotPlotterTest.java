package ca.ubc.cs.beta.hal.analysis;

/**
 * Unit tests for {@link GnuplotPlotter}.
 * 
 */
public class GnuplotPlotterTest extends PlotterTest
{
	/**
	 * Supplies the plotter that every test inherited from PlotterTest runs against.
	 */
	public GnuplotPlotterTest()
	{
		plotter = new GnuplotPlotter();
	}

}
