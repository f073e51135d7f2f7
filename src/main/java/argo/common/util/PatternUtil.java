package argo.common.util;

import java.util.regex.Pattern;

/**
 * Wildcard patterns over paths: '*' matches any run of characters, '?' any one character, and
 * everything else only itself.
 */
public class PatternUtil {

	public static Pattern compileWildcardPattern(String wildcard) {
		StringBuilder regex = new StringBuilder();
		for (String part : wildcard.split("(?<=[*?])|(?=[*?])")) {
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString());
	}

	/**
	 * True when the whole of s matches p.
	 */
	public static boolean matches(Pattern p, String s) {
		return p.matcher(s).matches();
	}
}
