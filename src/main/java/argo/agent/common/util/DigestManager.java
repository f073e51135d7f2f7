package argo.agent.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

/**
 * Message digests for the keys of the Manager's open API. The digest is given in Base64, which the
 * callers URL-encode.
 */
public class DigestManager {

	public static String digest(String message, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		return Base64.encodeBase64String(md.digest(message.getBytes(StandardCharsets.UTF_8)));
	}
}
