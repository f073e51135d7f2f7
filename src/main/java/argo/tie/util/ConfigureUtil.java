package argo.tie.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits the text of a "key=value" configuration file (such as a server's conf/advertiser.conf),
 * keeping its comments, order and other lines.
 */
public class ConfigureUtil {

	/**
	 * Gives each key of newConfig its value: every line that sets the key ("key=value" or "key: value",
	 * not commented out) gets the new value, and a key that no line sets is added at the end. A null
	 * value leaves the key as it is.
	 *
	 * @param config the file's text
	 * @param newConfig key -> new value (written with String.valueOf)
	 * @return the changed text
	 */
	public static String replaceConfigureString(String config, Map<String, Object> newConfig) {
		String text = config == null ? "" : config;
		for (Map.Entry<String, Object> entry : newConfig.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			String value = String.valueOf(entry.getValue());
			Matcher matcher = Pattern.compile("^([ \\t]*" + Pattern.quote(entry.getKey()) + "[ \\t]*[=:][ \\t]*).*$",
					Pattern.MULTILINE).matcher(text);
			if (matcher.find()) {
				text = matcher.replaceAll("$1" + Matcher.quoteReplacement(value));
			} else {
				String lineEnd = text.contains("\r\n") ? "\r\n" : "\n";
				text = text + (text.isEmpty() || text.endsWith("\n") ? "" : lineEnd) + entry.getKey() + "=" + value + lineEnd;
			}
		}
		return text;
	}
}
