package argo.common.util;

import java.util.Arrays;

public class CompareUtil {

	/**
	 * Compares two arrays byte by byte (signed), a shorter prefix first; null sorts first.
	 */
	public static int compareTo(byte[] a, byte[] b) {
		return Arrays.compare(a, b);
	}
}
