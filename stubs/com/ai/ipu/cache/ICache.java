package com.ai.ipu.cache;

/**
 * Stand-in for the maker's cache interface, which no registry serves.
 */
public interface ICache {
	void put(String key, Object value);

	Object get(String key);

	void remove(String key);

	void close();
}
