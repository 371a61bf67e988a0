/*
 * Abstract JUnit base that checks any Plotter implementation: a subclass assigns the protected
 * plotter field in its constructor, and every test here then runs against it. Each test builds a
 * Plot from hand-made coordinates, gives it a randomised id and displays it. Most tests then
 * export the plot to a file in the working directory, assert that the file appeared, and delete
 * it. testCsvZip also reads the exported archive back and checks its exact text.
 */
package ca.ubc.cs.beta.hal.analysis;

import ca.ubc.cs.beta.hal.utils.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link Plotter} implementations
 * 
 */
public abstract class PlotterTest 
{
	/**
	 * Plotter implementation
	 */
	protected Plotter plotter;
	
	/**
	 * Prefix used for plot identifiers in testing.
	 */
	protected final String PLOT_ID = "hal_unittest_plot";
	
	@Test
	public void testCDFPlot() throws InterruptedException
	{
		// The repeated values (3, 4 and 5 each appear twice) make the CDF handle ties.
		List<? extends Number> rawdata = Arrays.asList(3, 4, 5, 5, 6, 7, 4, 3);
		List<Coord> data = Plot.makeCDF(rawdata, true);
		Plot plot = new Plot();
		plot.addLayer(data, null, null, null, 2, null, "test");
		// The Math.random suffix gives each call a different id, so plots from separate tests or
		// runs do not share one.
		plot.setId(PLOT_ID + String.valueOf(Math.random()));
		plotter.display(plot);

		File png = new File("unittest.png");
		// deleteOnExit still removes the file if an assertion below fails before the explicit
		// delete is reached.
		png.deleteOnExit();
		// Precondition: no file of this name may be left in the working directory, or the test
		// fails whatever the plotter does.
		Assert.assertFalse(png.exists());
		plotter.writePNG(plot, png, 800, 600);
		Assert.assertTrue(png.exists());
		png.delete();

		File eps = new File("unittest.eps");
		eps.deleteOnExit();
		plotter.writeEPS(plot, eps);
		Assert.assertTrue(eps.exists());
		eps.delete();
	}

	@Test
	public void testScatterPlot()
	{
		List<Coord> data = new LinkedList<Coord>();
		List<Coord> xerror = new LinkedList<Coord>();
		List<Coord> yerror = new LinkedList<Coord>();

		data.add(new Coord(0.0, 0.0));
		// Each error Coord holds the lower and upper bound for the data point at the same index,
		// as the xlower/xupper and ylower/yupper CSV columns in testCsvZip show.
		xerror.add(new Coord(-0.1, 0.1));
		yerror.add(new Coord(-0.3, 0.2));
		data.add(new Coord(1.0, 4.0));
		xerror.add(new Coord(0.9, 1.2));
		yerror.add(new Coord(3.3, 4.2));

		Plot plot = new Plot();
		plot.addLayer(data, xerror, yerror, null, 3, null, "test");
		plot.setId(PLOT_ID + String.valueOf(Math.random()));
		plotter.display(plot);

		File png = new File("unittest.png");
		png.deleteOnExit();
		Assert.assertFalse(png.exists());
		plotter.writePNG(plot, png, 800, 600);
		Assert.assertTrue(png.exists());
		png.delete();
	}

	@Test
	public void testCsvZip() throws IOException
	{
		List<Coord> data = new LinkedList<Coord>();
		List<Coord> xerror = new LinkedList<Coord>();
		List<Coord> yerror = new LinkedList<Coord>();
		List<String> labels = new LinkedList<String>();

		data.add(new Coord(0.0, 0.0));
		xerror.add(new Coord(-0.1, 0.1));
		yerror.add(new Coord(-0.3, 0.2));
		labels.add("one");
		data.add(new Coord(1.0, 4.0));
		xerror.add(new Coord(0.9, 1.2));
		yerror.add(new Coord(3.3, 4.2));
		labels.add("two");

		Plot plot = new Plot();
		plot.addLayer(data, xerror, yerror, labels, 3, null, "test");
		plot.setId(PLOT_ID + String.valueOf(Math.random()));
		plotter.display(plot);

		File zip = new File("unittest_csv.zip");
		zip.deleteOnExit();
		Assert.assertFalse(zip.exists());
		plotter.writeCsvZip(plot, zip);
		Assert.assertTrue(zip.exists());
			
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		BufferedReader br = new BufferedReader(new InputStreamReader(zis));
		try
		{
			// The archive must hold exactly one entry, named after the layer title "test".
			ZipEntry entry = zis.getNextEntry();
			Assert.assertTrue(br.ready());
			Assert.assertEquals("test.csv", entry.getName());
			Assert.assertEquals("label,x,y,xlower,xupper,ylower,yupper", br.readLine());
			// Rows follow the header's column order, with values printed by Double.toString, so 0
			// appears as 0.0.
			Assert.assertEquals("one,0.0,0.0,-0.1,0.1,-0.3,0.2", br.readLine());
			Assert.assertEquals("two,1.0,4.0,0.9,1.2,3.3,4.2", br.readLine());
			Assert.assertFalse(br.ready());
			Assert.assertEquals(null, zis.getNextEntry());
		}
		finally
		{
			br.close();
			zip.delete();
		}
	}
	
	@Test
	public void testScatterPlotFromSerialized()
	{
		List<Coord> data = new LinkedList<Coord>();
		List<Coord> xerror = new LinkedList<Coord>();
		List<Coord> yerror = new LinkedList<Coord>();

		data.add(new Coord(0.0, 0.0));
		xerror.add(new Coord(-0.1, 0.1));
		yerror.add(new Coord(-0.3, 0.2));
		data.add(new Coord(1.0, 4.0));
		xerror.add(new Coord(0.9, 1.2));
		yerror.add(new Coord(3.3, 4.2));

		Plot plot = new Plot();
		plot.addLayer(data, xerror, yerror, null, 3, null, "test");
		plot.setId(PLOT_ID + String.valueOf(Math.random()));
		// The plot makes a round trip through its spec string; the test passes if the rebuilt plot
		// can be displayed without an exception.
		String s = plot.toSpec();
		plot = (Plot)Misc.fromSpec(s);	
		plotter.display(plot);
	}
}
