package ca.ubc.cs.beta.hal.analysis;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A plot an analysis outputs: layers of points, each with a title and, where given, a label per
 * point. Its spec holds all of it, so a stored plot is drawn again from its spec.
 */
public class Plot implements JsonSerializable {

	private final List<Layer> layers = new ArrayList<Layer>();

	/**
	 * @param normalize whether the heights are fractions of the values rather than counts
	 * @return the empirical cumulative distribution of the values: a point (v, height) for each
	 *         value v in ascending order, the height counting the values up to it
	 */
	public static List<Coord> makeCDF(List<? extends Number> values, boolean normalize) {
		List<Double> v = new ArrayList<Double>();
		for(Number n : values) {
			v.add(n.doubleValue());
		}
		Collections.sort(v);
		List<Coord> out = new ArrayList<Coord>();
		for(int i = 0; i < v.size(); i++) {
			out.add(new Coord(v.get(i), normalize ? (i + 1.0) / v.size() : i + 1));
		}
		return out;
	}

	/**
	 * @param labels a label per point, or null
	 */
	public void addLayer(List<Coord> data, List<String> labels, String title) {
		layers.add(new Layer(data, labels, title));
	}

	public Layer getLayer(int i) {
		return layers.get(i);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = new JsonHelper<Plot>(this).getStubSpec();
		JSONArray a = new JSONArray();
		for(Layer l : layers) {
			JSONObject lo = new JSONObject();
			lo.put("title", l.title);
			JSONArray points = new JSONArray();
			for(Coord c : l.data) {
				points.add(JSONArray.fromObject(new double[] { c.getX(), c.getY() }));
			}
			lo.put("data", points);
			if(l.labels != null) lo.put("labels", JSONArray.fromObject(l.labels));
			a.add(lo);
		}
		o.put("layers", a);
		return o;
	}

	public static Plot fromSpec(String spec) {
		Plot out = new Plot();
		for(Object lo : JsonHelper.readSpecStub(Plot.class, spec).getJSONArray("layers")) {
			JSONObject l = (JSONObject) lo;
			List<Coord> data = new ArrayList<Coord>();
			for(Object p : l.getJSONArray("data")) {
				data.add(new Coord(((JSONArray) p).getDouble(0), ((JSONArray) p).getDouble(1)));
			}
			List<String> labels = null;
			if(l.has("labels")) {
				labels = new ArrayList<String>();
				for(Object s : l.getJSONArray("labels")) {
					labels.add(s.toString());
				}
			}
			out.addLayer(data, labels, l.getString("title"));
		}
		return out;
	}

	@Override
	public String toString() {
		return toSpec();
	}

	/**
	 * A layer of a plot.
	 */
	public static class Layer {

		private final List<Coord> data;
		private final List<String> labels;
		private final String title;

		Layer(List<Coord> data, List<String> labels, String title) {
			this.data = Collections.unmodifiableList(new ArrayList<Coord>(data));
			this.labels = labels == null ? null : Collections.unmodifiableList(new ArrayList<String>(labels));
			this.title = title;
		}

		public List<Coord> getData() {
			return data;
		}
	}
}
