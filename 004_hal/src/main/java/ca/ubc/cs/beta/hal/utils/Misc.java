package ca.ubc.cs.beta.hal.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.sf.json.JSONObject;

/**
 * Static helpers: rebuilding objects from specs, building maps and sets in place, and this host's
 * name.
 */
public final class Misc {

	private static final Map<Object, WeakReference<Object>> INTERNED = new WeakHashMap<Object, WeakReference<Object>>();

	private Misc() {
	}

	/**
	 * @return the one instance kept for all objects equal to o, so equal immutable objects can be
	 *         shared
	 */
	@SuppressWarnings("unchecked")
	public static <T> T intern(T o) {
		synchronized(INTERNED) {
			WeakReference<Object> ref = INTERNED.get(o);
			Object kept = (ref == null) ? null : ref.get();
			if(kept != null) return (T) kept;
			INTERNED.put(o, new WeakReference<Object>(o));
			return o;
		}
	}

	/**
	 * Rebuilds the object a spec describes by calling the static fromSpec(String) of the class the
	 * spec names under "classname".
	 *
	 * @throws IllegalArgumentException if the spec names no class or a class without fromSpec
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromSpec(String spec) {
		JSONObject o = JSONObject.fromObject(spec);
		if(!o.has(JsonSerializable.CLASSNAME)) {
			throw new IllegalArgumentException("Spec names no class: " + spec);
		}
		String cls = o.getString(JsonSerializable.CLASSNAME);
		try {
			return (T) Class.forName(cls).getMethod("fromSpec", String.class).invoke(null, spec);
		} catch(InvocationTargetException e) {
			if(e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			throw new IllegalArgumentException("Could not rebuild " + cls, e.getCause());
		} catch(ReflectiveOperationException e) {
			throw new IllegalArgumentException("Could not rebuild " + cls, e);
		}
	}

	/**
	 * @return the text of a classpath resource, read as UTF-8
	 * @throws IOException if there is no such resource
	 */
	public static String readResourceToString(String name) throws IOException {
		try(InputStream in = Misc.class.getResourceAsStream(name)) {
			if(in == null) throw new IOException("No resource " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Copies a classpath resource to a file, replacing it.
	 *
	 * @throws IOException if there is no such resource or the file cannot be written
	 */
	public static void copyResourceToFile(String name, File target) throws IOException {
		try(InputStream in = Misc.class.getResourceAsStream(name)) {
			if(in == null) throw new IOException("No resource " + name);
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * @param keysAndValues alternating keys and values, e.g. asMap("a", 1, "b", 2)
	 * @return a mutable map of them, in the given order
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> asMap(Object... keysAndValues) {
		if(keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("A value is missing for key " + keysAndValues[keysAndValues.length - 1]);
		}
		Map<K, V> out = new LinkedHashMap<K, V>();
		for(int i = 0; i < keysAndValues.length; i += 2) {
			out.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return out;
	}

	/**
	 * @return a mutable map of the given entries
	 */
	public static <K, V> Map<K, V> asMap(Set<? extends Map.Entry<? extends K, ? extends V>> entries) {
		Map<K, V> out = new LinkedHashMap<K, V>();
		for(Map.Entry<? extends K, ? extends V> e : entries) {
			out.put(e.getKey(), e.getValue());
		}
		return out;
	}

	/**
	 * @return the name of this host, or "localhost" when it cannot be found
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			return "localhost";
		}
	}

	/**
	 * @return a mutable set of the given elements, in the given order
	 */
	@SafeVarargs
	public static <T> Set<T> asSet(T... elements) {
		return new LinkedHashSet<T>(Arrays.asList(elements));
	}
}
