/*
 * Stand-in for Urban Airship's Base64 helper: hands on to the JDK's Base64.
 */
package com.urbanairship.util;

public final class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
