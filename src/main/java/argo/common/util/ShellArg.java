/*
 * Parses command-line tokens into options. A token starting with '-' is a key, and the next one or
 * two tokens not starting with '-' become its first and second values, kept in two maps. A key
 * with no value maps to "". Plain tokens not attached to a key are skipped.
 */
package argo.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ShellArg {
	private HashMap<String, String> parameter = new HashMap<String, String>();
	private HashMap<String, String> parameter2 = new HashMap<String, String>();

	public ShellArg(String[] arg) {
		for (int i=0; i < arg.length; i++) {
			if (arg[i].startsWith("-")) {
				// A value that begins with '-', such as a negative number, is read as a new key
				// instead.
				if (!(i+1 < arg.length) || arg[i+1].startsWith("-")) {
					parameter.put(arg[i], "");
				} else {
					String key = arg[i];
					parameter.put(key, arg[i+1]);
					i++;
					// Example: "-p 8080 x y -v" gives -p=8080 with second value x, y is ignored,
					// and -v maps to "".
					if ((i+1 < arg.length) && !arg[i+1].startsWith("-")) {
						parameter2.put(key, arg[i+1]);
						i++;
					}
				}
			}
		}
	}

	public boolean hasKey(String key) {
		return parameter.containsKey(key);
	}
	
	public Set<String> keys() {
		return parameter.keySet();
	}

	public String getValue(String key) {
		return parameter.get(key);
	}
	
	public String getValue(String key, String def) {
		String s = parameter.get(key);
		if (StringUtils.isEmpty(s)) return def;
		return s;
	}
	
	public int getValue(String key, int def) {
		String s = parameter.get(key);
		if (StringUtils.isEmpty(s)) return def;
		return new Cast(s).cint();
	}
	
	public String getValue2(String key) {
		return parameter2.get(key);
	}
	
	public String putValue(String key, String value) {
		return parameter.put(key, value);
	}
	
	/**
	 * Output order follows the HashMap, not the input. Empty values come out as "\"\"", so a flag
	 * gains a quoted empty value.
	 */
	public String[] toStringArray() {
		ArrayList<String> arr = new ArrayList<String>();
		
		Iterator<String> itr = parameter.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			String value1 = parameter.get(key);
			String value2 = parameter2.get(key);
			arr.add(key);
			add(arr, value1);
			add(arr, value2);
		}
		return arr.toArray(new String[arr.size()]);
	}

	private void add(ArrayList<String> arr, String value) {
		if (value != null) {
			if (value.length() == 0 || value.indexOf(' ')>=0) {
				arr.add("\""+value+"\"");
			} else {
				arr.add(value);
			}
		}
	}
}
