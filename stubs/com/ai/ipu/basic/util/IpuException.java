package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's exception, which no registry serves.
 */
public class IpuException extends RuntimeException {
	public IpuException(String message) {
		super(message);
	}
}
