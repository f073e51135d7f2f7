/*
 * Encrypts and decrypts strings with AES using keys given as Base64 text, and reads one line of
 * public-key text from the classpath. encode picks its key by property name. It first loads a
 * properties file whose path is the "lena.key" system property. If that file has no "<name>.key"
 * entry, it falls back to "default.key" from the bundled /keystore/lena.key resource. Ciphertext
 * travels as Base64, and plaintext bytes use the platform default charset.
 */
package lena.license.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class CryptoUtil {

	private static final String CONF_PATH = "lena.key";
	private static final String ALGORITHM = "AES";
	
	private static String getConfPath() {
		return System.getProperty(CONF_PATH);
	}
	/**
	 * Any failure, including an unset "lena.key" property (new File(null) throws
	 * NullPointerException), yields empty properties, so getKey falls back to the bundled default
	 * key.
	 */
	private static Properties getProperties() throws IOException {
		InputStream is = null;
		Properties properties = new Properties();
		
		try {
			File confFile = new File(getConfPath());
			is = new FileInputStream(confFile);
			properties.load(is);
		} catch (Exception e){
			return properties;
		} finally {
			if ( is != null){
				is.close();
			}
		}
		return properties;
	}
	
	private static Properties getDefaultProperties() throws IOException {
		InputStream is = null;
		Properties properties = new Properties();
				
		try {
			properties.load(new InputStreamReader(CryptoUtil.class.getResourceAsStream("/keystore/lena.key")));
		} catch (Exception e) {
			return properties;
		} finally {
			if ( is != null){
				is.close();
			}
		}
		return properties;
	}
	
	public static String encode(String propertyName, String plainText) throws Exception {
		// Only the empty string is rejected here; any other name goes on to the key lookup.
		if ("".equals(propertyName)){
			throw new Exception("No property name.[propertyName: '"+propertyName+"']");
		}
		Properties properties = getProperties();
		Properties defaultProperties = getDefaultProperties();
		
		String key = getKey(propertyName, properties, defaultProperties);
		
		return encodeWithKeyValue(key, plainText);
	}
	
	public static String encodeWithKeyValue(String key, String plainText) throws Exception {
		// The Base64-decoded key must be 16, 24 or 32 bytes long for AES, or Cipher.init throws
		// InvalidKeyException.
		byte[] keyValue = DatatypeConverter.parseBase64Binary(key);
		Key secretKey = new SecretKeySpec(keyValue, ALGORITHM);
		// The bare "AES" transformation uses the provider's default mode and padding, so encode
		// and decode must run under the same provider settings.
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encVal = c.doFinal(plainText.getBytes());
		String encryptedValue = DatatypeConverter.printBase64Binary(encVal);
		return encryptedValue;
	}
	
	public static String decodeWithKeyValue(String key, String plainText) throws Exception {
		byte[] keyValue = DatatypeConverter.parseBase64Binary(key);
		Key secretKey = new SecretKeySpec(keyValue, ALGORITHM);
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(Cipher.DECRYPT_MODE, secretKey);
		
		// The second parameter here holds Base64 ciphertext, which is decoded back to bytes before
		// decryption.
		byte[] decordedValue = DatatypeConverter.parseBase64Binary(plainText);
		byte[] decValue = c.doFinal(decordedValue);
		String decryptedValue = new String(decValue);
		
		return decryptedValue;
	}

	private static String getKey(String propertyName, Properties properties, Properties defaultProperties) throws Exception{
		// A missing entry falls back to the default key, but an entry present and set to empty
		// throws instead of falling back.
		String key = properties.getProperty(propertyName+".key");
		if ( key == null){
			return defaultProperties.getProperty("default.key");
		}
		
		if ( "".equals(key)){
			throw new Exception("Set a value["+propertyName+".key]"+" on config file.");
		} else {
			return key;
		}
	}
	
	public static String readUserPub(){
	    InputStream in = CryptoUtil.class.getResourceAsStream("/keystore/lena.pub");
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    String userPub = null;
	    
        try {
            // Only the first line of the resource is returned; it is null if the resource is
            // empty.
            userPub = reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException("user pup file read error.");
        }
        
	    return userPub;
	}
}
