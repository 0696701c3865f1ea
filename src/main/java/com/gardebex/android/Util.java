package com.gardebex.android;

/**
 * Small text helpers.
 */
public class Util {

	/**
	 * Turns each ASCII letter 13 places on in its alphabet, keeping its case; other characters
	 * stay. Applied twice it gives the text back.
	 */
	public static String rot13(String value) {
		StringBuilder result = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c >= 'a' && c <= 'z') {
				c = (char) ('a' + (c - 'a' + 13) % 26);
			} else if (c >= 'A' && c <= 'Z') {
				c = (char) ('A' + (c - 'A' + 13) % 26);
			}
			result.append(c);
		}
		return result.toString();
	}
}
