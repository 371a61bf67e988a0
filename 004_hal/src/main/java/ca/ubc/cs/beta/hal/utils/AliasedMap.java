package ca.ubc.cs.beta.hal.utils;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map whose keys can also be reached through aliases. An alias maps to a key of the
 * map; get and containsKey resolve it, while keySet, entrySet, size and equals see only the real
 * keys. For example, with alias "MAX_CPUTIME" for key "captime", get("MAX_CPUTIME") returns the
 * value of "captime".
 */
public class AliasedMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, V> map;
	private final Map<K, K> aliases;

	public AliasedMap(Map<? extends K, ? extends V> map, Map<? extends K, ? extends K> aliases) {
		this.map = Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
		this.aliases = Collections.unmodifiableMap(new LinkedHashMap<K, K>(aliases));
	}

	/**
	 * @return the key an alias stands for, or the argument itself when it is no alias
	 */
	public K resolve(Object key) {
		if(!map.containsKey(key) && aliases.containsKey(key)) return aliases.get(key);
		@SuppressWarnings("unchecked")
		K k = (K) key;
		return k;
	}

	@Override
	public V get(Object key) {
		return map.get(resolve(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(resolve(key));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	/**
	 * @return the alias to key map
	 */
	public Map<K, K> getAliases() {
		return aliases;
	}
}
