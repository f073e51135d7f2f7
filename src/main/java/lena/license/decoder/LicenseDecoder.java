/*
 * Decodes an encrypted license key into a License by RSA-decrypting it with a public key and
 * splitting the plaintext into fields. The key is loaded once, by a constructor, from a classpath
 * resource, a file path or a supplied Key. Each decode call then runs Base64 decoding, RSA
 * decryption and field mapping, in that order. The two-argument decode also copies
 * contract-related values from a caller-supplied License onto the result.
 */
package lena.license.decoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import lena.license.common.util.FileUtil;
import lena.license.common.util.StringUtil;
import lena.license.common.util.SystemUtil;
import lena.license.common.vo.License;

/**
 * Lena License Decoder Class
 */

public class LicenseDecoder {

	/**
	 * RSA public key used by every decode call; each constructor sets it once and it is not
	 * changed afterwards.
	 */
	private Key publicKey;
	
	/**
	 * Loads the key from the classpath resource keystore/lena.pub. A missing resource, or a key
	 * that cannot be parsed, surfaces as a RuntimeException. The stream is closed in finally
	 * whether or not loading succeeds.
	 */
	public LicenseDecoder() {
		InputStream is = null;
		try {
			is = getClass().getClassLoader().getResourceAsStream("keystore/lena.pub");
			if (is == null) throw new RuntimeException("Public key file does not exist.");
			
			this.publicKey = readPublicKey(is);
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtil.close(is);
		}		
	}
	
	public LicenseDecoder(String publicKeyFilePath) {
		this.publicKey = readPublicKey(publicKeyFilePath);
	}
	
	public LicenseDecoder(Key publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Reads as many bytes as the stream reports available. It treats them as Base64 text of an
	 * X.509-encoded RSA public key. Any I/O or key-spec failure is wrapped in a RuntimeException.
	 */
	private Key readPublicKey(InputStream inputStream) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(inputStream);
			
			byte[] keyBytes = new byte[dis.available()];
			dis.readFully(keyBytes);
	
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return factory.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(keyBytes))); 
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtil.close(dis);
		}
	}
	
	private Key readPublicKey(String publicKeyFilePath) {
		FileInputStream fis = null;
		try {
			return readPublicKey(new FileInputStream(publicKeyFilePath));
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtil.close(fis);
		}
	}
	
	/**
	 * Base64-decodes the license key and RSA-decrypts it (PKCS#1 padding) with the public key. The
	 * result is built into a String using the platform default charset. On IBM Java without a
	 * BouncyCastle provider, the provider is added only for this call.
	 */
	private String getDecodedLicenseKey(String licenseKey) {
		String decodedLicenseKey = null;
		boolean hasAddedBouncyCastleProvider = false;
		try {
			// Bouncy Castle
			if(SystemUtil.isIbmJava() && !SystemUtil.isExistsBouncyCastleProvider()) {
				SystemUtil.addBouncyCastleProvider();
				hasAddedBouncyCastleProvider = true;
			}
			
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	        cipher.init(Cipher.DECRYPT_MODE, publicKey);
	        decodedLicenseKey = new String(cipher.doFinal(Base64.decodeBase64(licenseKey)));			
		} catch(Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (hasAddedBouncyCastleProvider) {
				// The added provider is removed again unless the process command line contains
				// NodeAgentServer; in that process it stays registered.
				if (!System.getProperty("sun.java.command", "").contains("NodeAgentServer")) {
					SystemUtil.removeBouncyCastleProvider();
				}
			}
		}
		return decodedLicenseKey;
	}
	
	/**
	 * @param licenseKey
	 * @return License
	 */
	public License decode(String licenseKey) {
		License decodedLicense = new License();
		try {
			String decodedLicenseKey = getDecodedLicenseKey(licenseKey);
			// The plaintext is pipe-separated in a fixed order. The first eight fields are
			// required, and fewer than eight causes an index exception that is rethrown as a
			// RuntimeException. Each optional field is read only if more values remain. For
			// example, 8 values fill only the required fields, while 10 values also fill the
			// instance limit and the IP/port-LENA_HOME field.
			String[] values = StringUtil.split(decodedLicenseKey, "|");
			
			int idx = 0;
			decodedLicense.setIssueNo(values[idx++]);
			decodedLicense.setType(values[idx++]);
			decodedLicense.setCustomerName(values[idx++]);
			decodedLicense.setSystemName(values[idx++]);
			decodedLicense.setCpuCoreLimit(values[idx++]);
			decodedLicense.setMacAddress(values[idx++]);
			decodedLicense.setStartDate(values[idx++]);
			decodedLicense.setEndDate(values[idx++]);
			
			// Optional fields, present only when the key carries them
			if (values.length > idx) decodedLicense.setInstanceLimit(values[idx++]);
			
			if (values.length > idx) {
				// One field is stored as both the IP/port and the LENA_HOME value.
				String value = values[idx++];
				decodedLicense.setIpPort(value);
				decodedLicense.setLenaHome(value);
			}
			
			if (values.length > idx) decodedLicense.setIssueDate(values[idx++]);
			
			if (values.length > idx) decodedLicense.setManagerAddress(values[idx++]);
			
			if (values.length > idx) decodedLicense.setWasCpuCoreDayLimit(values[idx++]);
			
			if (values.length > idx) decodedLicense.setWebCpuCoreDayLimit(values[idx++]);
			
			if (values.length > idx) decodedLicense.setReissuance(values[idx++]);
			
			if (values.length > idx) decodedLicense.setUsePostPaid(values[idx++]);
			
			if (values.length > idx) decodedLicense.setContractCode(values[idx++]);
			
			if (values.length > idx) decodedLicense.setMeteringType(values[idx++]);

			// Keeps the original encrypted key, not the decrypted text, on the result.
			decodedLicense.setLicenseKey(licenseKey);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return decodedLicense;
	}
	
	/**
	 * Decodes the key, then copies the system type and the contract CPU-core, instance and day
	 * limits from the supplied license. These values are not read from the encrypted payload.
	 */
	public License decode(License license, String licenseKey) {
		License decodedLicense = decode(licenseKey);
		decodedLicense.setSystemType(license.getSystemType());
		decodedLicense.setContractCpuCoreLimit(license.getContractCpuCoreLimit());
		decodedLicense.setContractInstanceLimit(license.getContractInstanceLimit());
		decodedLicense.setWasContractCpuCoreDayLimit(license.getWasContractCpuCoreDayLimit());
		decodedLicense.setWebContractCpuCoreDayLimit(license.getWebContractCpuCoreDayLimit());
		return decodedLicense;
	}
}
