package com.valteno.android.store;

import android.text.TextUtils;
import android.util.Base64;

import com.valteno.android.utils.WDTDebugUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that purchase data was signed by the store, with the app's base64-encoded RSA public key.
 */
public class WDTStoreSecurity {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Returns true only when the key, the data and the signature are all given and the signature
	 * matches the data.
	 */
	public static boolean verifyPurchase(String inBase64PublicKey, String inSignedData, String inSignature) {
		boolean verified = false;

		if (!TextUtils.isEmpty(inBase64PublicKey) && !TextUtils.isEmpty(inSignedData) && !TextUtils.isEmpty(inSignature)) {
			try {
				byte[] keyBytes = Base64.decode(inBase64PublicKey, Base64.DEFAULT);
				PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
				Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
				signature.initVerify(key);
				signature.update(inSignedData.getBytes("UTF-8"));
				verified = signature.verify(Base64.decode(inSignature, Base64.DEFAULT));
			} catch (Exception e) {
				WDTDebugUtils.log("WDTStoreSecurity", "Purchase verification failed: " + e);
			}
		}

		return verified;
	}
}
