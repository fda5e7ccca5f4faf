package com.ai.ipu.cache.util;

/**
 * Stand-in for the maker's cache settings, which no registry serves: one fixed cache name.
 */
public class IpuCacheUtil {
	public static String getCacheName() {
		return "ipu";
	}
}
