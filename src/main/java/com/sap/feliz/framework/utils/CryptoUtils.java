/*
 * An unknown algorithm name becomes an unchecked IllegalArgumentException.
 */
package com.sap.feliz.framework.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {
	/**
	 * Lower-case hex digest of the text's UTF-8 bytes.
	 */
	public static String getOneWayHash(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads to two digits and prints a negative byte unsigned: 0x0a gives 0a and
				// -1 gives ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
