package lena.license.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	/**
	 * Splits on the literal separator and keeps empty tokens, so each field stays at its position.
	 */
	public static String[] split(String str, String separator) {
		return StringUtils.splitByWholeSeparatorPreserveAllTokens(str, separator);
	}

	public static String nvl(String str, String defaultValue) {
		return str == null ? defaultValue : str;
	}
}
