package argo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The object hash the Manager keys objects by.
 */
public class HashUtil {

	/**
	 * CRC32 of the UTF-8 bytes, as a signed int; null hashes as 0.
	 */
	public static int hash(String s) {
		if (s == null) {
			return 0;
		}
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return (int) crc.getValue();
	}
}
