package com.ai.ipu.basic.cipher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the maker's MD5 helper, which no registry serves: 32 lowercase hex digits.
 */
public class MD5 {
	public static String hexDigest(String text) throws Exception {
		return hexDigest(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String hexDigest(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}
}
