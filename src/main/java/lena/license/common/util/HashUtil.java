package lena.license.common.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class HashUtil {

	/** Rounds of SHA-256 applied to a node UUID before it is stored in or matched against license.xml. */
	public static final int STRETCHING_CNT = 1000;

	/**
	 * Hashes the text with SHA-256, then hashes the hex result again until count rounds are done.
	 * @return lower-case hex of the last round
	 */
	public static String convertToSHA256Stretching(String text, int count) {
		String hash = text;
		for (int i = 0; i < count; i++) {
			hash = DigestUtils.sha256Hex(hash);
		}
		return hash;
	}

	/**
	 * @return Base64 of the MD5 digest (16 bytes once decoded, so it serves as an AES-128 key)
	 */
	public static String convertToMD5(String text) {
		return Base64.encodeBase64String(DigestUtils.md5(text));
	}
}
