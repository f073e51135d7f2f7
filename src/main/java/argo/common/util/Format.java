/*
 * Wraps one value and renders it by its runtime type. Strings and TextValue fill a '#' placeholder
 * mask, Dates use a date pattern, and numbers and DecimalValue use a DecimalFormat pattern. Any
 * other type, or any exception while formatting, falls back to toString.
 */
package argo.common.util;

import argo.common.data.value.DecimalValue;
import argo.common.data.value.TextValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public  class Format {
	private Object value=null;
	public Format(Object value) {
		this.value = value;
	}
	
	public String print() {
		// commons-lang returns "" here for a null value.
		return ObjectUtils.toString(value);
	}
	
	public String print(String format) {
		Object o = value;
		if (o == null) return "";
		if (format == null) return o.toString();
		
		try {
			if (o instanceof String) {
				return format(format, (String)o);
			} else if (o instanceof TextValue) {
				return format(format, ((TextValue)o).value);
			} else if (o instanceof Date) {
				return DateFormatUtils.format((Date)o, format);
			} else if (o instanceof Number || o instanceof BigDecimal) {
				DecimalFormat df = new DecimalFormat(format);
				return df.format(o);
			} else if (o instanceof DecimalValue) {
				DecimalFormat df = new DecimalFormat(format);
				return df.format(((DecimalValue)o).value);
			}
		} catch (Exception e) {}
		return o.toString();
	}

	public String print(String format, Object null_default) {
		Object o = value; 
		if (o == null) o = null_default;
		// The default replaces only null, then goes through the same type dispatch.
		return new Format(o).print(format);
	}
	
	/**
	 * Each '#' takes the next character of s and every other character is copied. Output stops at
	 * the first '#' with nothing left, so "###-####" with "12345" gives "123-45".
	 */
	private String format(String format, String s) {
		int j= 0;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < format.length(); i++) {
			if (format.charAt(i) == '#') {
				if (j<s.length()) {
					sb.append(s.charAt(j++));
				} else {
					return sb.toString();
				}
			} else {
				sb.append(format.charAt(i));
			}
		}
		return sb.toString();
	}
}
