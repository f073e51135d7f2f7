package argo.common.util;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Converts a value to other types.
 */
public class Cast {

	private final String value;

	public Cast(String value) {
		this.value = value;
	}

	/**
	 * The value as int, or 0 when it is not a number.
	 */
	public int cint() {
		return NumberUtils.toInt(value);
	}
}
