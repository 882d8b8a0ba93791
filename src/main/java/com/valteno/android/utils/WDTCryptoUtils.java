/*
 * Offers Base64 encoding and decoding, DESede encryption with Base64 around the ciphertext, and an
 * MD5 hex digest. The DESede methods share one static key and cipher, built on first use by
 * initCipher. Each DESede failure is printed and returned as null rather than thrown.
 */
package com.valteno.android.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class WDTCryptoUtils {
	private static SecretKey secretKey;
	private static Cipher cipher;
	
	public static byte[] encryptBytesBase64(byte[] inData) {
		// Plain Base64 encoding with no key; null input gives null.
		return inData != null ? Base64.encode(inData, Base64.DEFAULT) : null;
	}
	public static byte[] decryptBytesBase64(byte[] inData) {
		byte[] decryptedData = null;
		if(inData != null) {
			try {
				// Malformed Base64 makes decode throw IllegalArgumentException, which is turned
				// into a null result.
				decryptedData = Base64.decode(inData, Base64.DEFAULT);
			}
			catch(IllegalArgumentException e) {
				decryptedData = null;
			}
		}
		return decryptedData;
	}
	
	public static String encryptStringBase64(String inString) {
		return WDTStringUtils.isValid(inString) ? Base64.encodeToString(inString.getBytes(), Base64.DEFAULT) : null;
	}
	
	public static String decryptStringBase64(String inString) {
		String decodedString = null; 
		if(WDTStringUtils.isValid(inString)) {
			try {
				byte[] data = Base64.decode(inString, Base64.DEFAULT);
				decodedString = data != null ? new String(data) : null;
			}
			catch(IllegalArgumentException e) {
				decodedString = null;
			}
		}
		return decodedString;
	}
	
	/**
	 * Creates the cipher, then the key from the string's UTF-8 bytes. If anything throws,
	 * secretKey stays null, so the next DESede call runs this again.
	 */
	private static boolean initCipher() {
		boolean initialized = false;
		
		try {
		    byte[] keyBuffer = "YOUR_24_BYTE_DESEDE_KEY_HERE".getBytes("UTF8");
		    DESedeKeySpec keySpec = new DESedeKeySpec(keyBuffer);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		    cipher = Cipher.getInstance("DESede");
		    secretKey = keyFactory.generateSecret(keySpec);
		    initialized = true;
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		
		return initialized;
	}
	
	@SuppressLint("TrulyRandom")
	public static byte[] encryptBytesDESede(byte[] inUnencryptedData) {
		boolean secretKeyOK = secretKey != null;
		// initCipher runs only while no key exists, so the key and cipher are built once and then
		// reused.
		boolean validKeyAndCipher = secretKeyOK || initCipher();

		byte[] encryptedData = null;
		if(validKeyAndCipher) {
			try {
				// One shared cipher serves both directions, so each call re-inits it in the mode
				// it needs before use.
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				// Base64.DEFAULT adds line breaks to the output; decryptBytesDESede takes this
				// encoded form as its input.
				encryptedData = Base64.encode(cipher.doFinal(inUnencryptedData), Base64.DEFAULT);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
		return encryptedData;
	}
	
	public static byte[] decryptBytesDESede(byte[] inEncryptedData) {
		boolean secretKeyOK = secretKey != null;
		boolean validKeyAndCipher = secretKeyOK || initCipher();

		byte[] decryptedData = null;
		if(validKeyAndCipher) {
			try {
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				byte[] decodedData = Base64.decode(inEncryptedData, Base64.DEFAULT);
				// Bad Base64 or bytes not made with this key make decode or doFinal throw, and the
				// catch leaves the result null.
				decryptedData = cipher.doFinal(decodedData);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
		return decryptedData;
	}
	
	public static String encryptStringDESede(String inUnencryptedString) {
		boolean secretKeyOK = secretKey != null;
		boolean validKeyAndCipher = secretKeyOK || initCipher();

		String encryptedString = null;
		if(validKeyAndCipher) {
			try {
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] stringToEncrypt = inUnencryptedString.getBytes("UTF8");
				encryptedString = Base64.encodeToString(cipher.doFinal(stringToEncrypt), Base64.DEFAULT);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
		return encryptedString;
	}
	
	public static String decryptStringDESede(String inEncryptedString) {
		boolean secretKeyOK = secretKey != null;
		boolean validKeyAndCipher = secretKeyOK || initCipher();

		if(validKeyAndCipher) {
			try {
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				// A null input throws inside the try as well, so it also ends in the null return
				// below.
				byte[] decodedData = Base64.decode(inEncryptedString, Base64.DEFAULT);
				byte[] decryptedData = cipher.doFinal(decodedData);
				return new String(decryptedData);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static String encryptMD5(String inUnencryptedString) {
		String encryptedString = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = inUnencryptedString.getBytes();
			md.update(messageDigest, 0, messageDigest.length);
			// Signum 1 reads the digest as positive. toString(16) prints no leading zeros, so a
			// digest starting with zero bits yields fewer than 32 hex digits.
			encryptedString = new BigInteger(1,md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return encryptedString;
	}
}
