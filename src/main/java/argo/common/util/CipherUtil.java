package argo.common.util;

import org.apache.commons.codec.digest.DigestUtils;

public class CipherUtil {

	/**
	 * MD5 digest as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
		return DigestUtils.md5Hex(s);
	}
}
