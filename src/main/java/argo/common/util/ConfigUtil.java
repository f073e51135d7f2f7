/*
 * Reads a line-based key=value text file into a LinkedMap and can print it back out. load trims
 * each line and gathers entry text in a buffer. checkprev moves that text into the map when a
 * blank line, a comment, a new entry or the end of the file follows. Blank and '#' lines are
 * stored under "#" plus their zero-based line index, so toString can print them back among the
 * entries.
 */
package argo.common.util;

import argo.common.log.CommonLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;

public class ConfigUtil {
	
	public LinkedMap<String, String> map; 
	
	public ConfigUtil(String filename) throws IOException {
		map = load(filename);
	}
	
	private LinkedMap<String, String> load(String filename) throws IOException {
		LinkedMap<String, String> map = new LinkedMap<String, String>();
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		try {
			String line = "";
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			while (line != null) {
				// Lines are trimmed, so indentation is lost and a backslash followed by spaces
				// still marks a continuation.
				line = StringUtils.trim(reader.readLine());
				if (line == null) {
					// last line
					checkprev(map, line, buffer);
					break;
				} else if (line.equals("")) {
					checkprev(map, line, buffer);
					map.put("#" + i, line);
				} else if (line.endsWith("\\")) {
					// This line joins the buffer only if the buffer already ends with a backslash;
					// otherwise it opens a new entry and the old one is flushed first.
					if (!StringUtils.endsWith(buffer, "\\")) {
						checkprev(map, line, buffer);
					}
					append(line, buffer);
				} else if (line.startsWith("#")) {
					checkprev(map, line, buffer);
					map.put("#" + i, line);
				} else {	
					// Flush before buffering: a new key=value line ends the previous entry, unless the
					// previous line ended with a backslash and this line continues it.
					if (!StringUtils.endsWith(buffer, "\\")) {
						checkprev(map, line, buffer);
					}
					append(line, buffer);
				}
				// i counts every line read, so a blank third line is kept under "#2".
				i++;
			}
		} finally {
			FileUtil.close(reader);
		}
		return map;
	}
	
	private void append(String line, StringBuffer buffer) {
		if (buffer.length() > 0) {
			buffer.append("\n");
		} 
		buffer.append(line);
	}

	// Stores the buffered key=value entry, if any, and clears the buffer
	private void checkprev(LinkedMap<String, String> map, String line, StringBuffer buffer) {
		if (buffer.length() > 0) {
			// The joined text keeps its backslashes and newlines, so a continued value is stored
			// as it was written.
			String[] keyValue = StringUtil.divide(buffer.toString(), "=");
			map.put(keyValue[0], keyValue[1]);
			buffer.setLength(0);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> en = map.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = map.get(key);
			if (sb.length() > 0) {
				sb.append("\n");
			}
			// Comment and blank entries print only their stored line; entries are joined by
			// newlines, with none at the end.
			if (key.startsWith("#")) {
				sb.append(value);
			} else {
				sb.append(key).append("=").append(value);
			}
		}
		return sb.toString();
	}
	
	public String put(String key, String value) {
		return map.put(key, value);
	}
	
	public String get(String key) {
		return map.get(key);
	}
	
	public static void main(String[] args) throws IOException {
		ConfigUtil confu = new ConfigUtil("C:/test/tomcat/conf/logging.properties");
		CommonLogger.println(confu);
	}
}
