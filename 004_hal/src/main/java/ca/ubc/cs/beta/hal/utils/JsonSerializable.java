package ca.ubc.cs.beta.hal.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * An object that can be written as a JSON spec and rebuilt from it. Every spec carries the name of
 * its class under "classname", and the class offers a static fromSpec(String), so
 * {@link Misc#fromSpec(String)} can rebuild any spec. toSpec holds what identifies the object and
 * getHash is the SHA-1 of it; toFullSpec may add descriptive data.
 */
public interface JsonSerializable {

	public static final String CLASSNAME = "classname";

	public JSONObject buildSpec();

	public default String toSpec() {
		return buildSpec().toString();
	}

	public default String toFullSpec() {
		return toSpec();
	}

	public default String getHash() {
		return JsonHelper.sha1(toSpec());
	}

	/**
	 * Implements the spec methods for one object, and holds the static helpers of the spec format.
	 */
	public static final class JsonHelper<T extends JsonSerializable> {

		private final T obj;

		public JsonHelper(T obj) {
			this.obj = obj;
		}

		/**
		 * @return a spec holding only the class name of the object
		 */
		public JSONObject getStubSpec() {
			JSONObject o = new JSONObject();
			o.put(CLASSNAME, obj.getClass().getName());
			return o;
		}

		/**
		 * Objects of the same class are equal when their specs are.
		 */
		public boolean getEquals(Object o) {
			return o == obj || (o != null && o.getClass().equals(obj.getClass())
					&& ((JsonSerializable) o).toSpec().equals(obj.toSpec()));
		}

		/**
		 * Parses a spec and checks that it was written for the given class. A spec without a class
		 * name is accepted, so hand-written specs can be read.
		 *
		 * @throws IllegalArgumentException if the spec names another class
		 */
		public static JSONObject readSpecStub(Class<?> cls, String spec) {
			JSONObject o = JSONObject.fromObject(spec);
			if(o.has(CLASSNAME) && !cls.getName().equals(o.getString(CLASSNAME))) {
				throw new IllegalArgumentException("Spec of " + o.getString(CLASSNAME) + " where " + cls.getName() + " was expected");
			}
			return o;
		}

		/**
		 * @return a JSON object of the map with its keys in sorted order, so equal maps give equal
		 *         text
		 */
		public static JSONObject keySortedObject(Map<String, ?> map) {
			JSONObject o = new JSONObject();
			for(Map.Entry<String, ?> e : new TreeMap<String, Object>(map).entrySet()) {
				o.put(e.getKey(), serializeValue(e.getValue()));
			}
			return o;
		}

		/**
		 * @return the value as JSON can hold it: a serializable object as its spec, a number,
		 *         boolean or null as itself, anything else as its string
		 */
		public static Object serializeValue(Object v) {
			if(v instanceof JsonSerializable) return ((JsonSerializable) v).toSpec();
			if(v == null || v instanceof Number || v instanceof Boolean) return v;
			return v.toString();
		}

		/**
		 * @return tag sets, alternatives of tags that must all be present, as a sorted list of sorted
		 *         lists, so equal sets give equal text
		 */
		public static JSONArray tagSetsToJson(Set<Set<String>> tagSets) {
			List<String> sets = new ArrayList<String>();
			for(Set<String> s : tagSets) {
				sets.add(JSONArray.fromObject(new TreeSet<String>(s)).toString());
			}
			Collections.sort(sets);
			return JSONArray.fromObject("[" + String.join(",", sets) + "]");
		}

		public static Set<Set<String>> tagSetsFromJson(JSONArray a) {
			Set<Set<String>> out = new LinkedHashSet<Set<String>>();
			for(Object s : a) {
				Set<String> tags = new TreeSet<String>();
				for(Object t : (JSONArray) s) {
					tags.add(t.toString());
				}
				out.add(tags);
			}
			return out;
		}

		public static String sha1(String s) {
			try {
				StringBuilder sb = new StringBuilder();
				for(byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			} catch(NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
