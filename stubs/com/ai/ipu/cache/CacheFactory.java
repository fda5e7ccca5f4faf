package com.ai.ipu.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's cache factory, which no registry serves: an in-memory store per name,
 * shared by every getCache call in the JVM. close() keeps the entries.
 */
public class CacheFactory {
	private static final Map<String, Map<String, Object>> stores = new ConcurrentHashMap<>();

	public static ICache getCache(String cacheName) {
		Map<String, Object> store = stores.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>());
		return new ICache() {
			public void put(String key, Object value) {
				store.put(key, value);
			}

			public Object get(String key) {
				return store.get(key);
			}

			public void remove(String key) {
				store.remove(key);
			}

			public void close() {
			}
		};
	}
}
