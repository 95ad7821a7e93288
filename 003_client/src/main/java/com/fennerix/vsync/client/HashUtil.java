package com.fennerix.vsync.client;

import java.util.HexFormat;

/**
 * Block hashes as lowercase hex strings, the form they take in JSON and in URL paths.
 */
public class HashUtil {

	public static String toString(byte[] hash) {
		return HexFormat.of().formatHex(hash);
	}

	public static byte[] fromString(String hash) {
		return HexFormat.of().parseHex(hash);
	}
}
