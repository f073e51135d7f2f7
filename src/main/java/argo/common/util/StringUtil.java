package argo.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static String trimToEmpty(String s) {
		return StringUtils.trimToEmpty(s);
	}

	/**
	 * Splits s at the first sep into the part before and the part after it. Without sep the whole
	 * string is the first part and the second is "".
	 */
	public static String[] divide(String s, String sep) {
		return new String[] { StringUtils.substringBefore(s, sep), StringUtils.substringAfter(s, sep) };
	}
}
