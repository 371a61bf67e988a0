package ca.ubc.cs.beta.hal.algorithms.parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * The set of values a parameter or output may take, with an optional default. Domains are written
 * as text: Real[0, inf), Real() for all reals, Integer[1, 10] (integer bounds always include
 * their end points), Boolean(), String(regex), File(EXISTS) or File(ANY), and a list of values
 * such as [1, 2, a] for a categorical domain. The spec of a domain is a JSON object holding that
 * text (or a JSON array of values) under "domain", and "default" and "scale" when set.
 */
public abstract class Domain {

	private static final Pattern DOMAIN = Pattern.compile("\\s*(\\w+)\\s*([(\\[])(.*)([)\\]])\\s*", Pattern.DOTALL);

	private Object defaultValue = null;

	/**
	 * @return the value in this domain's type, without checking that it lies in the domain
	 * @throws IllegalArgumentException if it cannot be read as such a value
	 */
	public abstract Object cast(Object o);

	protected abstract boolean isMember(Object value);

	/**
	 * @return the domain as text, e.g. Real[0.0, inf)
	 */
	protected abstract Object describe();

	/**
	 * @return whether the value, after casting, lies in the domain
	 */
	public boolean contains(Object o) {
		if(o == null) return false;
		try {
			return isMember(cast(o));
		} catch(IllegalArgumentException e) {
			return false;
		}
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the default once the subclass is built; null leaves none.
	 *
	 * @throws IllegalArgumentException if the default lies outside the domain
	 */
	protected void setDefault(Object dflt) {
		if(dflt == null || dflt instanceof JSONNull) return;
		Object v = cast(dflt);
		if(!isMember(v)) throw new IllegalArgumentException("Default " + dflt + " is not in " + this);
		defaultValue = v;
	}

	protected NumericalDomain.Scale getSpecScale() {
		return null;
	}

	public String toFullSpec() {
		JSONObject o = new JSONObject();
		o.put("domain", describe());
		if(defaultValue != null) o.put("default", defaultValue instanceof Number || defaultValue instanceof Boolean ? defaultValue : defaultValue.toString());
		if(getSpecScale() != null) o.put("scale", getSpecScale().name());
		return o.toString();
	}

	@Override
	public String toString() {
		return describe().toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Domain && o.getClass().equals(getClass()) && ((Domain) o).toFullSpec().equals(toFullSpec());
	}

	@Override
	public int hashCode() {
		return toFullSpec().hashCode();
	}

	/**
	 * Reads a domain from its spec: a JSON object with "domain" and optional "default" and
	 * "scale", or the domain alone as text or as a JSON array of values.
	 *
	 * @throws IllegalArgumentException for a spec that names no known domain
	 */
	public static Domain fromSpec(Object spec) {
		if(spec instanceof String && ((String) spec).trim().startsWith("{")) {
			spec = JSONObject.fromObject(spec);
		}
		if(spec instanceof JSONObject) {
			JSONObject o = (JSONObject) spec;
			String scale = o.has("scale") ? o.getString("scale") : null;
			return create(o.get("domain"), o.opt("default"), scale == null ? null : NumericalDomain.Scale.valueOf(scale.toUpperCase()));
		}
		return create(spec, null, null);
	}

	private static Domain create(Object d, Object dflt, NumericalDomain.Scale scale) {
		if(d instanceof Collection) {
			return new CategoricalDomain((Collection<?>) d, dflt);
		}
		String text = String.valueOf(d).trim();
		if(text.startsWith("[")) {
			List<Object> values = new ArrayList<Object>();
			for(String s : text.substring(1, text.length() - 1).split(",")) {
				if(s.trim().length() > 0) values.add(parseScalar(s.trim()));
			}
			return new CategoricalDomain(values, dflt);
		}
		Matcher m = DOMAIN.matcher(text);
		if(!m.matches()) throw new IllegalArgumentException("Unknown domain: " + text);
		String kind = m.group(1);
		String inner = m.group(3).trim();
		if("Real".equals(kind) || "Integer".equals(kind)) {
			String[] b = inner.split(",", 2);
			String lo = b[0].trim();
			String hi = b.length > 1 ? b[1].trim() : "";
			if("Real".equals(kind)) {
				return new RealDomain(parseBound(lo), parseBound(hi), "(".equals(m.group(2)), ")".equals(m.group(4)), scale, toNumber(dflt));
			}
			Double l = parseBound(lo), h = parseBound(hi);
			return new IntegerDomain(l == null || l.isInfinite() ? null : (Number) l.longValue(),
					h == null || h.isInfinite() ? null : (Number) h.longValue(), scale, toNumber(dflt));
		} else if("Boolean".equals(kind)) {
			Boolean v = dflt == null || dflt instanceof JSONNull ? null : (Boolean) new BooleanDomain(null).cast(dflt);
			return inner.length() == 0 ? new BooleanDomain(v)
					: new BooleanDomain(v, inner.startsWith("!") ? inner.substring(1) : inner, inner.startsWith("!"));
		} else if("String".equals(kind)) {
			return new StringDomain(inner.length() == 0 ? null : inner, dflt == null || dflt instanceof JSONNull ? null : dflt.toString());
		} else if("File".equals(kind)) {
			FileDomain.Restriction r = inner.length() == 0 ? FileDomain.Restriction.ANY : FileDomain.Restriction.valueOf(inner.toUpperCase());
			return new FileDomain(r, dflt == null || dflt instanceof JSONNull ? null : dflt.toString());
		}
		throw new IllegalArgumentException("Unknown domain: " + text);
	}

	/**
	 * @return an empty bound or one of inf, +inf and -inf as null or infinity, else the number
	 */
	private static Double parseBound(String s) {
		if(s.length() == 0) return null;
		String t = s.toLowerCase();
		if(t.equals("inf") || t.equals("+inf") || t.equals("infinity")) return Double.POSITIVE_INFINITY;
		if(t.equals("-inf") || t.equals("-infinity")) return Double.NEGATIVE_INFINITY;
		return Double.valueOf(s);
	}

	private static Number toNumber(Object o) {
		if(o == null || o instanceof JSONNull) return null;
		if(o instanceof Number) return (Number) o;
		return Double.valueOf(o.toString());
	}

	private static Object parseScalar(String s) {
		try {
			return Long.valueOf(s);
		} catch(NumberFormatException e) {
			try {
				return Double.valueOf(s);
			} catch(NumberFormatException e2) {
				return s;
			}
		}
	}

	/**
	 * @return the JSON form of a list of values
	 */
	static JSONArray toJsonArray(Collection<?> values) {
		JSONArray a = new JSONArray();
		for(Object v : values) {
			a.add(v instanceof Number || v instanceof Boolean ? v : String.valueOf(v));
		}
		return a;
	}
}
