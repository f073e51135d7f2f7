/*
 * Enumerates sampling intervals, each with a one-byte wire code (1 to 6) and its length in
 * milliseconds. Two static maps, built when the class loads, resolve a constant by code or by
 * constant name, and getCodeBySec picks a code from a period in seconds.
 */
package argo.common.data;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public enum TimeTypeEnum {
	REALTIME(1, 30000), ONE_MIN(2, 60000), FIVE_MIN(3, 300000), TEN_MIN(4,
			600000), HOUR(5, 3600000), DAY(6, 86400000);

	private static final Map<Byte, TimeTypeEnum> lookup = new HashMap<Byte, TimeTypeEnum>();
	private static final Map<String, TimeTypeEnum> lookname = new HashMap<String, TimeTypeEnum>();

	static {
		for (TimeTypeEnum s : EnumSet.allOf(TimeTypeEnum.class)) {
			lookup.put(s.getCode(), s);
			lookname.put(s.name(), s);
		}
	}

	private byte code;
	private long time;

	private TimeTypeEnum(int code, long time) {
		this.code = (byte) code;
		this.time = time;
	}

	public byte getCode() {
		return this.code;
	}

	public long getTime() {
		return this.time;
	}

	public static TimeTypeEnum get(byte code) {
		return lookup.get(code);
	}

	public static TimeTypeEnum get(String name) {
		return lookname.get(name);
	}

	public static String getString(byte code) {
		// ObjectUtils.toString yields the constant's name, or an empty string when the code is
		// unknown.
		return ObjectUtils.toString(lookup.get(code));
	}

	public static byte getCode(String name) {
		TimeTypeEnum o = get(name);
		if (o == null) {
			// 0 is not the code of any constant, so it marks an unknown name.
			return 0;
		} else {
			return o.getCode();
		}
    }


	/**
	 * Periods under 60 s map to REALTIME, and only exactly 60, 300, 600 or 3600 map to their own
	 * intervals; every other value falls to DAY, e.g. 120 gives 6.
	 */
	public static byte getCodeBySec(int seconds){
		if(seconds < 60) {
			return TimeTypeEnum.REALTIME.getCode();
		}
		switch (seconds) {
			case 60 : return TimeTypeEnum.ONE_MIN.getCode();
			case 300 : return TimeTypeEnum.FIVE_MIN.getCode();
			case 600 : return TimeTypeEnum.TEN_MIN.getCode();
			case 3600 : return TimeTypeEnum.HOUR.getCode();
			default:return TimeTypeEnum.DAY.getCode();
		}
	}

}
